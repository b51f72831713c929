/*
 * Shows special offers in an AdvancedAdView. The view is requested with configured server
 * credentials and is set to filter by profiling when saved profile ids exist. The ad view reports
 * results through AdView.BROADCAST_ACTION broadcasts, which the receiver handles only while the
 * activity is resumed. A product-info success opens ShoppingListAct, a banner success stores the
 * group names and enables the filter action, and failures show a toast or the notice text. The
 * filter dialog turns those groups into radio buttons and sends the chosen group and sort order
 * back to the ad view. A writable shopping database is opened in onCreate, is given at least one
 * list, backs the insert helpers and is closed in onDestroy.
 */
package com.norlelor.asset.retailapp;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norlelor.asset.advertising.AdView;
import com.norlelor.asset.advertising.AdvancedAdView;
import com.norlelor.asset.advertising.shard.LogUtil;
import com.norlelor.asset.retailapp.profiling.ProfilingAct;
import com.norlelor.asset.retailapp.shopping.ShoppingDatabase;
import com.norlelor.asset.retailapp.shopping.ShoppingListAct;
import com.norlelor.asset.retailapp.ui.BaseActivity;
import com.norlelor.asset.retailapp.utils.ActivityManagerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpecialOffersAct extends BaseActivity {

	/**
	 * Key read from the preferences file named by ShoppingListAct.TAG.
	 */
	private static final String SELECTED_LIST_ID = "selected_list_id";
	protected static final int REQUEST_CODE_ADD_TO_CART = 0;
	private AdvancedAdView mAdView;
	protected ShoppingDatabase mDb = null;
	protected SQLiteDatabase mSql = null;
	private String mListId;
	private TextView mSpecialOfferNoticeText;

	final private static String TAG = "SpecialOffersAct";

	// "data" carries the loading status code broadcast by the ad view
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.d("GroupListActivity", "GroupListActivity");
			// Status codes in the "data" extra; a missing extra reads as 0 and matches no branch.
			// The banners and the offline banners deliver the group list and enable the filter menu,
			// the offline ones also report local data.
			if (AdView.MESSAGE_GET_PRODUCT_INFO_SUCCESS == intent
					.getIntExtra("data", 0)) {
				// The product name from the "name" extra is passed to ShoppingListAct as its
				// "title" extra.
				String title = intent
						.getStringExtra("name");
				Intent in = new Intent(SpecialOffersAct.this,
						ShoppingListAct.class);
				in.putExtra("title", title);
				startActivityForResult(in, REQUEST_CODE_ADD_TO_CART);
			} else if (AdView.MESSAGE_GET_BANNERS_SUCCESS == intent
					.getIntExtra("data", 0)) {
				// The filter dialog iterates mGroups, so it stays disabled until banners arrive.
				mGroups = mAdView.getGroups();
				mActionBar.setActionMoreEnabled(true);
			} else if (AdView.MESSAGE_GET_OFFLINE_BANNERS_SUCCESS == intent
					.getIntExtra("data", 0)) {
				mGroups = mAdView.getGroups();
				mActionBar.setActionMoreEnabled(true);
				Toast.makeText(SpecialOffersAct.this,
						getString(R.string.local_data), Toast.LENGTH_SHORT)
						.show();
			} else if (AdView.NET_ERROR == intent
					.getIntExtra("data", 0)) {
				Toast.makeText(SpecialOffersAct.this,
						getString(R.string.no_connection), Toast.LENGTH_SHORT)
						.show();
			} else if (AdView.NOT_AVAILABLE == intent
					.getIntExtra("data", 0)) {
				mSpecialOfferNoticeText.setText(R.string.not_available);
				mSpecialOfferNoticeText.setVisibility(View.VISIBLE);
			} else if (AdvancedAdView.NO_PREFERRED_AVAILABLE == intent
					.getIntExtra("data", 0)) {
				mSpecialOfferNoticeText
						.setText(R.string.no_preffered_available);
				mSpecialOfferNoticeText.setVisibility(View.VISIBLE);
			}
		}
	};

	private static final int DIALOG_FILTER = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.special_offers);

		ActivityManagerUtil.addCurrentActivity(this);

		initializeAdview();

		mActionBar.setTitleImage(R.drawable.image_logo);
		mActionBar.setActionMore(R.drawable.ic_menu_dropdown);
		mActionBar.setActionMoreEnabled(false);

		mDb = new ShoppingDatabase(this);
		mSql = mDb.getWritableDatabase();

		/* Access preference for user's choice */
		SharedPreferences shoppingPref = getSharedPreferences(
				ShoppingListAct.TAG, MODE_PRIVATE);
		// This is null when no list selection has been saved and lists already exist.
		mListId = shoppingPref.getString(SELECTED_LIST_ID, null);

		// Makes sure at least one list exists. The new row id becomes mListId but is not written
		// back to the preferences.
		if (0 == getListCount()) {
			mListId = insertList(getDefaultListName());
		}

		/**
		 * Use a 32-bit pixel format for the window
		 */
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	/**
	 * The notice view is looked up after requestAd, but the receiver that uses it is registered
	 * only in onResume, so it is already set when any broadcast is handled.
	 */
	private void initializeAdview() {
		mAdView = (AdvancedAdView) this.findViewById(R.id.ad1);

		mAdView.setOthers(getResources().getString(R.string.others));

		// Profile ids come from the default preferences as a "*"-separated string.
		mAdView.setProfilingIds(getCheckedIds());
		mAdView.setProfilingName(getResources().getString(
				R.string.show_my_profiling));
		mAdView.setBannerLabelColor(getResources().getColor(
				R.color.view_title_text));

		// set if filter by profiling when update UI
		if (getCheckedIds().size() > 0) {
			mAdView.setFilterByProfiling(true);
		}

		mAdView.requestAd(
				ServerConfig.getUsername(getString(R.string.cfg_username)),
				ServerConfig.getPassword(getString(R.string.cfg_password)));
		mSpecialOfferNoticeText = (TextView) this
				.findViewById(R.id.special_offer_notice);
	}

	/**
	 * Holds the sort radio id and then the group radio id during a save click; only the group id
	 * is left afterwards.
	 */
	private int mCheckedRadioButtonId;
	private String[] mGroups;

	@Override
	public void onActionMoreClicked(View v) {
		// The action is enabled only after a banner broadcast has filled mGroups, which the filter
		// dialog iterates.
		if (mActionBar.getActionMoreEnabled()) {
			showDialog(DIALOG_FILTER);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_FILTER:
			dialog = createFilterDialog(this);
			break;
		}
		return dialog;
	}

	private Dialog createFilterDialog(final Context context) {
		final Dialog dialog = new Dialog(context, R.style.Retail_Theme_Dialog);
		dialog.setContentView(R.layout.special_offers_filter);
		dialog.setTitle(R.string.filter);

		final RadioGroup rGroup = (RadioGroup) dialog.findViewById(R.id.group);
		final RadioGroup sortGroup = (RadioGroup) dialog
				.findViewById(R.id.sort_group);

		// addView appends each group radio after the radios already declared in the filter layout.
		for (int i = 0; i < mGroups.length; i++) {
			RadioButton groupButton = new RadioButton(context);
			groupButton.setText(mGroups[i]);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			groupButton.setLayoutParams(lp);
			rGroup.addView(groupButton);
		}
		// With saved profiling ids, the radio at child index 1 of the group is checked in advance.
		if (getCheckedIds().size() > 0) {
			((RadioButton) rGroup.getChildAt(1)).setChecked(true);
		}

		Button save = (Button) dialog.findViewById(R.id.filter_button);
		save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides any earlier not-available notice before the new selection is applied.
				findViewById(R.id.special_offer_notice).setVisibility(View.GONE);
				mCheckedRadioButtonId = sortGroup.getCheckedRadioButtonId();
				// The sort order string is the tag of the checked sort radio.
				String sortOrder = ((RadioButton) dialog
						.findViewById(mCheckedRadioButtonId)).getTag()
						.toString();

				mCheckedRadioButtonId = rGroup.getCheckedRadioButtonId();
				String group = ((RadioButton) dialog
						.findViewById(mCheckedRadioButtonId)).getText()
						.toString();
				// The two fixed radios map to show-all and profiling filters; any other checked
				// radio is treated as a group, and its label is used as the group name.
				if (mCheckedRadioButtonId == R.id.show_all_raido) {
					mAdView.showAllGroup(sortOrder);
				} else if (mCheckedRadioButtonId == R.id.show_my_profiling) {
					mAdView.filterProfiling();
				} else {
					mAdView.selectGroup(group, sortOrder);
				}
				dialog.dismiss();
			}

		});

		return dialog;
	}

	/**
	 * Adds a row to "items" under the current mListId. product_id is stored only when it is
	 * non-empty, so an empty id leaves the column unset.
	 */
	protected void insertItem(String title, String productId) {
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		cv.put("list_id", mListId);

		if (!TextUtils.isEmpty(productId)) {
			cv.put("product_id", productId);
		}

		// SQLiteDatabase.insert returns -1 on failure, which is only logged here.
		if (-1 == mSql.insert("items", null, cv)) {
			Log.d(TAG, "insertItem error");
		}
	}

	/**
	 * Returns the new row id as a string, or "-1" when the insert fails.
	 */
	protected String insertList(String title) {
		ContentValues cv = new ContentValues();
		cv.put("name", title);
		long id = mSql.insert("lists", null, cv);
		return String.valueOf(id);
	}

	/**
	 * Numbers the name after the current count. With 0 lists the result is the default_name text
	 * followed by " 1".
	 */
	protected String getDefaultListName() {
		return getText(R.string.default_name) + " "
				+ (getListCount() + 1);
	}

	/**
	 * Counts the rows in "lists" by querying only the _ID column and reading the cursor size.
	 */
	protected int getListCount() {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("lists");

		final String[] projection = new String[] { BaseColumns._ID };
		Cursor c = qb.query(mSql, projection, null, null, null, null, null);
		int count = c.getCount();
		c.close();

		return count;
	}

	/**
	 * Splits the stored string on "*": for example, "3*7" gives ["3","7"], and "" gives an empty
	 * list. Trailing empty pieces are dropped by split, so "3*" gives ["3"]. The returned list can
	 * be changed.
	 */
	public List<String> getCheckedIds() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String checkedIds = prefs.getString(ProfilingAct.PROFILES_ID, "");
		if (checkedIds.equals("")) {
			return new ArrayList<String>();
		}
		return new ArrayList<String>(Arrays.asList(checkedIds.split("\\*")));
	}

	/**
	 * The receiver is registered here and removed in onPause, so ad view broadcasts sent while
	 * paused are lost.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AdView.BROADCAST_ACTION);
		registerReceiver(receiver, intentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}

	@Override
	protected void onDestroy() {
		// The database handle is closed before its helper, and the activity is then removed from
		// ActivityManagerUtil.
		super.onDestroy();
		mSql.close();
		mDb.close();
		ActivityManagerUtil.removeCurrentActivity(this);
	}
}
