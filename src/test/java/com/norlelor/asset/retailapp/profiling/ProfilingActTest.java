/*
 * Tests ProfilingAct, opened from the cover screen's menu. It covers loading the profile tree,
 * expanding groups, and ticking leaves. On finish, the chosen ids are saved under PROFILES_ID in
 * the default SharedPreferences, and ProfilesService is started with added and removed ids and
 * their parents. Other tests cover the service's POST to the backend, a close without changes, and
 * a failing server with and without an earlier successful load. AsyncTask work is queued in
 * mBackground and runs only when load() is called, so a test can change BASE_URL between opening
 * the screen and loading the tree.
 */
package com.norlelor.asset.retailapp.profiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.norlelor.asset.retailapp.AppHost;
import com.norlelor.asset.retailapp.CoverMainAct;
import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.RetailBackend;

/**
 * Profiling, opened from the cover screen's sliding menu: the profiles tree of the backend's
 * stand-in, the chosen ids and the changes posted by ProfilesService.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilingActTest {

	/** Background work of the AsyncTasks, run when the test says. */
	private final List<Runnable> mBackground = new ArrayList<Runnable>();

	@After
	public void leaveCovers() throws Exception {
		AppHost.leaveCovers();
	}

	/** Taps "Profiling" in the cover screen's menu and starts the activity it asked for. */
	private ProfilingAct open() throws Exception {
		AppHost.startBackend();
		// Queues AsyncTask background work instead of running it.
		ShadowPausedAsyncTask.overrideExecutor(mBackground::add);
		CoverMainAct cover = Robolectric.buildActivity(CoverMainAct.class).setup().get();
		AppHost.menuItem(cover.findViewById(R.id.sliding_menu), R.id.menu_profiling).performClick();
		return Robolectric.buildActivity(ProfilingAct.class, shadowOf(cover).getNextStartedActivity()).setup().get();
	}

	/** Runs the loading task and shows its result. */
	private void load() {
		// Runs the queued tasks in order until the queue is empty, including any that earlier
		// tasks add, then idles the main looper so that their results reach the list.
		while (!mBackground.isEmpty()) {
			mBackground.remove(0).run();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The rows the list shows: names, with [x] or [ ] for the leaves' check boxes. */
	private static List<String> rows(ProfilingAct act) {
		ListView list = act.listView;
		// Both specs are UNSPECIFIED. Laying the list out at 480 × 2000 px lets it build child
		// views for the rows that fit. Only leaf rows show a check box, so group rows have no
		// suffix.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			CheckBox box = (CheckBox) list.getChildAt(i).findViewById(R.id.checked);
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.item)).getText()
					+ (box.getVisibility() == View.VISIBLE ? (box.isChecked() ? " [x]" : " [ ]") : ""));
		}
		return rows;
	}

	private static void tap(ProfilingAct act, String name) {
		// Uses the child index as both the position and the id of the click.
		int position = rows(act).indexOf(name);
		act.listView.performItemClick(act.listView.getChildAt(position), position, position);
	}

	private static void tick(ProfilingAct act, String row) {
		// Lays the list out again first, so that the children reflect the last tap before the row
		// is looked up.
		rows(act);
		act.listView.getChildAt(rows(act).indexOf(row)).findViewById(R.id.checked).performClick();
	}

	/** The last start of ProfilesService, or null. */
	private static Intent profilesService() {
		// The last matching intent overwrites earlier ones. The result is null if ProfilesService
		// was never started.
		Intent found = null;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(ProfilesService.class.getName())) {
				found = intent;
			}
		}
		return found;
	}

	private static void saveChosen(String ids) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(ProfilingAct.PROFILES_ID, ids).commit();
	}

	private static String chosen() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString(ProfilingAct.PROFILES_ID, null);
	}

	@Test
	public void showsTheTreeAndStoresTheChosenProfilesOnClose() throws Exception {
		// With "21" saved beforehand, Кухня shows as ticked.
		saveChosen("21");
		ProfilingAct act = open();
		load();
		assertEquals(Arrays.asList("Profiles", "Продукты", "Дом"), rows(act));
		tap(act, "Продукты");
		tap(act, "Дом");
		assertEquals(Arrays.asList("Profiles", "Продукты", "Молочные продукты [ ]", "Выпечка [ ]", "Дом",
				"Кухня [x]", "Уборка [ ]"), rows(act));
		// Ticking Выпечка adds 12 with parent 10, and unticking Кухня removes 21 with parent 20,
		// as the extras below show.
		tick(act, "Выпечка [ ]");
		tick(act, "Кухня [x]");
		act.finish();

		// After this change, 12 is the only id left chosen.
		assertEquals("12", chosen());
		Intent service = profilesService();
		assertEquals(Arrays.asList("12"), service.getStringArrayListExtra(ProfilesService.ADD));
		assertEquals(Arrays.asList("10"), service.getStringArrayListExtra(ProfilesService.ADD_PARENT));
		assertEquals(Arrays.asList("21"), service.getStringArrayListExtra(ProfilesService.REMOVE));
		assertEquals(Arrays.asList("20"), service.getStringArrayListExtra(ProfilesService.REMOVE_PARENT));
	}

	@Test
	public void profilesServicePostsTheChangesWithTheServersCid() throws Exception {
		ProfilingAct act = open();
		load();
		tap(act, "Дом");
		tick(act, "Уборка [ ]");
		act.finish();
		// Runs the ProfilesService start that finish() made, which posts the changes to the
		// backend.
		AppHost.runStartedServices();

		List<String> posts = RetailBackend.RECEIVED.get("/profiling-mobile-services/profiling/poststatistics");
		// Reads the last body posted to the statistics path.
		JSONObject post = new JSONObject(posts.get(posts.size() - 1));
		assertEquals("1", post.getString("cid"));
		// Ticking Уборка adds profile 22 under parent 20.
		assertEquals("{\"parentId\":\"20\",\"profileId\":\"22\"}", post.getJSONArray("add").get(0).toString());
		assertEquals(0, post.getJSONArray("remove").length());
	}

	@Test
	public void closingWithoutAChangeKeepsTheChoiceAndReportsNothing() throws Exception {
		// Several chosen ids are stored in one string, in this format.
		saveChosen("11*22");
		ProfilingAct act = open();
		load();
		act.finish();
		assertEquals("11*22", chosen());
		Intent service = profilesService();
		// The service is still started, but with empty lists rather than missing extras.
		assertEquals(0, service.getStringArrayListExtra(ProfilesService.ADD).size());
		assertEquals(0, service.getStringArrayListExtra(ProfilesService.REMOVE).size());
	}

	@Test
	public void aServerFailureShowsTheCachedTreeAndWithoutOneNothing() throws Exception {
		String baseUrl = RuntimeEnvironment.getApplication().getString(R.string.cfg_base_url_pr);
		ProfilingAct act = open();
		// No answer and no cache yet: an empty list, and closing reports nothing.
		BaseActivity.BASE_URL = baseUrl + "/unavailable";
		load();
		assertEquals(0, rows(act).size());
		act.finish();
		// An empty tree starts no ProfilesService at all.
		assertNull(profilesService());

		// A successful load and close come first; then a load against the failing path still shows
		// the three top rows, taken from that earlier answer.
		act = open();
		load();
		act.finish();
		act = open();
		BaseActivity.BASE_URL = baseUrl + "/unavailable";
		load();
		// BASE_URL is restored before the assertion, because it is static and a failing assertion
		// would otherwise leave it pointing at the failing path for later tests.
		BaseActivity.BASE_URL = baseUrl;
		assertEquals(Arrays.asList("Profiles", "Продукты", "Дом"), rows(act));
	}
}
