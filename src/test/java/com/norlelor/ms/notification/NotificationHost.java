package com.norlelor.ms.notification;

import com.norlelor.asset.retailapp.tns.AdNotificationReceiver;
import com.norlelor.asset.retailapp.utils.TNSUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.URI;

import org.robolectric.RuntimeEnvironment;

import stubs.NotificationHub;

/**
 * The host's part in the notification tests: a fresh process for the library's singletons (each
 * test has a new application) and the hub's stand-in at the port of the library's service-url.
 */
public class NotificationHost {

	/** Drops the singletons that an earlier test's application left behind. */
	public static void newProcess() throws Exception {
		for (Class<?> cls : new Class<?>[] { NotificationManager.class, TNSUtils.class }) {
			Field field = cls.getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
		AdNotificationReceiver.AdNotificationMap.clear();
	}

	/** Starts the hub stand-in once, at the port of notification.properties' service-url. */
	public static void startHub() throws Exception {
		java.util.Properties props = new java.util.Properties();
		props.load(RuntimeEnvironment.getApplication().getAssets().open("notification.properties"));
		try {
			NotificationHub.start(URI.create(props.getProperty("service-url")).getPort(),
					new File("stubs/server/hub-data.json"));
		} catch (BindException e) {
			// Started by an earlier test.
		}
	}
}
