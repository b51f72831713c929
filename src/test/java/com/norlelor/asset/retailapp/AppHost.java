package com.norlelor.asset.retailapp;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.norlelor.asset.retailapp.utils.ActivityManagerUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import stubs.RetailBackend;

/**
 * The host's part in the tests: starts the retail backend's stand-in at the port of the app's
 * setting cfg_base_url_pr, and runs the services that the app started, as a device would.
 */
public class AppHost {

	private static final String BACKEND = "retail.backend";
	private static HttpServer sBackend = null;

	/**
	 * Starts the backend stand-in for this sandbox. The JVM holds one at the setting's port; one
	 * started by another sandbox (whose classes, and so whose RECEIVED, are its own) is stopped.
	 */
	public static void startBackend() throws Exception {
		int port = URI.create(RuntimeEnvironment.getApplication()
				.getString(R.string.cfg_base_url_pr)).getPort();
		Object running = System.getProperties().get(BACKEND);
		if (running instanceof HttpServer && running != sBackend) {
			((HttpServer) running).stop(0);
		}
		if (running != sBackend || sBackend == null) {
			sBackend = RetailBackend.start(port, new File("stubs/server/retail-data.json"));
			System.getProperties().put(BACKEND, sBackend);
		}
	}

	/**
	 * Leaves the test's cover screens as Back does, so that their menu timers (the open after a
	 * sync, the close after a delay) don't fire into a later test's main looper.
	 */
	public static void leaveCovers() throws Exception {
		ShadowLooper.idleMainLooper();
		Field list = ActivityManagerUtil.class.getDeclaredField("activityList");
		list.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<Activity> activities = new ArrayList<Activity>((List<Activity>) list.get(null));
		for (Activity activity : activities) {
			if (activity instanceof CoverMainAct) {
				activity.onBackPressed();
			}
		}
		ActivityManagerUtil.clearList();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Runs every service that was started since the last call and returns how many ran. */
	public static int runStartedServices() throws Exception {
		ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
		int count = 0;
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
					.resolveService(intent, 0);
			if (info == null) {
				// Not the app's: a request to the device's Google service, which the tests answer.
				continue;
			}
			@SuppressWarnings("unchecked")
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
			Service service = Robolectric.buildService(cls, intent).create().get();
			if (service instanceof IntentService) {
				Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else {
				service.onStartCommand(intent, 0, 1);
			}
			count++;
		}
		return count;
	}

	/** The view of the sliding menu's item with the given id, or null. */
	public static View menuItem(View view, int id) {
		if (view.getTag() instanceof MenuItem && ((MenuItem) view.getTag()).getItemId() == id) {
			return view;
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View item = menuItem(((ViewGroup) view).getChildAt(i), id);
				if (item != null) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * The intent of the class's entry among the package's three launcher entries, as the
	 * launcher starts it.
	 */
	public static Intent launcherIntent(Class<? extends Activity> activity) {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0);
		Intent found = null;
		for (ResolveInfo entry : entries) {
			if (entry.activityInfo.name.equals(activity.getName())) {
				found = new Intent(main).setClassName(entry.activityInfo.packageName, entry.activityInfo.name)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		}
		if (entries.size() != 3 || found == null) {
			throw new AssertionError(entries.size() + " launcher entries, " + activity.getName()
					+ (found == null ? " not" : "") + " among them");
		}
		return found;
	}
}
