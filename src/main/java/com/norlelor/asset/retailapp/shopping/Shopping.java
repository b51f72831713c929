/*
 * Column-name constants for the shopping lists and items tables, shared by the schema builder and
 * the cursor adapters that read these columns.
 */
package com.norlelor.asset.retailapp.shopping;

import android.provider.BaseColumns;

public class Shopping {

	/**
	 * List and it's fields
	 */
	public static final class Lists {
		public static final String ID = BaseColumns._ID;
		public static final String NAME = "name";
	}
	
	/**
	 * Item and it's fields
	 */
	public static final class Items {
		public static final String ID = BaseColumns._ID;
		/**
		 * Holds the owning list's _ID, which the items table stores as TEXT.
		 */
		public static final String LIST_ID = "list_id";
		public static final String TITLE = "title";
		public static final String PRODUCT_ID = "product_id";
		public static final String CHECKED = "checked";
	}
}
