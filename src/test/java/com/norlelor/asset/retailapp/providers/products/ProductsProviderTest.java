/*
 * Tests the catalog provider together with ProductsService against a backend started in setUp. A
 * query on a URI built with its last argument true starts the service with the category, product
 * id, limit or offset taken from the query; runServices runs it and returns its SEARCH_DONE
 * broadcasts, and the same query on the URI built with false reads the stored rows. Further tests
 * cover paging through LIMIT offset,count, an id taken from a quoted literal, a 404 reported as a
 * failure, rejected batches, and price formatting under a Russian default locale.
 */
package com.norlelor.asset.retailapp.providers.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.norlelor.asset.retailapp.AppHost;
import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Tests that the products provider starts ProductsService on a sync query, the service stores
 * the backend's answer, and local queries read the stored rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductsProviderTest {

	/**
	 * Package name passed to every content URI builder in these tests.
	 */
	private static final String PKG = "ru.quanelin.prismaru";
	/**
	 * Product projection; row() reads columns 1 to 6 of it, leaving out _id.
	 */
	private static final String[] PRODUCT = { "_id", "title", "price", "sale_price", "currency", "rating", "ean" };

	private Application mApp;
	private ContentResolver mResolver;

	@Before
	public void setUp() throws Exception {
		AppHost.startBackend();
		mApp = RuntimeEnvironment.getApplication();
		mResolver = mApp.getContentResolver();
		// Set by every BaseActivity the app creates; the screens that query the provider are such.
		BaseActivity.BASE_URL = mApp.getString(R.string.cfg_base_url_pr);
	}

	/** Runs the started services and returns the SEARCH_DONE broadcasts they sent. */
	private List<Intent> runServices() throws Exception {
		// The shadow keeps every broadcast of the test, so the count taken before the run lets
		// only this run's broadcasts be filtered.
		int before = shadowOf(mApp).getBroadcastIntents().size();
		AppHost.runStartedServices();
		List<Intent> all = shadowOf(mApp).getBroadcastIntents();
		List<Intent> done = new ArrayList<Intent>();
		for (Intent intent : all.subList(before, all.size())) {
			if (Catalog.Service.SEARCH_DONE.equals(intent.getAction())) {
				done.add(intent);
			}
		}
		return done;
	}

	/**
	 * Collects one column of every row into a list and closes the cursor; an empty cursor gives an
	 * empty list.
	 */
	private List<String> column(Cursor cursor, String name) {
		List<String> values = new ArrayList<String>();
		while (cursor.moveToNext()) {
			values.add(cursor.getString(cursor.getColumnIndex(name)));
		}
		cursor.close();
		return values;
	}

	@Test
	public void syncsCategoriesAndProductsAndReadsThemLocally() throws Exception {
		// The catalog's queries: top level, the level below food, the products of dairy.
		String[] category = { "_id", "name", "nbr_of_children", "nbr_of_products" };
		// The string "null" stands for the top level, both as the category id in the URI and as
		// the parent_id argument.
		mResolver.query(Catalog.Categories.getContentUri(PKG, "null", true), category, "parent_id=?",
				new String[] { "null" }, null).close();
		// peek leaves the intent queued, so runServices still runs it.
		Intent sync = shadowOf(mApp).peekNextStartedService();
		assertEquals("null", sync.getStringExtra(Catalog.Service.CATEGORY_ID));
		assertTrue(runServices().get(0).getBooleanExtra(Catalog.Service.SEARCH_RESULT, false));
		// Syncs the level below food; only the local read further down checks the result.
		mResolver.query(Catalog.Categories.getContentUri(PKG, "food", true), category, "parent_id=?",
				new String[] { "food" }, null).close();
		runServices();

		Cursor top = mResolver.query(Catalog.Categories.getContentUri(PKG, "null", false), category,
				"parent_id=?", new String[] { "null" }, "name ASC");
		assertEquals(List.of("Food", "Household"), column(top, "name"));
		Cursor food = mResolver.query(Catalog.Categories.getContentUri(PKG, "food", false), category,
				"parent_id=?", new String[] { "food" }, "name ASC");
		assertEquals(List.of("Bakery", "Dairy"), column(food, "name"));

		String selection = "category_id NOT NULL AND category_id=?";
		String[] dairy = { "dairy" };
		// The sort string carries the page as LIMIT offset,count, and the provider passes its 30
		// on as PRODUCT_LIMIT.
		mResolver.query(Catalog.Products.getProductsContentUri(PKG, "dairy", true), PRODUCT, selection, dairy,
				"_id ASC LIMIT 0,30").close();
		sync = shadowOf(mApp).peekNextStartedService();
		assertEquals("dairy", sync.getStringExtra(Catalog.Service.CATEGORY_ID));
		assertEquals(30, sync.getIntExtra(Catalog.Service.PRODUCT_LIMIT, 0));
		assertTrue(runServices().get(0).getBooleanExtra(Catalog.Service.SEARCH_RESULT, false));

		// Prices with two decimals, rating halved (8 -> 4, 6 -> 3), sale price formatted too.
		Cursor products = mResolver.query(Catalog.Products.getProductsContentUri(PKG, "dairy", false), PRODUCT,
				selection, dairy, "_id ASC LIMIT 0,30");
		assertEquals(2, products.getCount());
		products.moveToFirst();
		assertEquals("Milk 3.2% 1 l|79.90|null|RUB|4|4601234567893", row(products));
		products.moveToNext();
		assertEquals("Kefir 1% 900 g|64.00|59.00|RUB|3|4607654321015", row(products));
		products.close();
	}

	/**
	 * Joins columns 1 to 6 of the current row with "|"; a null column shows as the text "null", as
	 * with the milk's sale price.
	 */
	private static String row(Cursor c) {
		return c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4) + "|"
				+ c.getString(5) + "|" + c.getString(6);
	}

	@Test
	public void pagesProductsWithLimitOffsetAndCount() throws Exception {
		String selection = "category_id NOT NULL AND category_id=?";
		String[] kitchen = { "kitchen" };
		Uri sync = Catalog.Products.getProductsContentUri(PKG, "kitchen", true);
		// LIMIT 1,1 is offset 1 and count 1, as the PRODUCT_OFFSET and PRODUCT_LIMIT extras show.
		mResolver.query(sync, PRODUCT, selection, kitchen, "_id ASC LIMIT 1,1").close();
		Intent intent = shadowOf(mApp).peekNextStartedService();
		assertEquals(1, intent.getIntExtra(Catalog.Service.PRODUCT_OFFSET, -1));
		assertEquals(1, intent.getIntExtra(Catalog.Service.PRODUCT_LIMIT, -1));
		runServices();
		// The backend's page 1,1 of the kitchen sorted by name is the red kettle; read back by
		// the same page of the local rows, sorted by _id (51b6... before aea5...).
		mResolver.query(sync, PRODUCT, selection, kitchen, "_id ASC LIMIT 0,1").close();
		runServices();
		Uri local = Catalog.Products.getProductsContentUri(PKG, "kitchen", false);
		// Read locally by _id, offset 0 gives the pan, offset 1 the kettle and offset 2 nothing,
		// since only two kitchen products were stored.
		assertEquals(List.of("Frying pan 24 cm"), column(mResolver.query(local, PRODUCT, selection, kitchen,
				"_id ASC LIMIT 0,1"), "title"));
		assertEquals(List.of("Red kettle 1.7 l"), column(mResolver.query(local, PRODUCT, selection, kitchen,
				"_id ASC LIMIT 1,1"), "title"));
		assertEquals(List.of(), column(mResolver.query(local, PRODUCT, selection, kitchen,
				"_id ASC LIMIT 2,1"), "title"));
	}

	@Test
	public void takesTheIdFromAQuotedLiteralAndReportsAFailedSync() throws Exception {
		String rye = "c71d542855e910c6269e405e";
		// The id appears only as a quoted literal in the selection, with no selection args; the
		// PRODUCT_ID extra shows the provider takes it from there.
		mResolver.query(Catalog.Products.getProductContentUri(PKG, rye, true), PRODUCT, "_id='" + rye + "'", null,
				null).close();
		assertEquals(rye, shadowOf(mApp).peekNextStartedService()
				.getStringExtra(Catalog.Service.PRODUCT_ID));
		assertTrue(runServices().get(0).getBooleanExtra(Catalog.Service.SEARCH_RESULT, false));
		Cursor stored = mResolver.query(Catalog.Products.getProductContentUri(PKG, rye, false), PRODUCT, "_id=?",
				new String[] { rye }, null);
		stored.moveToFirst();
		assertEquals("Rye bread 500 g|45.50|null|RUB|4|4605550001116", row(stored));
		stored.close();

		// Unknown EAN: the backend answers 404, the service reports a failure without an error text.
		mResolver.query(Catalog.Products.getProductContentUri(PKG, "4600000000000", true), PRODUCT, "ean=?",
				new String[] { "4600000000000" }, null).close();
		// A failed sync still sends SEARCH_DONE, with SEARCH_RESULT false and no SEARCH_ERROR.
		Intent done = runServices().get(0);
		assertFalse(done.getBooleanExtra(Catalog.Service.SEARCH_RESULT, true));
		assertNull(done.getStringExtra(Catalog.Service.SEARCH_ERROR));
	}

	@Test
	public void reportsAProductWithAnEmptyPriceAndAFailedBatchAsFailures() throws Exception {
		// Calls addProducts directly on a created service with a JSON array built inline, holding
		// one product whose salePrice is an empty string, and expects false.
		ProductsService service = Robolectric.buildService(ProductsService.class).create().get();
		JSONArray products = new JSONArray("[{\"_id\":{\"$oid\":\"p1\"},\"categories\":[],\"salePrice\":\"\"}]");
		assertFalse(service.addProducts(products, "dairy", Catalog.Products.getProductsContentUri(PKG, "dairy", true)));

		// A row the table can't take rolls the batch back: no row is written.
		ContentValues row = new ContentValues();
		row.put("_id", "p1");
		row.put("colour", "red");
		// bulkInsert reports 0 for the refused batch instead of throwing.
		assertEquals(0, mResolver.bulkInsert(Catalog.Categories.getContentUri(PKG, "null", false),
				new ContentValues[] { row }));
		// The category_ids table gets the same row with a category_id added, and refuses it as
		// well.
		row.put("category_id", "dairy");
		assertEquals(0, mResolver.bulkInsert(Catalog.Products.CategoryIds.getContentUri(PKG),
				new ContentValues[] { row }));
	}

	@Test
	public void storesPricesWithADecimalPointOnARussianDevice() throws Exception {
		Locale locale = Locale.getDefault();
		// The ru-RU locale writes decimals with a comma by default, so "45.50" reads back only if
		// prices are formatted with a decimal point regardless of the default locale.
		Locale.setDefault(new Locale("ru", "RU"));
		try {
			String[] rye = { "c71d542855e910c6269e405e" };
			mResolver.query(Catalog.Products.getProductContentUri(PKG, rye[0], true), PRODUCT, "_id=?", rye, null).close();
			runServices();
			assertEquals(List.of("45.50"), column(mResolver.query(Catalog.Products.getProductContentUri(PKG, rye[0],
					false), PRODUCT, "_id=?", rye, null), "price"));
		} finally {
			// Restored in finally so later tests run under the original locale even when the
			// assertion fails.
			Locale.setDefault(locale);
		}
	}
}
