/*
 * Robolectric tests for ProductCatalogAct running against a local HTTP backend. The first test
 * opens the catalog from the cover screen's menu and walks two category levels down to a product
 * list. It then checks paging, the breadcrumb, the scanner and search launches, and a failed sync.
 * The second test writes a 33-product data file and serves it, to check product order and that
 * each product appears once across two pages. The third drives HorizontalPageView alone with a
 * three-page adapter. After each action the tests call settle() so that background loads reach the
 * views, then read the activity's fields directly.
 */
package com.norlelor.asset.retailapp.catalog;

import static com.norlelor.asset.retailapp.CatalogHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlelor.asset.retailapp.AppHost;
import com.norlelor.asset.retailapp.CoverMainAct;
import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.barcode.BarcodeLaunchAct;
import com.norlelor.asset.retailapp.ui.BaseActivity;
import com.norlelor.asset.retailapp.ui.HorizontalPageView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.RetailBackend;

/**
 * Tests the catalog browser, opened from the cover screen's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductCatalogTest {

	@After
	public void leaveCovers() throws Exception {
		// JUnit runs this after every test in the class, including tests whose assertions failed.
		AppHost.leaveCovers();
	}

	/**
	 * Searches only inside mCategoryPager, so it finds a tile only if the pager has built it; when
	 * no view has that id, findViewById returns null.
	 */
	private static View tile(ProductCatalogAct catalog, int tile) {
		return catalog.mCategoryPager.findViewById(tile);
	}

	/**
	 * Always returns six entries, in tile order category_1 to category_6. A tile whose text view
	 * is not VISIBLE gives "-", so a cleared tile can be told apart from one with empty text.
	 */
	private static List<String> titles(ProductCatalogAct catalog, int id) {
		List<String> titles = new ArrayList<String>();
		for (int tile : new int[] { R.id.category_1, R.id.category_2, R.id.category_3, R.id.category_4,
				R.id.category_5, R.id.category_6 }) {
			// Throws a NullPointerException if a tile or its child view is missing, which fails
			// the test at this point.
			TextView text = (TextView) tile(catalog, tile).findViewById(id);
			titles.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : "-");
		}
		return titles;
	}

	/**
	 * The breadcrumb row is the first child of mCategoryScroll, and each of its children is read
	 * as a TextView from left to right: the root label first, then each level below it.
	 */
	private static List<String> breadcrumb(ProductCatalogAct catalog) {
		List<String> names = new ArrayList<String>();
		ViewGroup row = (ViewGroup) catalog.mCategoryScroll.getChildAt(0);
		for (int i = 0; i < row.getChildCount(); i++) {
			names.add(((TextView) row.getChildAt(i)).getText().toString());
		}
		return names;
	}

	@Test
	public void browsesCategoriesAndPagedProducts() throws Exception {
		AppHost.startBackend();
		CoverMainAct cover = Robolectric.buildActivity(CoverMainAct.class).setup().get();
		// Runs the services the cover screen started before the menu is used.
		AppHost.runStartedServices();
		AppHost.menuItem(cover.findViewById(R.id.sliding_menu), R.id.menu_product_catalog).performClick();
		// The catalog is built from the exact intent the menu click started, so it gets the same
		// extras it would get on a device.
		ActivityController<ProductCatalogAct> controller = Robolectric.buildActivity(ProductCatalogAct.class,
				shadowOf(cover).getNextStartedActivity()).setup();
		ProductCatalogAct catalog = controller.get();
		settle();

		// One page of six tiles: two categories, four cleared tiles; one spot.
		assertEquals(List.of("Food", "Household", "-", "-", "-", "-"), titles(catalog, R.id.category_title_text));
		assertEquals(1, catalog.mSpotView.getChildCount());
		assertEquals(View.VISIBLE, catalog.mSpotView.getVisibility());
		ImageView food = (ImageView) tile(catalog, R.id.category_1).findViewById(R.id.category_image);
		// The image loads off the main thread, so this polls up to 50 times at 20 ms each (about
		// one second), settling each time, before the assertion below.
		for (int i = 0; i < 50 && !(food.getDrawable() instanceof BitmapDrawable); i++) {
			Thread.sleep(20);
			settle();
		}
		assertTrue("category image loaded", food.getDrawable() instanceof BitmapDrawable);
		// An alpha of 255 means the image is fully opaque, so any fade-in has finished.
		assertEquals(255, food.getImageAlpha());

		// Down to Food, then to Bakery, whose products fill the list 30 at a time.
		food.performClick();
		settle();
		assertEquals(List.of("Bakery", "Dairy", "-", "-", "-", "-"), titles(catalog, R.id.category_title_text));
		tile(catalog, R.id.category_1).findViewById(R.id.category_image).performClick();
		settle();
		assertEquals(List.of(catalog.getString(R.string.product_catalog), "Food", "Bakery"), breadcrumb(catalog));
		assertEquals(2, catalog.mProductListAdapter.getCount());
		// Fewer than 30 came, so the list ends and the loader goes; a next page would start at 2.
		assertTrue(catalog.mEndOfList);
		assertEquals(View.GONE, catalog.mLoader.getVisibility());
		// Asks for another page even though the end of the list was reached; the request still
		// goes out as a service start, and its extras are checked below.
		catalog.mProductListAdapter.loadMore();
		Intent page = null;
		// peekNextStartedService leaves the intent in place. The loop gives the request up to
		// about one second (100 × 10 ms) to appear.
		for (int i = 0; i < 100 && page == null; i++) {
			Thread.sleep(10);
			page = shadowOf(catalog.getApplication()).peekNextStartedService();
		}
		// The offset equals the number of rows already loaded (2), and the limit is the page size
		// (30).
		assertEquals(2, page.getIntExtra("offset", -1));
		assertEquals(30, page.getIntExtra("limit", -1));
		settle();
		// Adapter position 1 is the second product, because adapter positions do not count the
		// list header. Note that the price has no space before the currency, unlike the search
		// screen's rows.
		View row = catalog.mProductListAdapter.getView(1, null, catalog.mProductList);
		assertEquals("Rye bread 500 g", ((TextView) row.findViewById(R.id.product_name)).getText().toString());
		assertEquals("45.50RUB", ((TextView) row.findViewById(R.id.product_price)).getText().toString());

		// A product opens ProductAct with its id and title (list position 1 is under the header).
		catalog.mProductList.performItemClick(null, 2, 0);
		Intent product = shadowOf(catalog).getNextStartedActivity();
		assertEquals(ProductAct.class.getName(), product.getComponent().getClassName());
		assertEquals("c71d542855e910c6269e405e", product.getStringExtra("id"));
		assertEquals("Rye bread 500 g", product.getStringExtra("title"));

		// The breadcrumb's Food goes back to that level.
		((ViewGroup) catalog.mCategoryScroll.getChildAt(0)).getChildAt(1).performClick();
		settle();
		assertEquals(List.of(catalog.getString(R.string.product_catalog), "Food"), breadcrumb(catalog));
		assertEquals(List.of("Bakery", "Dairy", "-", "-", "-", "-"), titles(catalog, R.id.category_title_text));
		assertEquals(0, catalog.mProductListAdapter.getCount());

		// Action 2 opens the scanner screen; a search from the search dialog opens the search screen.
		catalog.onAction2Clicked(null);
		assertEquals(BarcodeLaunchAct.class.getName(),
				shadowOf(catalog).getNextStartedActivity().getComponent().getClassName());
		// A search intent delivered to the running catalog is passed on to ProductSearchAct, with
		// the query in the "query" extra.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "milk"));
		Intent search = shadowOf(catalog).getNextStartedActivity();
		assertEquals(ProductSearchAct.class.getName(), search.getComponent().getClassName());
		assertEquals("milk", search.getStringExtra("query"));

		// A sync that can't reach the server shows no_connection.
		BaseActivity.BASE_URL = "http://127.0.0.1:1";
		tile(catalog, R.id.category_2).findViewById(R.id.category_image).performClick();
		settle();
		// BASE_URL is static and shared by later tests, so it is restored before the assertion,
		// which could otherwise throw first.
		BaseActivity.BASE_URL = catalog.getString(R.string.cfg_base_url_pr);
		assertEquals(catalog.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void showsEachProductOfALongCategoryOnceInNameOrder() throws Exception {
		// A backend whose Bakery holds 33 products, their ids running against their names.
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/retail-data.json")),
				StandardCharsets.UTF_8));
		JSONArray products = new JSONArray();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 33; i++) {
			// With i = 0 the name is "Bun 33" and the id is 24 zeros; with i = 32 the name is "Bun
			// 01" and the id ends in 32. Inserting each name at the front leaves names ascending,
			// from Bun 01 to Bun 33, while the ids ascend in the opposite direction.
			String name = String.format("Bun %02d", 33 - i);
			names.add(0, name);
			// %024d pads the counter to 24 digits, so every product gets a distinct id of the same
			// length.
			products.put(new JSONObject().put("_id", new JSONObject().put("$oid", String.format("%024d", i)))
					.put("itemName", new JSONArray().put(new JSONObject().put("locale", "en").put("text", name)))
					.put("categories", new JSONArray().put(new JSONObject().put("foreignId", "bakery")))
					.put("prices", new JSONArray().put(new JSONObject().put("price", "10").put("currency", "RUB"))));
		}
		File file = new File("target/long-category.json");
		Files.write(file.toPath(), data.put("products", products).toString().getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the system pick a free port, which is read back through getAddress() below.
		HttpServer backend = RetailBackend.start(0, file);
		try {
			ProductCatalogAct catalog = Robolectric.buildActivity(ProductCatalogAct.class).setup().get();
			// BASE_URL is static, so this points the activity's requests at this test's server.
			BaseActivity.BASE_URL = "http://127.0.0.1:" + backend.getAddress().getPort();
			settle();
			// The first click opens the first category, and the second opens that category's first
			// subcategory, the one the data file fills.
			tile(catalog, R.id.category_1).findViewById(R.id.category_image).performClick();
			settle();
			tile(catalog, R.id.category_1).findViewById(R.id.category_image).performClick();
			settle();
			// Only the first page of 30 is shown; the other 3 products need loadMore.
			assertEquals(30, catalog.mProductListAdapter.getCount());
			catalog.mProductListAdapter.loadMore();
			// A second page of 3, fewer than the 30 asked for, sets mEndOfList, which ends this
			// wait of up to about one second.
			for (int i = 0; i < 100 && !catalog.mEndOfList; i++) {
				Thread.sleep(10);
				settle();
			}
			List<String> shown = new ArrayList<String>();
			for (int i = 0; i < catalog.mProductListAdapter.getCount(); i++) {
				View row = catalog.mProductListAdapter.getView(i, null, catalog.mProductList);
				shown.add(((TextView) row.findViewById(R.id.product_name)).getText().toString());
			}
			// All 33 names, each once and in ascending order, show that the second page neither
			// repeats nor skips products, even though the ids run the other way.
			assertEquals(names, shown);
		} finally {
			// Stop delay 0 closes the server at once, and the finally block stops it even when an
			// assertion fails.
			backend.stop(0);
		}
	}

	/** A slow drag on the view from one x to another. */
	private static void drag(View view, float from, float to) {
		// All four events share the same down time, are 500 ms apart and keep y at 50. For a drag
		// from 90 to 50 the x values are 90, 70, 50, 50.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, (from + to) / 2, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, to, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, to, 50, 0));
	}

	@Test
	public void pagerShowsItsSelectedPageAfterDataChangesAndDrags() throws Exception {
		// A plain Activity is enough to host the pager on its own.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HorizontalPageView pager = new HorizontalPageView(activity);
		// Every page is a fresh clickable view of 100 × 100 px. The resource id 0 is never
		// inflated, because getView is overridden.
		ArrayAdapter<String> pages = new ArrayAdapter<String>(activity, 0, List.of("1", "2", "3")) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View page = new View(activity);
				page.setMinimumWidth(100);
				page.setMinimumHeight(100);
				page.setClickable(true);
				return page;
			}
		};
		activity.setContentView(pager, new ViewGroup.LayoutParams(100, 100));
		pager.setAdapter(pages);
		// Lets the work that setAdapter posted to the main looper run.
		ShadowLooper.idleMainLooper();
		// An exact 100 px measure and layout make each page 100 px wide, so the scroll offset is
		// the selected position × 100.
		pager.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		pager.layout(0, 0, 100, 100);
		pager.setSelection(2);
		ShadowLooper.idleMainLooper();
		// Selecting position 2 scrolls to 2 × 100 = 200.
		assertEquals(200, pager.getScrollX());

		// New data: the first page is selected and shown.
		pages.notifyDataSetChanged();
		ShadowLooper.idleMainLooper();
		assertEquals(pager.getSelectedItemPosition() * 100, pager.getScrollX());

		// A drag to the left that starts on a (clickable) page goes on to the next page.
		drag(pager, 90, 50);
		assertEquals(1, pager.getSelectedItemPosition());
	}
}
