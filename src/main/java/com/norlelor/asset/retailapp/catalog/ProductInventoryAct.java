/*
 * Shows stock details for one product. The title passed in the intent is shown at once and is
 * replaced by the stored title from the catalog provider when a row with that id exists, along
 * with its channel and availability. Stock per channel is then listed in a table, where
 * addInventoryRow puts a thin divider after each row.
 */
package com.norlelor.asset.retailapp.catalog;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.providers.products.Catalog;
import com.norlelor.asset.retailapp.ui.BaseActivity;
import com.norlelor.asset.retailapp.utils.ActivityManagerUtil;

public class ProductInventoryAct extends BaseActivity {
	protected final static String ID = "id";
	protected final static String NAME = "name";
	protected final static int INVENTORY_MAX_NUMBER = 10;
	protected final static int RULER_SIZE = 2;
	protected final static int MARGINS_TOP_BOTTOM = 10;

	protected String mId = null;
	protected String mTitle = null;
	protected TableLayout mInventoryTable = null;
		
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.product_inventory);
		ActivityManagerUtil.addCurrentActivity(this);
		getWindow().setFormat(PixelFormat.RGBA_8888);
	
		mActionBar.setTitleImage(R.drawable.image_logo);		
		// Either extra may be absent; an empty id skips the provider query and leaves the intent
		// title in place.
		mId = this.getIntent().getStringExtra(ID);
		mTitle = this.getIntent().getStringExtra(NAME);
		
		TextView productTitle = (TextView) findViewById(R.id.product_title);
		productTitle.setText(mTitle);
		
		String pkg = getPackageName();
		String title = null;
		String channel = null, availability = null;
		if(!TextUtils.isEmpty(mId)) {
			String selection = "_id=?";
			String[] selectionArgs = {mId};
			String[] projection = {"_id", 
					"title", 
					"channel",
					"availability"
					};
				ContentResolver resolver = getContentResolver();
				Uri uri = Catalog.Products.getProductContentUri(pkg, mId, false);
				Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, null);
				// Fields are read only when exactly one row matches the id, so zero or several
				// rows leave them all null.
				if(cursor.getCount() == 1) {
					cursor.moveToFirst();
					title = cursor.getString(cursor.getColumnIndex("title"));
					channel = cursor.getString(cursor.getColumnIndex("channel"));
					availability = cursor.getString(cursor.getColumnIndex("availability"));
				}
				cursor.close();
		}	
		if(title != null) {
			productTitle.setText(title);
		}
		
		TextView productStatus = (TextView) findViewById(R.id.inventory_status);
		// The status is set only when both columns are non-null; channel X and availability Y show
		// as "X Y".
		if(channel != null && availability != null) {
			productStatus.setText(channel + " " + availability);
		}
		
		mInventoryTable = (TableLayout) findViewById(R.id.inventory_table);		
		
		addInventoryRow("Helsinki", 10);
		addInventoryRow("Tampere", 99);
		addInventoryRow("Turku", 9);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManagerUtil.removeCurrentActivity(this);		
	}
	
	/**
	 * Appends a channel/quantity row and a divider to mInventoryTable, so it may be called only
	 * after onCreate has assigned the table.
	 */
	protected void addInventoryRow(String channel, int number) {
		// Channel
		TableRow row = new TableRow(this);
		TextView channelView = new TextView(this);
		channelView.setTextColor(getResources().getColor(R.color.details_text));
		// setTextSize(float) uses scaled pixels, so 16 follows the user's font scale.
		channelView.setTextSize(16);
		channelView.setText(channel + ":");
		row.addView(channelView);

		// Quantity
		TextView quantityView = new TextView(this);
		quantityView.setTextColor(getResources().getColor(R.color.details_text));
		quantityView.setTextSize(16);
		
		// Counts above INVENTORY_MAX_NUMBER are capped in the text, so 10 shows "10" and 99 shows
		// "> 10".
		if(number <= INVENTORY_MAX_NUMBER) {
			quantityView.setText(String.valueOf(number));
		} else {
			quantityView.setText("> " + INVENTORY_MAX_NUMBER);
		}
		
		row.addView(quantityView);		
		mInventoryTable.addView(row);
		
		// horizontal ruler
		View horizontalRuler = new View(this);
		horizontalRuler.setBackgroundColor(getResources().getColor(R.color.divider));
		// These LayoutParams take pixels, so the divider is 2 px tall and full width, with 10 px
		// above and below whatever the screen density.
		TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, RULER_SIZE);
		params.setMargins(0, MARGINS_TOP_BOTTOM, 0, MARGINS_TOP_BOTTOM);
		mInventoryTable.addView(horizontalRuler, params);		
	}


}
