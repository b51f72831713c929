/*
 * Opens SettingAct from the cover screen's sliding menu and checks its push-notification check box
 * against the notification library's state and the SettingAct preferences file. Before each test
 * the cover activity starts against the backend and its queued services are cleared. A
 * REGISTRATION broadcast with error SERVICE_NOT_AVAILABLE then answers the registration the start
 * asked for. The tests follow the box through registering, a failed registration, a stored choice,
 * unregistering and a click with no network.
 */
package com.norlelor.asset.retailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;

import com.norlelor.ms.notification.NotificationHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen's push-notification check box, opened from the cover screen's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActTest {
	/**
	 * Built before each test; the settings screen is opened from its menu.
	 */
	private CoverMainAct mCover;

	@Before
	public void startApp() throws Exception {
		NotificationHost.newProcess();
		AppHost.startBackend();
		mCover = Robolectric.buildActivity(CoverMainAct.class).setup().get();
		// Clearing here means the tests' getNextStartedService calls see only intents caused after
		// setup, such as the box's clicks.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		// The start asked the Google service for a registration; here it answers that it can't.
		mCover.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.addCategory(mCover.getPackageName()).putExtra("error", "SERVICE_NOT_AVAILABLE"));
		// Idling delivers the broadcast to its receiver, and runStartedServices then handles
		// whatever that receiver started.
		ShadowLooper.idleMainLooper();
		AppHost.runStartedServices();
	}

	private SettingAct openSettings() {
		// Clicks the menu entry and builds SettingAct from the intent it produced. Each call
		// creates a new activity, which reads the stored state afresh.
		AppHost.menuItem(mCover.findViewById(R.id.sliding_menu), R.id.menu_setting).performClick();
		Intent intent = Shadows.shadowOf(mCover).getNextStartedActivity();
		return Robolectric.buildActivity(SettingAct.class, intent).setup().get();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("SettingAct", Context.MODE_PRIVATE);
	}

	@Test
	public void checkBoxRegistersRemembersAndFollowsErrors() throws Exception {
		SettingAct settings = openSettings();
		CheckBox box = (CheckBox) settings.findViewById(R.id.enable_tns);
		// After the failed registration in startApp, the box starts unchecked.
		assertFalse(box.isChecked());

		box.performClick();
		Intent register = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		assertEquals("prismaru-sender", register.getStringExtra("sender"));
		assertTrue(prefs().getBoolean(SettingAct.IS_CHECKED, false));

		// The registration failed: the box and the stored choice fall back to the real state.
		settings.sendBroadcast(new Intent(SettingAct.ACTION_ON_ERROR));
		// Idling delivers the SettingAct.ACTION_ON_ERROR broadcast. Afterwards the box, the stored
		// choice and the toast must all reflect the failure.
		ShadowLooper.idleMainLooper();
		assertFalse(box.isChecked());
		assertFalse(prefs().getBoolean(SettingAct.IS_CHECKED, true));
		assertEquals(settings.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());

		// A second visit shows the stored choice.
		prefs().edit().putBoolean(SettingAct.IS_CHECKED, true).commit();
		// The preference was set directly, so this checks only that a new screen reads it.
		assertTrue(((CheckBox) openSettings().findViewById(R.id.enable_tns)).isChecked());
	}

	@Test
	public void registeredDeviceUnregistersAndNoNetworkUndoesTheToggle() throws Exception {
		// A stored guid alone makes the box start checked. The click then queues UNREGISTER and
		// stores false at once.
		RuntimeEnvironment.getApplication().getSharedPreferences("NotificationPrefs", Context.MODE_PRIVATE)
				.edit().putString("guid", "guid-1").commit();
		CheckBox box = (CheckBox) openSettings().findViewById(R.id.enable_tns);
		assertTrue(box.isChecked());
		box.performClick();
		Intent unregister = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", unregister.getAction());
		assertEquals("com.google.android.gsf", unregister.getPackage());
		assertFalse(prefs().getBoolean(SettingAct.IS_CHECKED, true));

		ConnectivityManager connectivity = (ConnectivityManager) mCover.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks each network the manager reports as disconnected. The next click must then undo
		// itself, keep the stored false and show the no-connection toast.
		for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
			Shadows.shadowOf(connectivity).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.DISCONNECTED, info.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
		}
		box.performClick();
		assertFalse(box.isChecked());
		assertFalse(prefs().getBoolean(SettingAct.IS_CHECKED, true));
		assertEquals(mCover.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
	}
}
