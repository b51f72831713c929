/*
 * Handles an NDEF-discovered launch: it reads the text of each record in each delivered NDEF
 * message, asks NfcParser for an EAN code in that text, and opens ProductAct with the first code
 * found. A RESULT_OK reply for that request finishes the activity, while any other reply shows a
 * not-found dialog whose only button finishes it. The activity registers itself with
 * ActivityManagerUtil in onCreate and unregisters in onDestroy.
 */
package com.norlelor.asset.retailapp.nfc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.catalog.ProductAct;
import com.norlelor.asset.retailapp.ui.BaseActivity;
import com.norlelor.asset.retailapp.utils.ActivityManagerUtil;

public class NfcLaunchAct extends BaseActivity {
	private static final String TAG = "NfcLaunchAct";

	protected static final int SHOW_PRODUCT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityManagerUtil.addCurrentActivity(this);

		Intent intent = getIntent();
		// Any other action, or messages that yield no usable code, leave onCreate without starting
		// anything, so the activity stays open.
		if (intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
			NdefMessage[] msgs = null;
			Parcelable[] rawMsgs = intent
					.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			if (rawMsgs != null) {
				msgs = new NdefMessage[rawMsgs.length];
				for (int i = 0; i < rawMsgs.length; i++) {
					msgs[i] = (NdefMessage) rawMsgs[i];

					/* Look for EAN codes in the text records of the message. */
					for (NdefRecord record : msgs[i].getRecords()) {
						// Records that NfcParser cannot read as text give null and are skipped, as
						// is text that holds no EAN code.
						String text = NfcParser.parseText(record);
						if (text != null) {
							String code = NfcParser.parseEanCode(text);
							if (code != null) {
								Log.d(TAG, code);
								Intent product = new Intent(this,
										ProductAct.class);
								product.putExtra("code", code);
								// Only the first record that yields a code opens a product screen.
								startActivityForResult(product, SHOW_PRODUCT);
								return;
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed ProductAct shows the dialog instead of finishing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case SHOW_PRODUCT:
				finish();
				break;

			default:
				showAlert();
				break;
			}
		} else {
			showAlert();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManagerUtil.removeCurrentActivity(this);

	}

	protected void showAlert() {
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		// Not cancelable, so the back key does not close it; the button is the way out, and it
		// finishes the activity.
		alert.setCancelable(false);
		alert.setTitle(getString(R.string.product_not_found));
		alert.setMessage(getString(R.string.try_other_products));
		alert.setButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		alert.show();
	}

}
