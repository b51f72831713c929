package com.norlelor.asset.retailapp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norlelor.asset.retailapp.utils.Cache;
import com.norlelor.asset.retailapp.utils.ImageDownloader;

/**
 * ImageView that shows an image from an http Uri, taken from the shared Cache or downloaded into
 * it. Whatever the view showed before stays until the download is done.
 */
public class HttpImageView extends ImageView {
	
	private Cache mCache = null;
	/** Uri last set; a download for any other Uri is not shown when it ends. */
	private Uri mUri = null;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public HttpImageView(Context context) {
		super(context);
	}

	/**
	 * Constructor used by layout inflation.
	 * 
	 * @param context
	 * @param attrs
	 */
	public HttpImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the cache the images are taken from and stored to.
	 * 
	 * @param cache
	 */
	public void setCache(Cache cache) {
		mCache = cache;
	}

	/**
	 * Shows the image at uri. A null uri drops the pending download, so a recycled view does not
	 * later show the image it was loading before.
	 * 
	 * @param uri http address of the image, or null
	 */
	public void setImageHttpUri(Uri uri) {
		mUri = uri;
		if (uri == null) {
			return;
		}
		String url = uri.toString();
		Bitmap bitmap = mCache.getBitmap(url, false);
		if (bitmap != null) {
			setImageBitmap(bitmap);
			return;
		}
		ImageDownloader downloader = new ImageDownloader(getContext());
		downloader.setOnDownloadAsyncListener(new ImageDownloader.OnDownloadAsyncListener() {
			@Override
			public void onDownloadAsyncReady(String url, Object object, Bitmap result) {
				if (result != null) {
					mCache.setBitmap(url, result);
					// Shown only if this view still wants the Uri the download was started for.
					if (object.equals(mUri)) {
						setImageBitmap(result);
					}
				}
			}
		});
		downloader.downloadAsync(url, uri);
	}
}
