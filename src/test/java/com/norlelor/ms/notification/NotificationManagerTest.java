/*
 * Tests of the push library's start from the cover screen and of registration with the device
 * service, run under Robolectric on one shared application. setUp first clears the library's
 * singletons through NotificationHost.newProcess and only then takes the application. Requests the
 * app makes to the device service are read from the shadow application's started-service queue and
 * filtered by GSF_PACKAGE. The service's answers are simulated as broadcasts to the app's package
 * category, followed by idling the main looper and running the services that were started. The
 * registration test needs NotificationHub listening, because the library's HTTP calls to the
 * service URL go to it.
 */
package com.norlelor.ms.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;

import com.norlelor.asset.retailapp.AppHost;
import com.norlelor.asset.retailapp.CoverMainAct;
import com.norlelor.asset.retailapp.utils.TNSUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push notifications: the library's start from the cover screen and the
 * register / unregister flow with the device's Google service (the host's part, handed in here).
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {

	/**
	 * Taken in each setUp after the singletons are dropped, so it is always the application of the
	 * current test.
	 */
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		// Must run before anything calls NotificationManager.getInstance or TNSUtils.getInstance,
		// or an instance bound to an earlier test's application would be reused.
		NotificationHost.newProcess();
		mApp = RuntimeEnvironment.getApplication();
	}

	@After
	public void leaveCovers() throws Exception {
		// Runs after every test, including failing ones.
		AppHost.leaveCovers();
	}

	/** The intent the app sent to the Google service last, skipping the app's own services. */
	private Intent nextGoogleRequest() {
		// Each call consumes the queue up to and including the first GSF intent, discarding the
		// app's own service intents on the way. A second call therefore sees only later requests,
		// and it returns null once the queue is empty.
		Intent intent;
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			if (NotificationManager.GSF_PACKAGE.equals(intent.getPackage())) {
				return intent;
			}
		}
		return null;
	}

	/** The Google service's answer, broadcast to the app's package. */
	private void googleAnswers(String action, String key, String value) throws Exception {
		mApp.sendBroadcast(new Intent(action).addCategory(mApp.getPackageName()).putExtra(key, value));
		// The first idle delivers the broadcast. The services its receivers started are then run,
		// and the second idle delivers what those services posted back.
		shadowOf(Looper.getMainLooper()).idle();
		AppHost.runStartedServices();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean errorBroadcastSent() {
		// Scans every broadcast recorded so far, so a step whose own error must be checked clears
		// the list first.
		for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
			if ("action on error".equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void coverScreenLoadsTheAssetPreferences() {
		// setup runs create, start and resume on the cover screen, and that lifecycle is expected
		// to start the library and load the asset preferences.
		Robolectric.buildActivity(CoverMainAct.class).setup();

		Preferences prefs = NotificationManager.getInstance().getPreferences();
		assertEquals("prismaru-retail", prefs.getAppId());
		assertEquals("prismaru-sender", prefs.getSenderId());
		// This is the service-url whose port NotificationHost.startHub reads, so the hub listens
		// where the library sends.
		assertEquals("http://127.0.0.1:8092/", prefs.getServiceURL());
		assertTrue(prefs.arePropertiesLoaded());
		assertTrue(prefs.getSoundEnabled() && prefs.getLedEnabled() && prefs.getVibraEnabled());
		assertFalse(NotificationManager.getInstance().isRegistered());
	}

	@Test
	public void missingKeyStopsLoadingAndTheEnvironmentDecidesWhetherAUrlIsNeeded() {
		// An app whose assets hold no .properties file.
		Context noProperties = new ContextWrapper(mApp) {
			@Override
			public AssetManager getAssets() {
				// The system resources' assets hold only framework files, so no properties file
				// can be found under this context.
				return Resources.getSystem().getAssets();
			}
		};
		try {
			// Expected to throw IllegalStateException because loading fails; fail is reached only
			// if setContext returns normally.
			NotificationManager.getInstance().setContext(noProperties);
			fail("no IllegalStateException");
		} catch (IllegalStateException expected) {
		}
		AssetsPreferences prefs = new AssetsPreferences(mApp);
		// Expected false even over the application whose assets do hold the file.
		assertFalse(prefs.arePropertiesLoaded());

		prefs.setAppId("a");
		prefs.setUserId("u");
		prefs.setAppToken("t");
		prefs.setSenderId("s");
		prefs.setEnvironment("production");
		// In the production environment the four ids are enough.
		assertTrue(prefs.isBasicDataValid());
		prefs.setEnvironment("test");
		// The test environment also needs a service URL, which is put under its key directly.
		assertFalse(prefs.isBasicDataValid());
		prefs.putString(Preferences.SERVICE_URL, "http://127.0.0.1:8092/");
		assertTrue(prefs.isBasicDataValid());
		// An empty app id makes the data invalid again, even with the URL present.
		prefs.setAppId("");
		assertFalse(prefs.isBasicDataValid());
	}

	@Test
	public void registerGoesToGoogleAndTheAnswerEndsInTheLibrarysErrorPath() throws Exception {
		// Started before the activity so the library's HTTP calls find a listener; a BindException
		// from an earlier test is swallowed inside.
		NotificationHost.startHub();
		CoverMainAct activity = Robolectric.buildActivity(CoverMainAct.class).setup().get();
		SharedPreferences settings = mApp.getSharedPreferences("SettingAct", 0);
		// The settings switch is turned on so the test can later see it turned off by the failed
		// registration.
		settings.edit().putBoolean("isChecked", true).commit();
		NotificationManager manager = NotificationManager.getInstance();

		// Expected to send REQUEST_REGISTRATION_INTENT to the GSF package, carrying the sender id
		// from the properties.
		TNSUtils.getInstance(activity).registerTNS(true);
		Intent request = nextGoogleRequest();
		assertEquals(NotificationManager.REQUEST_REGISTRATION_INTENT, request.getAction());
		assertEquals("prismaru-sender", request.getStringExtra(NotificationManager.EXTRA_SENDER));
		// While a registration is in progress, a second call must start no new request.
		TNSUtils.getInstance(activity).registerTNS(true);
		assertNull("second call while in progress", nextGoogleRequest());

		// The hub's registration path is hidden, so the hub stand-in cannot answer it.
		googleAnswers(NotificationService.C2DM_REGISTRATION_CALLBACK_INTENT, "registration_id", "dev-1");
		// The registration id is kept even though the hub step fails. In-progress is cleared, the
		// app stays unregistered, an error broadcast goes out and the switch is reset.
		assertEquals("dev-1", manager.getRegistrationId());
		assertFalse(manager.isRegisterUnregisterInProgress());
		assertFalse(manager.isRegistered());
		assertTrue(errorBroadcastSent());
		assertFalse(settings.getBoolean("isChecked", true));

		// Cleared so that the next errorBroadcastSent check sees only the answer below.
		shadowOf(mApp).clearBroadcastIntents();
		manager.register();
		// Consumes the new registration request so the queue stays in step; its content is not
		// checked here.
		nextGoogleRequest();
		// An error extra in place of registration_id also ends in the error broadcast.
		googleAnswers(NotificationService.C2DM_REGISTRATION_CALLBACK_INTENT, "error", "SERVICE_NOT_AVAILABLE");
		assertTrue(errorBroadcastSent());
		assertFalse(manager.isRegisterUnregisterInProgress());

		// Registered in an earlier run: unregistering clears the ids whatever the hub answers.
		manager.getPreferences().setGuid("guid-1");
		// With a guid stored, registerTNS(false) is expected to send
		// REQUEST_UNREGISTRATION_INTENT.
		TNSUtils.getInstance(activity).registerTNS(false);
		assertEquals(NotificationManager.REQUEST_UNREGISTRATION_INTENT, nextGoogleRequest().getAction());
		// After the unregistered answer, both the registered state and the registration id are
		// cleared.
		googleAnswers(NotificationService.C2DM_REGISTRATION_CALLBACK_INTENT, "unregistered", "ru.quanelin.prismaru");
		assertFalse(manager.isRegistered());
		assertNull(manager.getRegistrationId());
	}
}
