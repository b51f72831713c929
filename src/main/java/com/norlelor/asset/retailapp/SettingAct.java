/*
 * Shows one checkbox that turns push notification registration on or off through TNSUtils, and
 * keeps the box's state under IS_CHECKED in the private "SettingAct" preferences. On the first run
 * the saved state is seeded from NotificationManager's current registration; on later runs it is
 * read back from the preferences. A change is sent only when the network is available; otherwise
 * the box is flipped back. While the activity is started, a SettingBroadcast receiver listens for
 * ACTION_ON_ERROR and brings the box and the preference back in line.
 */
package com.norlelor.asset.retailapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norlelor.asset.retailapp.ui.BaseActivity;
import com.norlelor.asset.retailapp.utils.ActivityManagerUtil;
import com.norlelor.asset.retailapp.utils.TNSUtils;
import com.norlelor.ms.notification.NotificationManager;

public class SettingAct extends BaseActivity {

	WebView mWebView;
	public final static String ACTION_ON_ERROR = "action on error";
	public final static String IS_CHECKED = "isChecked";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mContext = getApplicationContext();
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings);

		ActivityManagerUtil.addCurrentActivity(this);

		mTNSUtils = TNSUtils.getInstance(mContext);
		mBroadcast = new SettingBroadcast();
		mNotificationManager = NotificationManager.getInstance();

		/**
		 * Use a 32-bit pixel format for the window
		 */
		getWindow().setFormat(PixelFormat.RGBA_8888);

		// Registration state when the screen opens. It is the checkbox value on the first run and
		// the fallback when IS_CHECKED has not been stored yet.
		mDefaultRegistered = mNotificationManager.isRegistered();

		mActionBar.setTitleImage(R.drawable.image_logo);

		mCheckBox = (CheckBox) this.findViewById(R.id.enable_tns);
		mSdkVersion = Build.VERSION.SDK;

		/**
		 * Restore saved data in preference
		 */
		mPref = mContext.getSharedPreferences("SettingAct",
				MODE_PRIVATE);
		// The key defaults to true, so a fresh install takes the first branch once, and that
		// branch then stores false.
		mIsFirstIn = mPref.getBoolean(IS_FIRST_IN, true);

		// Both branches set the box before the change listener below is attached, so restoring the
		// state here never calls registerTNS.
		if (mIsFirstIn) {
			mCheckBox.setChecked(mDefaultRegistered);
			SharedPreferences.Editor editor = mPref.edit();
			editor.putBoolean(IS_FIRST_IN, false);
			editor.putBoolean(IS_CHECKED, mDefaultRegistered);
			editor.commit();
		} else {
			mCheckedInUi = mPref.getBoolean(IS_CHECKED,
					mDefaultRegistered);
			mCheckBox.setChecked(mCheckedInUi);
		}

		// to display longer text notice
		TextView noticeText = (TextView) this.findViewById(R.id.text_tns);
		// The SDK string is parsed as an integer. On API 14 and above the longer notice is shown
		// at 12sp; below that the layout's own text stays.
		if (Integer.parseInt(mSdkVersion) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			noticeText.setTextSize(12);
			noticeText.setText(R.string.allow_push_notification_notice);
		}

		mCheckBox
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The new state is saved only after registerTNS has been called with a
						// network present. With no network the box is flipped back, so the
						// preference keeps the last value sent while online.
						if (mTNSUtils.isNetworkAvailable()) {
							mTNSUtils.registerTNS(isChecked);
							SharedPreferences.Editor editor = mPref.edit();
							editor.putBoolean(IS_CHECKED, isChecked);
							editor.commit();
						} else {
							mCheckBox.setChecked(!isChecked);
							Toast.makeText(
									SettingAct.this,
									SettingAct.this
											.getString(R.string.no_connection),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * Registered here and unregistered in onStop, so error broadcasts sent while the activity is
	 * stopped are not received.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_ON_ERROR);
		registerReceiver(mBroadcast, intentFilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mBroadcast);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManagerUtil.removeCurrentActivity(this);
	}

	/**
	 * Handles ACTION_ON_ERROR, which reports that a registration change failed.
	 */
	public class SettingBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_ON_ERROR)) {
				Log.d(LOG_TAG, "Change setting failed.");
				// When online, the box and the preference are reset to NotificationManager's
				// actual state. When offline, the box is set to the opposite of the stored
				// IS_CHECKED, which defaults to false when missing.
				if (mTNSUtils.isNetworkAvailable()) {
					boolean isRegistered = mNotificationManager
							.isRegistered();
					mCheckBox.setChecked(isRegistered);
					SharedPreferences.Editor editor = mPref.edit();
					editor.putBoolean(IS_CHECKED, isRegistered);
					editor.commit();
					Toast.makeText(
							SettingAct.this,
							SettingAct.this.getString(R.string.error_occurred),
							Toast.LENGTH_SHORT).show();
				} else {
					boolean checkedInPreference = mPref.getBoolean(
							IS_CHECKED, false);
					mCheckBox.setChecked(!checkedInPreference);
					Toast.makeText(
							SettingAct.this,
							SettingAct.this
									.getString(R.string.no_connection),
							Toast.LENGTH_SHORT).show();
				}
			}

		}

	}

	Resources res;
	private boolean mCheckedInUi;
	private SettingBroadcast mBroadcast;
	private Context mContext;
	private NotificationManager mNotificationManager;
	private boolean mDefaultRegistered;
	private SharedPreferences mPref;

	private String mSdkVersion;
	private CheckBox mCheckBox;
	private TNSUtils mTNSUtils;
	private boolean mIsFirstIn = false;
	/**
	 * Stored in the same "SettingAct" preferences as IS_CHECKED.
	 */
	private static final String IS_FIRST_IN = "isFirstIn";
	private final String LOG_TAG = "SettingAct";

}
