/*
 * Robolectric tests of AdNotificationReceiver and JsonParser. deliver() builds a notification with
 * the library's own parser and broadcasts it to the receiver as event type 2; the receiver parses
 * the notification's app-data into an ADNotification and keeps it in the static AdNotificationMap,
 * keyed by id. Event type 5, carrying a notification id, opens a kept notification; the second
 * test checks that opening one without an action starts no activity. The last test calls
 * JsonParser directly and checks which fields survive partial or malformed JSON.
 */
package com.norlelor.asset.retailapp.tns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.norlelor.ms.notification.Notification;
import com.norlelor.ms.notification.NotificationsJsonParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's receiver of the push notification library's events and its parser of
 * the ad notification's app data.
 */
@RunWith(RobolectricTestRunner.class)
public class TnsReceiverTest {

	private Application mApp;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		// The map is static and outlives a single test, so it is emptied before each one.
		AdNotificationReceiver.AdNotificationMap.clear();
	}

	/** Sends a message to the app's receiver as the notification library does. */
	private void deliver(String id, String appData) throws Exception {
		// Missing app data is written as JSONObject.NULL, so the key is present with a null value
		// rather than left out.
		JSONArray messages = new JSONArray().put(new JSONObject().put("id", id).put("text", "Sale")
				.put("app-data", appData == null ? JSONObject.NULL : appData));
		// Parses the JSON into the library's Notification type, the object the receiver expects
		// under its extra.
		Notification notification = NotificationsJsonParser.parseResponse(messages.toString()).get(0);
		// The explicit class name sends the broadcast only to this receiver.
		mApp.sendBroadcast(new Intent().setClassName(mApp, AdNotificationReceiver.class.getName())
				.putExtra("com.norlelor.ms.notificaiton.EV_TYPE_INT", 2)
				.putExtra("com.norlelor.ms.notification.Obj", notification));
		// Robolectric delivers broadcasts on the main looper, so idling it runs onReceive before
		// deliver returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void receiverKeepsTheParsedAdNotification() throws Exception {
		deliver("n-1", "{\"action\":\"101\",\"adimg_url\":\"http://127.0.0.1:8091/images/ad1.png\","
				+ "\"adProduct\":{\"Id\":\"p-7\",\"Name\":\"Coffee\",\"Price\":4.5,\"Quantity\":2}}");
		deliver("n-2", null);

		ADNotification ad = AdNotificationReceiver.AdNotificationMap.get("n-1");
		assertEquals("101", ad.getActionType());
		assertEquals("http://127.0.0.1:8091/images/ad1.png", ad.getAdURL());
		assertEquals("p-7", ad.getAdProduct().getId());
		assertEquals("Coffee", ad.getAdProduct().getName());
		// A delta of 0 requires the price to be exactly 4.5.
		assertEquals(4.5, ad.getAdProduct().getPrice(), 0);
		assertEquals(2, ad.getAdProduct().getQuantity());
		// A notification delivered without app data is not kept in the map.
		assertFalse(AdNotificationReceiver.AdNotificationMap.containsKey("n-2"));
	}

	@Test
	public void openingANotificationWithoutActionStartsNothing() throws Exception {
		// The top task belongs to another app's component, so the app is not the one in front when
		// the notifications are opened.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = task.baseActivity = new ComponentName("com.other", "com.other.Main");
		shadowOf(mApp.getSystemService(ActivityManager.class)).setTasks(List.of(task));
		// n-3 has no action and n-4's app data is not JSON, so neither carries an action to start.
		deliver("n-3", "{\"adimg_url\":\"u\"}");
		deliver("n-4", "not json");
		for (String id : new String[] { "n-3", "n-4" }) {
			mApp.sendBroadcast(new Intent().setClassName(mApp, AdNotificationReceiver.class.getName())
					.putExtra("com.norlelor.ms.notificaiton.EV_TYPE_INT", 5)
					.putExtra("BUNDLE_KEY_SELECTED_NOTIFICATION_ID", id));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// No intent may have been started for either notification.
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	@Test
	public void parsingKeepsWhatWasReadBeforeAnError() {
		// Fields are read in order and parsing stops at the first error, keeping what was read
		// before it: here only the URL is set.
		ADNotification onlyUrl = JsonParser.parseADNotification("{\"adimg_url\":\"u\"}");
		assertNull(onlyUrl.getActionType());
		assertNull(onlyUrl.getAdProduct());
		assertEquals("u", onlyUrl.getAdURL());

		// adProduct is a string rather than an object, so the product is dropped while the action
		// read before it stays.
		ADNotification notObject = JsonParser.parseADNotification("{\"action\":\"105\",\"adProduct\":\"p-7\"}");
		assertEquals("105", notObject.getActionType());
		assertNull(notObject.getAdProduct());

		// A non-numeric price drops the whole product, but not the action.
		ADNotification badPrice = JsonParser.parseADNotification(
				"{\"action\":\"101\",\"adProduct\":{\"Id\":\"p-7\",\"Price\":\"cheap\"}}");
		assertEquals("101", badPrice.getActionType());
		assertNull(badPrice.getAdProduct());

		// A fractional quantity is read as an int, so 2.7 becomes 2.
		assertEquals(2, JsonParser.parseADNotification("{\"adProduct\":{\"Quantity\":2.7}}").getAdProduct().getQuantity());
		// Input that is not JSON still gives an object, with its fields left null.
		assertNull(JsonParser.parseADNotification("not json").getActionType());
	}
}
