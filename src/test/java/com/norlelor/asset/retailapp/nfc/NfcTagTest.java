/*
 * Tests NfcLaunchAct by sending it an NDEF_DISCOVERED intent that carries a URI record and a Text
 * record. The touch helper starts NfcLaunchAct, takes the ProductAct intent it starts for a
 * result, and runs ProductAct against the backend. It checks that the code passed on is the digits
 * of the text, then hands ProductAct's result code back to NfcLaunchAct. A known EAN makes the
 * activity finish without an alert. An unknown one shows a product_not_found alert, and
 * NfcLaunchAct finishes once that alert is confirmed.
 */
package com.norlelor.asset.retailapp.nfc;

import static com.norlelor.asset.retailapp.CatalogHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.norlelor.asset.retailapp.AppHost;
import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.catalog.ProductAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Tests a tag's NDEF message delivered to NfcLaunchAct, as the system does on NDEF_DISCOVERED.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcTagTest {

	/** Delivers a tag with one Text record, runs the product screen it opens and returns it. */
	private static NfcLaunchAct touch(String text) throws Exception {
		// The URI record comes first and contains no digits, so the code checked below can only
		// come from the Text record.
		NdefMessage message = new NdefMessage(NdefRecord.createUri("http://store.example/"),
				NdefRecord.createTextRecord("en", text));
		Intent discovered = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain")
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { message });
		NfcLaunchAct nfc = Robolectric.buildActivity(NfcLaunchAct.class, discovered).setup().get();
		ShadowActivity shadow = shadowOf(nfc);
		Intent show = shadow.getNextStartedActivityForResult().intent;
		ProductAct product = Robolectric.buildActivity(ProductAct.class, show).setup().get();
		settle();
		// Removing every non-digit turns "EAN 4605550001116" into "4605550001116".
		assertEquals(text.replaceAll("\\D", ""), show.getStringExtra(ProductAct.CODE));
		// Whatever result code ProductAct set is delivered to NfcLaunchAct, which decides between
		// finishing and showing an alert.
		shadow.receiveResult(show, shadowOf(product).getResultCode(), null);
		return nfc;
	}

	@Test
	public void opensTheProductOfTheTagsEanOrAlerts() throws Exception {
		AppHost.startBackend();
		NfcLaunchAct nfc = touch("EAN 4605550001116");
		assertTrue(nfc.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		nfc = touch("4600000000000");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(nfc.getString(R.string.product_not_found), shadowOf(alert).getTitle().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The button's click handling is posted to the main looper, so the looper is idled before
		// the finishing state is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(nfc.isFinishing());
	}
}
