/*
 * Tests the barcode screen under Robolectric. startFromCatalog starts the backend and builds
 * BarcodeLaunchAct from the intent that the catalog's action 2 starts. No scanner runs, so scan
 * takes its place: it returns a scan result, builds the product screen the barcode screen then
 * requests, and passes that screen's result code back. One test registers a scanner activity for
 * the SCAN action so that scanning runs; the other leaves it out to reach the install prompt.
 */
package com.norlelor.asset.retailapp.barcode;

import static com.norlelor.asset.retailapp.CatalogHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import com.norlelor.asset.retailapp.AppHost;
import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.catalog.ProductAct;
import com.norlelor.asset.retailapp.catalog.ProductCatalogAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The barcode screen, as the catalog's action 2 opens it. The scanner app is the host's:
 * its result is handed in through Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScanTest {

	/**
	 * Action of the scan request, and of the intent filter registered for the scanner activity.
	 */
	private static final String SCAN = "com.google.zxing.client.android.SCAN";

	private static BarcodeLaunchAct startFromCatalog() throws Exception {
		AppHost.startBackend();
		ProductCatalogAct catalog = Robolectric.buildActivity(ProductCatalogAct.class).setup().get();
		settle();
		catalog.onAction2Clicked(null);
		return Robolectric.buildActivity(BarcodeLaunchAct.class, shadowOf(catalog).getNextStartedActivity())
				.setup().get();
	}

	/** Hands the scanner's EAN in, runs the product screen it opens and hands its result back. */
	private static ProductAct scan(BarcodeLaunchAct barcode, String ean) throws Exception {
		ShadowActivity shadow = shadowOf(barcode);
		Intent scan = shadow.getNextStartedActivityForResult().intent;
		assertEquals(SCAN, scan.getAction());
		// RESULT_OK with an EAN_13 result makes the barcode screen request the product screen for
		// that code.
		shadow.receiveResult(scan, BarcodeLaunchAct.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", ean).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
		Intent show = shadow.getNextStartedActivityForResult().intent;
		assertEquals(ean, show.getStringExtra(ProductAct.CODE));
		ProductAct product = Robolectric.buildActivity(ProductAct.class, show).setup().get();
		settle();
		// The product screen's own result code, found or not found, goes back to the barcode
		// screen, which chooses the next step.
		shadow.receiveResult(show, shadowOf(product).getResultCode(), null);
		return product;
	}

	@Test
	public void scansKnownAndUnknownEans() throws Exception {
		ComponentName scanner = new ComponentName("com.google.zxing.client.android",
				"com.google.zxing.client.android.CaptureActivity");
		IntentFilter filter = new IntentFilter(SCAN);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(scanner);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(scanner, filter);
		BarcodeLaunchAct barcode = startFromCatalog();

		ProductAct milk = scan(barcode, "4601234567893");
		assertEquals("Milk 3.2% 1 l\nEAN: 4601234567893",
				((TextView) milk.findViewById(R.id.product_title)).getText().toString());
		// Back from a found product the scanner starts again: an unknown EAN gives the alert.
		scan(barcode, "4600000000000");
		// The unknown EAN makes the product screen finish as not found, and the barcode screen
		// reports it in an alert.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(barcode.getString(R.string.product_not_found), shadowOf(alert).getTitle().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button requests a new scan; the negative one then finishes the screen.
		assertEquals(SCAN, shadowOf(barcode).getNextStartedActivityForResult().intent.getAction());
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(barcode.isFinishing());
	}

	@Test
	public void offersToInstallAMissingScanner() throws Exception {
		BarcodeLaunchAct barcode = startFromCatalog();
		// With no activity registered for SCAN, the screen opens the install alert instead of a
		// scan.
		AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(barcode.getString(R.string.install_barcode_scanner), shadowOf(install).getTitle().toString());
		assertFalse(barcode.isFinishing());
		install.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(barcode.isFinishing());
	}
}
