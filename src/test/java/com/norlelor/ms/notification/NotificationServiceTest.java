/*
 * Tests of pushed messages, the status-bar notification and what opening it starts, the
 * notification store with its single reply, and the helper rules beneath them. Each setUp drops
 * the singletons, makes sure NotificationHub is listening and sets up the cover screen, which
 * starts the library. It then clears the services that setup started and stores the registration
 * id "dev-1" that incoming pushes are matched against. A push is simulated as a C2DM_INTENT
 * broadcast. runServices idles the looper, runs the started services and returns only the
 * broadcasts addressed to AdNotificationReceiver, which are the library's reports to the app.
 * Status-bar entries are read back from the platform NotificationManager under Robolectric.
 */
package com.norlelor.ms.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.widget.ImageView;

import com.norlelor.asset.retailapp.AppHost;
import com.norlelor.asset.retailapp.CoverMainAct;
import com.norlelor.asset.retailapp.SpecialOffersAct;
import com.norlelor.asset.retailapp.tns.AdNotificationReceiver;
import com.norlelor.ms.notification.util.ImageUtils;
import com.norlelor.ms.notification.util.Utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.NotificationHub;

/**
 * Push notifications: a pushed message, the status-bar notification and its
 * opening, the notification store and the reply; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	/**
	 * Three messages. n-1 has a reply-url on the hub's port and action 101. n-2 has a null
	 * reply-url and action 105. n-3 has neither a notification-id nor app-data. app-data is itself
	 * a JSON string, hence the doubled escaping. /replies/n-1 must be one of hub-data.json's
	 * replyPaths, or the hub answers the reply with a 404.
	 */
	private static final String MESSAGES = "[{\"id\":\"n-1\",\"text\":\"Offers this week\",\"notification-id\":\"t-1\","
			+ "\"reply-url\":\"http://127.0.0.1:8092/replies/n-1\",\"app-data\":\"{\\\"action\\\":\\\"101\\\"}\"},"
			+ "{\"id\":\"n-2\",\"text\":\"Welcome back\",\"notification-id\":\"t-2\",\"reply-url\":null,"
			+ "\"app-data\":\"{\\\"action\\\":\\\"105\\\"}\"},{\"id\":\"n-3\",\"text\":\"no app data\"}]";

	private Application mApp;
	private NotificationManager mManager;

	@Before
	public void setUp() throws Exception {
		NotificationHost.newProcess();
		NotificationHost.startHub();
		mApp = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(CoverMainAct.class).setup();
		// Drops the services the cover screen started during setup, so runServices runs only those
		// of the step under test.
		shadowOf(mApp).clearStartedServices();
		mManager = NotificationManager.getInstance();
		// A push carrying any other app dev id is expected to be dropped.
		mManager.setRegistrationId("dev-1");
	}

	@After
	public void leaveCovers() throws Exception {
		AppHost.leaveCovers();
	}

	/** Runs the services the app started and returns what the library told the app's receiver. */
	private List<Intent> runServices() throws Exception {
		// Cleared first, so only broadcasts from this run are returned.
		shadowOf(mApp).clearBroadcastIntents();
		shadowOf(Looper.getMainLooper()).idle();
		AppHost.runStartedServices();
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> events = new ArrayList<Intent>();
		for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
			// Only intents addressed to AdNotificationReceiver by component count. Other
			// broadcasts, such as the pushed message itself, have no component or a different one
			// and are skipped.
			if (intent.getComponent() != null
					&& AdNotificationReceiver.class.getName().equals(intent.getComponent().getClassName())) {
				events.add(intent);
			}
		}
		return events;
	}

	private List<Intent> receive(String appDevId) throws Exception {
		// The push is addressed by the package category and names its target device under
		// C2DM_DATA_APP_DEV_ID_KEY.
		mApp.sendBroadcast(new Intent(NotificationService.C2DM_INTENT).addCategory(mApp.getPackageName())
				.putExtra(NotificationService.C2DM_DATA_APP_DEV_ID_KEY, appDevId));
		return runServices();
	}

	private static NotificationReceiver.Error error(Intent event) {
		// The library's Error travels as a Serializable extra under NOT_OBJECT; the cast throws if
		// an event carries something else.
		return (NotificationReceiver.Error) event.getSerializableExtra(NotificationReceiver.NOT_OBJECT);
	}

	/** The device's task list: one task, with the given top and base activities. */
	private void deviceTasks(ComponentName top, ComponentName base) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = top;
		task.baseActivity = base;
		// setTasks replaces the shadow ActivityManager's task list. Opening a notification is
		// expected to choose the screen it starts from this list.
		shadowOf((ActivityManager) mApp.getSystemService(ActivityManager.class)).setTasks(Arrays.asList(task));
	}

	private void openShownNotification() throws Exception {
		android.app.NotificationManager statusBar = mApp.getSystemService(android.app.NotificationManager.class);
		// Fires the content PendingIntent of the first active notification, as a tap would, then
		// runs what that started.
		statusBar.getActiveNotifications()[0].getNotification().contentIntent.send();
		List<Intent> events = runServices();
		// Opening is expected to cancel the status-bar entry and to report
		// TYPE_NOTIFICATION_OPENED as the first event.
		assertEquals(0, statusBar.getActiveNotifications().length);
		assertEquals(NotificationReceiver.TYPE_NOTIFICATION_OPENED, events.get(0).getIntExtra(NotificationReceiver.TYPE, 0));
	}

	@Test
	public void pushedMessageIsDroppedOrFetched() throws Exception {
		// With a mismatched id, no event at all is reported.
		assertTrue(receive("dev-other").isEmpty());

		Calendar now = Calendar.getInstance();
		mManager.getPreferences().setSilentModeEnabled(true);
		// The window runs from one hour before now to the end of the next hour, so it always holds
		// the current time. At 14:xx it is 13:00 to 15:59; at 23:xx the modulo gives 22:00 to
		// 0:59, which wraps midnight.
		mManager.getPreferences().setSilentTimeFrom((now.get(Calendar.HOUR_OF_DAY) + 23) % 24, 0);
		mManager.getPreferences().setSilentTimeTo((now.get(Calendar.HOUR_OF_DAY) + 1) % 24, 59);
		// Inside the silent window the message is dropped without any event.
		assertTrue(receive("dev-1").isEmpty());

		// Outside the silent time the library fetches; the hub's fetch path is hidden.
		mManager.getPreferences().setSilentModeEnabled(false);
		// With silent mode off, a fetch is expected to fail with FETCH_MESSAGES_FAILED as the
		// first event.
		List<Intent> events = receive("dev-1");
		assertEquals(NotificationReceiver.TYPE_ERROR, events.get(0).getIntExtra(NotificationReceiver.TYPE, 0));
		assertEquals("FETCH_MESSAGES_FAILED", error(events.get(0)).getType());
	}

	@Test
	public void shownNotificationOpensSpecialOffersOrTheCurrentScreen() throws Exception {
		// The service instance is called directly, which skips the fetch and feeds a parsed
		// message straight in.
		NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
		List<Notification> messages = NotificationsJsonParser.parseResponse(MESSAGES);

		service.broadcastNotification(mApp, messages.get(0));
		runServices();
		android.app.Notification shown = mApp.getSystemService(android.app.NotificationManager.class)
				.getActiveNotifications()[0].getNotification();
		assertEquals("Offers this week", shown.tickerText);
		assertEquals(com.norlelor.asset.retailapp.R.drawable.ic_launcher_application, shown.icon);
		// The combined mask of FLAG_AUTO_CANCEL and FLAG_SHOW_LIGHTS is checked after decoration
		// with PRESERVE_NOTIFICATION_IMAGE.
		mManager.decorateNotification(shown, NotificationManager.PRESERVE_NOTIFICATION_IMAGE);
		assertTrue(Utils.hasFlag(shown.flags, android.app.Notification.FLAG_AUTO_CANCEL
				| android.app.Notification.FLAG_SHOW_LIGHTS));
		// The app-data action of n-1 is stored in AdNotificationMap under the message id;
		// newProcess clears this static map between tests.
		assertEquals("101", AdNotificationReceiver.AdNotificationMap.get("n-1").getActionType());

		// The app is not running: the special offers start.
		deviceTasks(new ComponentName("com.android.launcher", "Launcher"),
				new ComponentName("com.android.launcher", "Launcher"));
		// With both launcher entries, no task of the app is present, and SpecialOffersAct is
		// expected to start.
		openShownNotification();
		assertEquals(SpecialOffersAct.class.getName(),
				shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

		// The app runs behind another screen: its current screen comes back.
		service.broadcastNotification(mApp, messages.get(1));
		runServices();
		// The expected start is CoverMainAct, which is this task's base activity, not its top.
		deviceTasks(new ComponentName(mApp, SpecialOffersAct.class), new ComponentName(mApp, CoverMainAct.class));
		openShownNotification();
		assertEquals(CoverMainAct.class.getName(),
				shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void storedNotificationTakesOneReply() throws Exception {
		Notification message = NotificationsJsonParser.parseResponse(MESSAGES).get(0);
		// canBeReplied becomes true only once the message is stored; an unknown id gives false at
		// the end.
		assertTrue(mManager.getNotificationsDataProvider().addNotificationData(message.getNotificationData()));
		assertTrue(mManager.canBeReplied("n-1"));

		// A non-ASCII text checks that the reply arrives intact in UTF-8 at the hub.
		mManager.reply("n-1", "да", new JSONObject().put("size", "M"));
		List<Intent> events = runServices();
		assertEquals("n-1", events.get(0).getStringExtra(NotificationReceiver.NOTIFICATION_ID));
		// The last body the hub accepted on the message's reply path, read from
		// NotificationHub.RECEIVED.
		List<String> posted = NotificationHub.RECEIVED.get("/replies/n-1");
		JSONObject reply = new JSONObject(posted.get(posted.size() - 1));
		assertEquals("prismaru-user", reply.getString("user-id"));
		assertTrue(reply.toString().contains("\"size\":\"M\""));
		assertEquals("да", reply.getJSONObject("message").getString("text"));
		assertFalse(mManager.canBeReplied("n-1"));
		// A fresh NotificationsDatabase over the same application shows that the reply-sent flag
		// was persisted, not only held in memory.
		NotificationData sent = new NotificationsDatabase(mApp).getNotifications().get("n-1");
		assertTrue(sent.isReplySent());
		Parcel parcel = Parcel.obtain();
		sent.writeToParcel(parcel, 0);
		// The parcel is rewound before reading, so this round trip checks that the flag survives
		// writeToParcel and CREATOR.
		parcel.setDataPosition(0);
		assertTrue(((NotificationData) NotificationData.CREATOR.createFromParcel(parcel)).isReplySent());

		// A second reply to n-1 is expected to fail with this description reported as an error
		// event.
		mManager.reply("n-1", "again", null);
		assertEquals("Reply has already been sent.", error(runServices().get(0)).getDescription());
		assertFalse(mManager.canBeReplied("n-unknown"));
	}

	@Test
	public void cachedImageIsShownAndASquareOneIsScaledToTheLimit() throws Exception {
		File cache = new File(Environment.getExternalStorageDirectory(), "notifImage.png");
		cache.getParentFile().mkdirs();
		// A 30x20 PNG is written with ImageIO at notifImage.png in the external storage directory.
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", cache);
		mManager.getPreferences().setImageEnabled(true);
		mManager.getPreferences().setImageUri(Uri.fromFile(cache).toString());
		Robolectric.buildService(NotificationService.class).create().get()
				.broadcastNotification(mApp, NotificationsJsonParser.parseResponse(MESSAGES).get(0));
		android.app.Notification shown = mApp.getSystemService(android.app.NotificationManager.class)
				.getActiveNotifications()[0].getNotification();
		// Applying the RemoteViews inflates the layout. A width of 30 shows that the cached image
		// is shown at its own size.
		ImageView icon = shown.contentView.apply(mApp, null).findViewById(android.R.id.icon);
		assertEquals(30, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

		File square = new File(mApp.getFilesDir(), "square.png");
		ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", square);
		// Scaling a 200x200 image to a limit of 50 gives 50x50, so a square keeps its ratio.
		Bitmap scaled = ImageUtils.resizeImageAndSaveOnSD(50, square.getPath(), mApp.getFilesDir() + "/scaled.png");
		assertEquals(50, scaled.getWidth());
		assertEquals(50, scaled.getHeight());
	}

	@Test
	public void channelsWithoutTheirDataAreLeftOutAndNoBodyIsNoJson() throws Exception {
		// The first entry has no subscription-channel and the second has no localized-data; only
		// the third, which has both, is kept.
		List<SubscriptionChannel> channels = ChannelsJsonParser.parseResponse("{\"subscription-channels\":["
				+ "{\"subscribed\":true},{\"subscription-channel\":{\"id\":2}},{\"subscription-channel\":{\"id\":3,"
				+ "\"localized-data\":[{\"locale\":\"en\",\"name\":\"Offers\",\"description\":\"Weekly\"}]}}]}");
		assertEquals(1, channels.size());
		// A null body yields null rather than an exception.
		assertNull(new ResponsePackage(null, 200).getResponseStringAsJSON());
	}

	@Test
	public void silentTimeAndReceiverDiscovery() throws Exception {
		// Arguments are hour, minute, then the window's from and to. Both bounds are inclusive:
		// 8:00 and 17:30 are in, 17:31 is out.
		assertTrue(Utils.includesInTime(8, 0, 8, 0, 17, 30));
		assertTrue(Utils.includesInTime(17, 30, 8, 0, 17, 30));
		assertFalse(Utils.includesInTime(17, 31, 8, 0, 17, 30));
		// When from is later than to, the window wraps midnight: 23:15 and 5:59 fall in 22:00 to
		// 6:00, and noon does not.
		assertTrue(Utils.includesInTime(23, 15, 22, 0, 6, 0));
		assertTrue(Utils.includesInTime(5, 59, 22, 0, 6, 0));
		assertFalse(Utils.includesInTime(12, 0, 22, 0, 6, 0));
		// With from equal to to, a time one minute past falls outside.
		assertFalse(Utils.includesInTime(12, 1, 12, 0, 12, 0));

		NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
		// Only AdNotificationReceiver is expected in the names collected when the service is
		// created.
		assertArrayEquals(new String[] { AdNotificationReceiver.class.getName() }, service.receiverNames);
		PackageInfo info = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), PackageManager.GET_RECEIVERS);
		ActivityInfo missing = new ActivityInfo();
		missing.name = "com.norlelor.asset.retailapp.tns.Missing";
		ArrayList<ActivityInfo> receivers = new ArrayList<ActivityInfo>(Arrays.asList(info.receivers));
		receivers.add(missing);
		// Adds a receiver entry whose class does not exist to a copy of the package info;
		// getSuitableReceiverNames is expected to leave it out.
		info.receivers = receivers.toArray(new ActivityInfo[0]);
		assertArrayEquals(new String[] { AdNotificationReceiver.class.getName() }, service.getSuitableReceiverNames(info));
	}
}
