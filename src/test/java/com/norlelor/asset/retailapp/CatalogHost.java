package com.norlelor.asset.retailapp;

import static org.robolectric.Shadows.shadowOf;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.AbsSpinner;
import android.widget.SpinnerAdapter;

import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.shadows.ShadowContentResolver.NotifiedUri;

/**
 * The host's part for the catalog tests: runs the started services and the main looper until the
 * app's background queries and image downloads are done, and does what Android does and
 * Robolectric does not.
 */
public class CatalogHost {

	/**
	 * Runs the main looper and the started services until they and the app's background queries
	 * (AsyncTask) have been quiet for a few rounds.
	 */
	public static void settle() throws Exception {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int quiet = 0;
		for (int i = 0; i < 1000 && quiet < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = AppHost.runStartedServices() > 0 || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
			quiet = busy ? 0 : quiet + 1;
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Android's ContentService also tells the observers of the URIs below a notified URI;
	 * Robolectric's resolver tells only those of the URI itself. Delivers a change of notified to
	 * the observers of observed below it, as a device does.
	 */
	public static void notifyBelow(Uri notified, Uri observed) {
		boolean told = false;
		for (NotifiedUri uri : shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getNotifiedUris()) {
			told |= uri.uri.equals(notified);
		}
		if (told && observed.toString().startsWith(notified + "/")) {
			for (ContentObserver observer : shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
					.getContentObservers(observed)) {
				observer.dispatchChange(false, observed);
			}
		}
	}

	/**
	 * Robolectric's AbsSpinner shadow tells the selection listener at once with a null view; on a
	 * device the gallery tells it after its layout, with the selected view. Declared in the
	 * tests' @Config, this shadow leaves AbsSpinner to its own code.
	 */
	@Implements(AbsSpinner.class)
	public static class DeviceAbsSpinner extends ShadowAdapterView<SpinnerAdapter> {
	}
}
