/*
 * Fragment that loads one store from the locations content provider and fills a detail screen. It
 * shows the name, image, address, phone, website, e-mail and social-page actions, a row of service
 * icons and a spinner of weekly opening hours. initialUI does all querying and view building once
 * a store id is known. It is called from onCreateView when the id comes from arguments, or from
 * setStoreId. Tapping an action row dispatches through actionClicked using the icon id as the
 * action kind. The favourite flag is read during loading and written back by setFavourite.
 */
package com.norlelor.asset.retailapp.stores;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.providers.locations.Locations;
import com.norlelor.asset.retailapp.utils.Cache;
import com.norlelor.asset.retailapp.utils.Launcher;

import java.util.ArrayList;
import java.util.Calendar;

public class StoreFragment extends Fragment {

	/**
	 * Extra
	 */
	public static final String STORE_ID = "store_id";
	
    private static final String TAG = "StoreFragment";
    /**
     * Service icons are specified for density 1.5 and scaled by density/1.5; at density 2.0, size
     * is 113 px and padding 6 px after int truncation.
     */
    protected static final float BASE_SERVICE_DENSITY = 1.5f;
    protected static final int BASE_SERVICE_PADDING = 5;
    protected static final float BASE_SERVICE_SIZE = 85f;
    
	protected String mId = null;
	
	/**
	 * 1 when the loaded store row has favourite == 1, otherwise 0.
	 */
	protected int mIsFav = 0;
	
	protected TextView mTitle = null;
	
	protected ImageView mTitleImg = null;
	
	protected LinearLayout mServiceItems = null;
	protected HorizontalScrollView mServices = null; 
	
	protected Spinner mOpeningHoursSpinner = null;
	
	protected LinearLayout mActionList = null;
	
	/**
	 * Set from the store row and passed to the navigation launcher with the address action.
	 */
	protected double mLongitude;
	
	protected double mLatitude;
	
	protected Cache mCache = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.store_fragment, container, false);
		
		mCache = Cache.getInstance(getActivity().getApplicationContext());

		mTitle = (TextView)view.findViewById(R.id.detail_name);
		mTitleImg = (ImageView)view.findViewById(R.id.detail_img);
		
		mServices = (HorizontalScrollView) view.findViewById(R.id.services);
		// Asks parent views not to intercept touches so the horizontal service strip can scroll
		// inside the page.
		mServices.requestDisallowInterceptTouchEvent(true);
		mServiceItems = (LinearLayout)view.findViewById(R.id.service_items);

		mOpeningHoursSpinner = (Spinner)view.findViewById(R.id.opening_hours_spinner);
		mActionList = (LinearLayout)view.findViewById(R.id.detail_action_list);
		
		Bundle args = getArguments();
		if (args != null) {
		    mId = args.getString(STORE_ID);
		}
		
		// Loads only when the arguments carried an id; otherwise the view waits for setStoreId.
		if (mId != null) {
			initialUI();
		}

		return view;
	}
	
	/**
	 * Null ids are ignored, leaving the current id and views untouched.
	 */
	public void setStoreId(String id) {
	    if (id != null) {
	        mId = id;
	        initialUI();
	    }
	}
	
	public String getStoreId() {
	    return mId;
	}
	
	public boolean isFavourite() {
        return mIsFav == 1;
	}

	/**
	 * Updates the in-memory flag first so isFavourite reflects the change at once, then writes the
	 * favourite column of the row whose _id matches mId.
	 */
	public void setFavourite(boolean favourite) {
	    mIsFav = favourite ? 1 : 0;
	    
		String authority = getActivity().getPackageName();

		ContentValues cv = new ContentValues();
		cv.put("favourite", mIsFav);
		getActivity().getContentResolver().update(Locations.getContentUri(authority), cv, "_id=?", new String[] { String.valueOf(mId) });
	}

	
	/**
	 * Replaces the rows of the action list and service strip, and needs the views from
	 * onCreateView to already exist.
	 */
	protected void initialUI(){

		String authority = getActivity().getPackageName();
		mActionList.removeAllViews();
		mServiceItems.removeAllViews();

		ArrayList<String> openingHours = new ArrayList<String>();
		ArrayList<Action> actions = new ArrayList<Action>();

		String selection = "_id=?"; 
		String[] projection = new String[] {"name",
                                            "street1",
                                            "postal_code",
                                            "city",
                                            "opening_times",
                                            "location_number",
                                            "website",
                                            "longitude",
                                            "latitude",
                                            "image_url",
                                            "favourite",
                                            "facebookAppUrl",
                                            "facebookBrowserUrl",
                                            "email"};
		Cursor c = getActivity().getContentResolver().query(Locations.getContentUri(authority), projection, selection, new String[] { mId }, null);
		if (c != null){
			// The query selects by _id, so this normally runs once; with several rows the last one
			// decides the title, coordinates, image and favourite flag.
			for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				mTitle.setText(c.getString(c.getColumnIndex("name")));
				
				String address = c.getString(c.getColumnIndex("street1")) + "\n" +
						c.getString(c.getColumnIndex("postal_code")) + "\n" +
						c.getString(c.getColumnIndex("city"));
				// The row shows the address, but the payload is the store name, which
				// actionClicked passes on with the coordinates.
				actions.add(new Action(address, mTitle.getText().toString(), R.drawable.ic_locate));

				String closed = getString(R.string.closed);
				// Every weekday defaults to the closed text until the data supplies times for it.
				String[] dayTimes = new String[] { closed, closed, closed, closed, closed, closed, closed };

				String openingTimes = c.getString(c.getColumnIndex("opening_times"));

				// Entries are separated by ';' and each is "day,open,close"; " 0,0955,1330"
				// becomes "0955-1330". The slot is chosen by the entry's position, not by its
				// first field. An entry without exactly three comma fields keeps the closed text.
				String[] entries = openingTimes.split(";");

				//we need to do the following: Substring the string await to the ; i.g " 0,0955,1330"
				// this substring is splited to the opening and closing time " 0, 0955, 1330" 
				// with "," as delimiter 
				for(int i = 0; i < entries.length; i++)
				{
					String[] fields = entries[i].split(",");

					if(fields.length == 3)
					{     	   
						dayTimes[i]= fields[1] + "-"+ fields[2];
					}

				}

				// openingHours is ordered Monday at index 0 to Sunday at index 6, which the
				// rotation below relies on.
				openingHours.add(getString(R.string.Monday) + ": " + dayTimes[0]);
				openingHours.add(getString(R.string.Tuesday) + ": " + dayTimes[1]);
				openingHours.add(getString(R.string.Wednesday) + ": " + dayTimes[2]);
				openingHours.add(getString(R.string.Thursday) + ": " + dayTimes[3]);
				openingHours.add(getString(R.string.Friday) + ": " + dayTimes[4]);
				openingHours.add(getString(R.string.Saturday) + ": " + dayTimes[5]);
				openingHours.add(getString(R.string.Sunday) + ": " + dayTimes[6]);

				String number = c.getString(c.getColumnIndex("location_number"));
				// Phone, website and e-mail rows are added only when the column is non-empty, and
				// each uses its value as both label and payload.
				if (!TextUtils.isEmpty(number)) {
					actions.add(new Action(number, number, R.drawable.ic_call));
				}
				
				String web_address = c.getString(c.getColumnIndex("website"));
				if (!TextUtils.isEmpty(web_address)) {
					actions.add(new Action(web_address, web_address, R.drawable.ic_website));
				}

				String email = c.getString(c.getColumnIndex("email"));
				if (!TextUtils.isEmpty(email)) {
					actions.add(new Action(email, email, R.drawable.ic_email));
				}

				String fbApplicationUrl = c.getString(c.getColumnIndex("facebookAppUrl"));
				String fbBrowserUrl = c.getString(c.getColumnIndex("facebookBrowserUrl"));
				// The browser URL is the fallback. The app URL replaces it only when it is
				// non-empty and some installed activity can handle an ACTION_VIEW intent for it.
				String fbAction = fbBrowserUrl;

				if (!TextUtils.isEmpty(fbApplicationUrl)) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbApplicationUrl));
					if (Launcher.isIntentAvailable(getActivity().getApplicationContext(), intent)) {
						fbAction = fbApplicationUrl;
					}
				}

				// No social row is added when neither URL is usable.
				if (!TextUtils.isEmpty(fbAction)) {
					actions.add(new Action("ВКонтакте", fbAction, R.drawable.ic_facebook));
				}

				mLongitude = c.getDouble(c.getColumnIndex("longitude"));
				mLatitude = c.getDouble(c.getColumnIndex("latitude"));
				
				String imageUrl = c.getString(c.getColumnIndex("image_url"));
				// An image URL is loaded through the shared Cache; otherwise a bundled logo is
				// shown.
				if (!TextUtils.isEmpty(imageUrl)) {
					mCache.setImageBitmap(imageUrl, mTitleImg);
				} else {
					mTitleImg.setImageResource(R.drawable.image_detail_logo);
				}
				
				int favourite = c.getInt(c.getColumnIndex("favourite"));
				if (favourite == 1) {
				    mIsFav = 1;
				} else {
	                mIsFav = 0;
				}
			}

			c.close();
			
			DisplayMetrics metrics = new DisplayMetrics();	
			
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			// Density scaling; for density 1.5 the size is exactly 85 and the padding 5.
			int size = (int)(BASE_SERVICE_SIZE * (metrics.density / BASE_SERVICE_DENSITY));
			int padding = (int)(BASE_SERVICE_PADDING * (metrics.density / BASE_SERVICE_DENSITY));
			
			// Services are linked by location_id, and the strip is hidden when the store has none.
			c = getActivity().getContentResolver().query(Locations.Services.getContentUri(authority), null, "location_id=?", new String[] { mId }, null);
			if (c.getCount() > 0) {
				mServices.setVisibility(View.VISIBLE);
			} else {
				mServices.setVisibility(View.GONE);
			}
			for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				// Each service becomes a fixed-size square icon loaded from its image_url through
				// the cache.
				ImageView image = new ImageView(getActivity().getApplicationContext());
				image.setLayoutParams(new ViewGroup.LayoutParams(size, size));
				image.setPadding(padding, 0, padding, 0);
				image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				mCache.setImageBitmap(c.getString(c.getColumnIndex("image_url")), image);
				mServiceItems.addView(image);
			}
			c.close();
		}

		LayoutInflater inflater = getActivity().getLayoutInflater(); 

		for (int i = 0; i < actions.size(); i++) {
			View view = inflater.inflate(R.layout.action_list_item, null);
			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(actions.get(i).mDisplay);
			ImageView icon = ((ImageView) view.findViewById(R.id.icon));
			icon.setImageResource(actions.get(i).mIconId);
			// The Action is stored as the row's tag so the shared click listener can recover which
			// action was tapped.
			view.setTag(actions.get(i));
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					actionClicked((Action)view.getTag());
				}
			});
			mActionList.addView(view);
		}

		Calendar calendar  = Calendar.getInstance();     
		String[] days = new String[openingHours.size()];
		// Rotates the week so today comes first: the start index is today's offset from Monday,
		// wrapping around. On Wednesday, days[0] is openingHours[2] and Monday lands in days[5].
		// Without a store row there are no days to rotate, and no case runs.
		switch(openingHours.isEmpty() ? 0 : calendar.get(Calendar.DAY_OF_WEEK)) { 
			case Calendar.MONDAY: 
				days[0] = openingHours.get(0);
				days[1] = openingHours.get(1);
				days[2] = openingHours.get(2);
				days[3] = openingHours.get(3);
				days[4] = openingHours.get(4);
				days[5] = openingHours.get(5);
				days[6] = openingHours.get(6);
				break; 
			case Calendar.TUESDAY: 
				days[0] = openingHours.get(1);
				days[1] = openingHours.get(2);
				days[2] = openingHours.get(3);
				days[3] = openingHours.get(4);
				days[4] = openingHours.get(5);
				days[5] = openingHours.get(6);
				days[6] = openingHours.get(0);
				break; 
			case Calendar.WEDNESDAY: 
				days[0] = openingHours.get(2);
				days[1] = openingHours.get(3);
				days[2] = openingHours.get(4);
				days[3] = openingHours.get(5);
				days[4] = openingHours.get(6);
				days[5] = openingHours.get(0);
				days[6] = openingHours.get(1);
				break; 
			case Calendar.THURSDAY: 
				days[0] = openingHours.get(3);
				days[1] = openingHours.get(4);
				days[2] = openingHours.get(5);
				days[3] = openingHours.get(6);
				days[4] = openingHours.get(0);
				days[5] = openingHours.get(1);
				days[6] = openingHours.get(2);
				break; 
			case Calendar.FRIDAY: 
				days[0] = openingHours.get(4);
				days[1] = openingHours.get(5);
				days[2] = openingHours.get(6);
				days[3] = openingHours.get(0);
				days[4] = openingHours.get(1);
				days[5] = openingHours.get(2);
				days[6] = openingHours.get(3);
				break; 
			case Calendar.SATURDAY: 
				days[0] = openingHours.get(5);
				days[1] = openingHours.get(6);
				days[2] = openingHours.get(0);
				days[3] = openingHours.get(1);
				days[4] = openingHours.get(2);
				days[5] = openingHours.get(3);
				days[6] = openingHours.get(4);
				break; 
			case Calendar.SUNDAY: 
				days[0] = openingHours.get(6);
				days[1] = openingHours.get(0);
				days[2] = openingHours.get(1);
				days[3] = openingHours.get(2);
				days[4] = openingHours.get(3);
				days[5] = openingHours.get(4);
				days[6] = openingHours.get(5);
				break; 
		} 

		// The collapsed spinner shows days[0], today's hours, and the dropdown lists the rest of
		// the week in order.
		ArrayAdapter<String> openingHoursTitleAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.opening_hours_title, R.id.time, days);

		openingHoursTitleAdapter.setDropDownViewResource(R.layout.opening_hours_item);
		mOpeningHoursSpinner.setAdapter(openingHoursTitleAdapter);
		

	}

	protected void actionClicked(Action action) {
		// The icon resource id doubles as the action type, so a new kind of action needs its own
		// icon here.
		switch(action.mIconId) {
		case R.drawable.ic_locate:
			// Navigation receives the store name from the address row together with the stored
			// coordinates.
			Launcher.navigateTo(getActivity(), action.mAction, mLongitude, mLatitude);
			break;
		case R.drawable.ic_email:
			// Opens an e-mail to the address with empty subject and body.
			Launcher.sendEmail(getActivity(), action.mAction, "", "");
			break;
		case R.drawable.ic_website:
			Launcher.showWebPage(getActivity(), action.mAction);
			break;

		case R.drawable.ic_call:
			Launcher.callToNumber(getActivity(), action.mAction);
			break;

		case R.drawable.ic_facebook:
			Launcher.showFacebookPage(getActivity(), action.mAction);
			break;

		default:
			Log.d(TAG, "Action not recognized!");
			break;
		}

	}

	/**
	 * One tappable detail row: the text shown, the value handed to the launcher, and the icon that
	 * also selects the handler.
	 */
	protected class Action {
		String mDisplay;
		String mAction;
		int mIconId;

		public Action(String display, String action, int iconId) {
			mDisplay = display;
			mAction = action;
			mIconId = iconId;
		}
	}

}
