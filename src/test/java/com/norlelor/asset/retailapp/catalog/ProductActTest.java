/*
 * Opens ProductAct under Robolectric with intents that carry a product id or an EAN code, after
 * setUp has started the backend and a settled catalog used as their context. The product helper
 * builds the screen and settles it before the tests read its text fields, gallery, buttons and
 * result code. The tests cover the EAN path, the id path with the cart turned off, and an unknown
 * code that finishes the screen, also when it was paused and resumed before its sync ended. The
 * last test reads the inventory table the product screen opens. The DeviceAbsSpinner shadow
 * applies to every test in the class.
 */
package com.norlelor.asset.retailapp.catalog;

import static com.norlelor.asset.retailapp.CatalogHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norlelor.asset.retailapp.AppHost;
import com.norlelor.asset.retailapp.CatalogHost;
import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.shopping.ShoppingListAct;
import com.norlelor.asset.retailapp.ui.CircleGallery;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Tests product details by id or EAN, and the inventory screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CatalogHost.DeviceAbsSpinner.class)
public class ProductActTest {

	/**
	 * Context for the product intents; showsTheInventoryOfTheProduct also reads the started
	 * inventory intent through its application.
	 */
	private ProductCatalogAct mCatalog;

	@Before
	public void setUp() throws Exception {
		AppHost.startBackend();
		mCatalog = Robolectric.buildActivity(ProductCatalogAct.class).setup().get();
		settle();
	}

	private ProductAct product(Intent intent) throws Exception {
		ProductAct product = Robolectric.buildActivity(ProductAct.class, intent).setup().get();
		// settle lets the product load finish before the tests read the views.
		settle();
		return product;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsAProductByEanWithGalleryInventoryAndCart() throws Exception {
		ProductAct product = product(new Intent(mCatalog, ProductAct.class).putExtra(ProductAct.CODE, "4607654321015"));
		// RESULT_OK marks a product that was found.
		assertEquals(Activity.RESULT_OK, shadowOf(product).getResultCode());
		assertEquals("Kefir 1% 900 g\nEAN: 4607654321015", text(product, R.id.product_title));
		assertEquals("64.00RUB", text(product, R.id.price));
		assertEquals("4607654321015", text(product, R.id.code));
		assertEquals(View.VISIBLE, product.findViewById(R.id.code_title).getVisibility());
		assertEquals(3.0f, ((RatingBar) product.findViewById(R.id.rating_bar)).getRating(), 0);
		assertTrue(text(product, R.id.description).startsWith("Lugovoe\nLow-fat kefir."));

		// A tap on the selected image shows it.
		CircleGallery gallery = (CircleGallery) product.findViewById(R.id.images);
		View selected = gallery.getSelectedView();
		assertEquals("http://127.0.0.1:8090/images/product-milk.png", selected.getTag());
		gallery.performItemClick(selected, gallery.getSelectedItemPosition(), 0);
		Intent image = shadowOf(product).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, image.getAction());
		assertEquals("image/*", image.getType());
		assertEquals(selected.getTag(), image.getDataString());

		// Found by EAN, the product goes on by its id.
		product.findViewById(R.id.inventory_button).performClick();
		Intent inventory = shadowOf(product).getNextStartedActivity();
		assertEquals(ProductInventoryAct.class.getName(), inventory.getComponent().getClassName());
		// The EAN lookup yielded the product id, which both the inventory intent and the cart
		// intent carry.
		assertEquals("eefeb3eeab6c1be7a524df9c", inventory.getStringExtra("id"));
		assertTrue(product.findViewById(R.id.add_to_cart_button).isEnabled());
		product.findViewById(R.id.add_to_cart_button).performClick();
		Intent cart = shadowOf(product).getNextStartedActivity();
		assertEquals(ShoppingListAct.class.getName(), cart.getComponent().getClassName());
		assertEquals("eefeb3eeab6c1be7a524df9c", cart.getStringExtra("id"));
		assertEquals("Kefir 1% 900 g", cart.getStringExtra("title"));
	}

	@Test
	public void showsAProductByIdWithoutCartOrFinishesWhenNotFound() throws Exception {
		// As the shopping list opens it: by id, cart turned off.
		ProductAct product = product(new Intent(mCatalog, ProductAct.class).putExtra(ProductAct.ID,
				"13601b21f445b28461e455cc").putExtra(ProductAct.DISABLE_ADD_TO_CART, true));
		assertEquals("French baguette", text(product, R.id.product_title));
		assertEquals("39.00RUB", text(product, R.id.price));
		// Opened by id, the screen hides the code title.
		assertEquals(View.GONE, product.findViewById(R.id.code_title).getVisibility());
		assertFalse(product.findViewById(R.id.add_to_cart_button).isEnabled());
		// Of its two images, the gallery opens on the first.
		CircleGallery gallery = (CircleGallery) product.findViewById(R.id.images);
		assertEquals("http://127.0.0.1:8090/images/product-bread.png", gallery.getSelectedView().getTag());
		// A product without pictures leaves the gallery empty.
		gallery.setImages(new String[0]);
		gallery.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		gallery.layout(0, 0, 320, 100);
		assertEquals(0, gallery.getChildCount());

		ProductAct unknown = product(new Intent(mCatalog, ProductAct.class).putExtra(ProductAct.CODE, "4600000000000"));
		// An unknown EAN sets RESULT_NOT_FOUND and finishes the screen.
		assertEquals(ProductAct.RESULT_NOT_FOUND, shadowOf(unknown).getResultCode());
		assertTrue(unknown.isFinishing());
	}

	@Test
	public void closesAnUnknownProductWhenItsSyncEndsAfterAPause() throws Exception {
		ActivityController<ProductAct> unknown = Robolectric.buildActivity(ProductAct.class,
				new Intent(mCatalog, ProductAct.class).putExtra(ProductAct.CODE, "4600000000000")).setup();
		// Pausing and resuming before settle makes the sync end after the screen has resumed
		// again; it must still close and hide the loader.
		unknown.pause().resume();
		settle();
		assertTrue(unknown.get().isFinishing());
		assertEquals(View.GONE, unknown.get().findViewById(R.id.loader).getVisibility());
	}

	@Test
	public void showsTheInventoryOfTheProduct() throws Exception {
		product(new Intent(mCatalog, ProductAct.class).putExtra(ProductAct.ID, "51b6ec1e56735761bc2bfe99"))
				.findViewById(R.id.inventory_button).performClick();
		// The inventory intent is read from the catalog application's shadow.
		ProductInventoryAct inventory = Robolectric.buildActivity(ProductInventoryAct.class,
				shadowOf(mCatalog.getApplication()).getNextStartedActivity()).setup().get();
		assertEquals("Frying pan 24 cm", text(inventory, R.id.product_title));
		List<String> rows = new ArrayList<String>();
		TableLayout table = (TableLayout) inventory.findViewById(R.id.inventory_table);
		// Only TableRow children are read, each as its first two cells joined by a space.
		for (int i = 0; i < table.getChildCount(); i++) {
			if (table.getChildAt(i) instanceof TableRow) {
				ViewGroup row = (ViewGroup) table.getChildAt(i);
				rows.add(((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText());
			}
		}
		assertEquals(List.of("Helsinki: 10", "Tampere: > 10", "Turku: 9"), rows);
	}
}
