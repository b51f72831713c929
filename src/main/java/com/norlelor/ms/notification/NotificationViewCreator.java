package com.norlelor.ms.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <code>NotificationViewCreator</code> is notification view object responsible
 * for creating notification view.
 */
public class NotificationViewCreator implements INotificationView {

	private final int layoutId;
	private final Map<Integer, Integer> imagesMap = new HashMap<Integer, Integer>();
	private final Map<Integer, Bitmap> imagesBmpsMap = new HashMap<Integer, Bitmap>();
	private final Map<Integer, CharSequence> textsMap = new HashMap<Integer, CharSequence>();
	private int statusBarIcon;
	
	public NotificationViewCreator(int layoutId, int statusBarIcon) {
		this.layoutId = layoutId;
		this.statusBarIcon = statusBarIcon;
	}
	
	/**
	 * This method allows user to specify resource id of the image's view and
	 * the corresponding resource id of the image.
	 * 
	 * @param viewId resource id of the view (from your layout XML file) 
	 * @param resId drawable id
	 */
	public void setNotificationIcon(int viewId, int resId) {
		imagesMap.put(viewId, resId);
	}
	
	/**
	 * This method allows user to specify resource id of the image's view and
	 * the corresponding bitmap of the image.
	 * 
	 * @param viewId resource id of the view (from your layout XML file)
	 * @param bmp bitmap which should be used in the view 
	 */
	public void setNotificationIcon(int viewId, Bitmap bmp) {
		imagesBmpsMap.put(viewId, bmp);
	}
	
	/**
	 * Thid method allows user to set text in a view.
	 * 
	 * @param viewId resource id of the view (from your layout XML file)
	 * @param text text to be set 
	 */
	public void setNotificationText(int viewId, CharSequence text) {
		textsMap.put(viewId, text);
	}
	
	@Override
	public android.app.Notification getNotification(Context ctx, final Notification n) {
		android.app.Notification statusBarNotification = new android.app.Notification(statusBarIcon, n.getText(), System.currentTimeMillis());
		statusBarNotification.contentView = new RemoteViews(ctx.getPackageName(), layoutId);
		
		Iterator<Map.Entry<Integer, Integer>> iterator = imagesMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, Integer> entry = iterator.next();
			statusBarNotification.contentView.setImageViewResource(entry.getKey(), entry.getValue());
		}
		
		Iterator<Map.Entry<Integer, Bitmap>> bmpIterator = imagesBmpsMap.entrySet().iterator();
		while (bmpIterator.hasNext()) {
			Map.Entry<Integer, Bitmap> entry = bmpIterator.next();
			statusBarNotification.contentView.setImageViewBitmap(entry.getKey(), entry.getValue());
		}
		
		Iterator<Map.Entry<Integer, CharSequence>> iter = textsMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, CharSequence> entry = iter.next();
			statusBarNotification.contentView.setTextViewText(entry.getKey(), entry.getValue());
		}
		return statusBarNotification;
	}

}
