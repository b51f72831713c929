/*
 * Tests ProductSearchAct in three settings: against the backend as the catalog starts it, with a
 * hand-built cursor fed straight to ProductSearchAdapter, and across a new search and a close that
 * both happen before any answer arrives. The search helper builds the activity from an intent
 * carrying the "query" extra and settles. It then has CatalogHost notify the products URIs, so
 * that the adapter's cursor reloads as it would on a device, and settles again. Each row is turned
 * into name, price and saving text, with "-" marking a hidden view.
 */
package com.norlelor.asset.retailapp.catalog;

import static com.norlelor.asset.retailapp.CatalogHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norlelor.asset.retailapp.AppHost;
import com.norlelor.asset.retailapp.CatalogHost;
import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.providers.products.Catalog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Tests the product search screen, as the catalog starts it, and its list rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductSearchTest {

	/**
	 * "-" stands only for a view that is not VISIBLE. A visible view with empty text gives "", as
	 * in the kettle's saving field below.
	 */
	private static String text(View row, int id) {
		TextView view = (TextView) row.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
	}

	private static ProductSearchAct search(ProductCatalogAct catalog, String query) throws Exception {
		ProductSearchAct search = Robolectric.buildActivity(ProductSearchAct.class,
				new Intent(catalog, ProductSearchAct.class).putExtra("query", query)).setup().get();
		settle();
		// Also the observers below a notified URI hear of it on a device (no rows found notifies
		// the products URI itself).
		CatalogHost.notifyBelow(Catalog.Service.getProductsUri(catalog.getPackageName()),
				Catalog.Products.getProductsContentUri(catalog.getPackageName(), null, true));
		settle();
		return search;
	}

	@Test
	public void findsProductsOrShowsTheEmptyView() throws Exception {
		AppHost.startBackend();
		ProductCatalogAct catalog = Robolectric.buildActivity(ProductCatalogAct.class).setup().get();
		settle();

		// "ke" matches two products, and each row becomes name|price|saving.
		ProductSearchAct search = search(catalog, "ke");
		ListView list = search.getListView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < search.mProductSearchAdapter.getCount(); i++) {
			View row = search.mProductSearchAdapter.getView(i, null, list);
			rows.add(text(row, R.id.product_name) + "|" + text(row, R.id.product_price) + "|"
					+ text(row, R.id.product_save));
		}
		// Kefir shows a saving of 7%. The kettle's saving field is visible but empty, so its row
		// ends with "|".
		assertEquals(List.of("Kefir 1% 900 g|64.00 RUB|" + search.getString(R.string.product_save) + "7%",
				"Red kettle 1.7 l|990.00 RUB|"), rows);
		assertEquals(View.GONE, search.findViewById(R.id.empty).getVisibility());
		// No footer is left once the results have arrived.
		assertEquals(0, list.getFooterViewsCount());

		// A tap opens the product.
		shadowOf(list).performItemClick(1);
		Intent product = shadowOf(search).getNextStartedActivity();
		assertEquals("aea5328c39176853aebe4e63", product.getStringExtra("id"));
		assertEquals("Red kettle 1.7 l", product.getStringExtra("title"));

		// A query with no matches leaves the adapter empty and shows the empty view instead.
		search = search(catalog, "zzz");
		assertEquals(0, search.mProductSearchAdapter.getCount());
		assertEquals(View.VISIBLE, search.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void groupsRowsUnderCategoryHeadersWithRatingAndSaving() throws Exception {
		// The activity is only created, not started or resumed. This test needs it only as a
		// context and for its list view.
		ProductSearchAct search = Robolectric.buildActivity(ProductSearchAct.class,
				new Intent().putExtra("query", "x")).create().get();
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "title", "price", "sale_price", "currency",
				"image_url", "category_name", "rating" });
		// In these rows A has a sale price and a rating, B has neither, and C belongs to a second
		// category.
		cursor.addRow(new Object[] { "1", "A", "199.00", "149.00", "RUB", null, "Bakery", "4" });
		cursor.addRow(new Object[] { "2", "B", "12.00", null, "RUB", null, "Bakery", null });
		cursor.addRow(new Object[] { "3", "C", "0.50", "0.25", "RUB", null, "Dairy", "2" });
		ProductSearchAdapter adapter = new ProductSearchAdapter(search, cursor, null);
		List<String> rows = new ArrayList<String>();
		// The category header is visible only on the first row of each category. B follows A in
		// Bakery, so its header is hidden ("-"), while C starts Dairy and shows its header.
		for (int i = 0; i < 3; i++) {
			View row = adapter.getView(i, null, search.getListView());
			rows.add(text(row, R.id.category_header) + "|" + text(row, R.id.product_save) + "|"
					+ ((android.widget.RatingBar) row.findViewById(R.id.rating_bar)).getRating());
		}
		String save = search.getString(R.string.product_save);
		// (199-149)*100/199 = 25.1 rounds down to 25.
		assertEquals(List.of("Bakery|" + save + "25%|4.0", "-||0.0", "Dairy|" + save + "50%|2.0"), rows);
	}

	@Test
	public void showsOneLoaderForANewSearchAndStopsWatchingOnceClosed() throws Exception {
		AppHost.startBackend();
		ActivityController<ProductSearchAct> search = Robolectric.buildActivity(ProductSearchAct.class,
				new Intent().putExtra("query", "ke")).setup();
		// A new search before the first one's answer.
		search.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ket"));
		assertEquals(1, search.get().getListView().getFooterViewsCount());
		// Closed before any answer came.
		search.pause().stop().destroy();
		// Names of nested and anonymous classes begin with the outer class name, so this loop
		// checks that no observer belonging to ProductSearchAct remains registered on the products
		// URI after destroy.
		for (ContentObserver observer : shadowOf(search.get().getContentResolver()).getContentObservers(
				Catalog.Products.getProductsContentUri(search.get().getPackageName(), null, true))) {
			assertFalse(observer.getClass().getName().startsWith(ProductSearchAct.class.getName()));
		}
	}
}
