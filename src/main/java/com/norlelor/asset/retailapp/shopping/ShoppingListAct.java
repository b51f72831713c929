/*
 * Keeps several named shopping lists in a local SQLite database and shows each list as one page of
 * a ViewPager. The lists, items and history tables are read and written directly through the
 * writable handle opened in onCreate, and each write is followed by a fresh query whose cursor is
 * swapped into the pager adapter or into the current page's item adapter. initPage binds a page
 * position to the shared fields mListId, mListView and mItemsAdapter, so item operations act on
 * whichever page was bound last. A history table backs the add-items dialog, whose checked rows
 * are copied into the current list. The selected page and list id are saved to shared preferences
 * in onStop and read back in onCreate.
 */
package com.norlelor.asset.retailapp.shopping;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.barcode.BarcodeLaunchAct;
import com.norlelor.asset.retailapp.catalog.ProductAct;
import com.norlelor.asset.retailapp.ui.BaseActivity;
import com.norlelor.asset.retailapp.utils.ActivityManagerUtil;

/**
 * Receives item clicks, checks and deletes from the item adapter through OnItemListener; each
 * callback carries a row position that is resolved to a row of the current list's cursor.
 */
public class ShoppingListAct extends BaseActivity implements ShoppingListAdapter.OnItemListener {
	public static final String TAG = "ShoppingListAct";

	// intent extra data
	public static final String PRODUCT_ID = "id";
	public static final String PRODUCT_CODE = "code";
	/**
	 * onNewIntent decides whether to add an item by whether this extra is present, not by the id
	 * extra.
	 */
	public static final String PRODUCT_TITLE = "title";

	// result codes
	public static final int RESULT_INVALID_PARAMETER = RESULT_FIRST_USER;

	// number of pages to keep left and right of the current page  
	private static final int OFFSCREEN_PAGE_LIMIT = 6;

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_ADD_ITEMS_ID = 0;
	private static final int DIALOG_EDIT_ITEM = 1;

	/**
	 * Keys in the preferences file named by TAG, written in onStop and read in onCreate.
	 */
	private static final String SELECTED_LIST_POSITION = "selected_list_position";
	private static final String SELECTED_LIST_ID = "selected_list_id";

	/**
	 * Adapter of the page last bound by initPage; it is null until a page has been bound, which is
	 * why insertItem and onPrepareOptionsMenu check it.
	 */
	protected ShoppingListAdapter mItemsAdapter = null;
	protected ShoppingDatabase mDb = null;
	protected SQLiteDatabase mSql = null;
	/**
	 * Id of the list that item operations act on, held as text because it is built directly into
	 * where clauses.
	 */
	protected String mListId = null;
	/**
	 * Restored from preferences, reapplied when the window gains focus, and recorded again when
	 * focus is lost.
	 */
	protected int mSelectedListPosition;
	protected ViewPager mPager = null;
	protected ShoppingListPagerAdapter mPagerAdapter = null;
	protected ListView mListView = null;
	/**
	 * Set when an item arrives by intent, so the next page bind scrolls to the last row; initPage
	 * clears it after scrolling.
	 */
	protected boolean mGotoEndOfList = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shopping_list_pager);

		// Registered here and removed again in onDestroy.
		ActivityManagerUtil.addCurrentActivity(this);

		mActionBar.setTitle(R.string.shopping_list);
		mActionBar.setTitleImage(R.drawable.image_logo);
		mActionBar.setAction1(R.drawable.ic_menu_add);
		mActionBar.setActionMore(R.drawable.ic_menu_dropdown);
		mActionBar.setActionMoreEnabled(true);

		getWindow().setFormat(PixelFormat.RGBA_8888);

		// open database
		mDb = new ShoppingDatabase(this);
		// The writable handle is kept for the activity's whole lifetime and closed in onDestroy.
		mSql = mDb.getWritableDatabase();

		// restore the selected list and create a default list if there isn't any
		SharedPreferences settings = getSharedPreferences(TAG, MODE_PRIVATE);
		mSelectedListPosition = settings.getInt(SELECTED_LIST_POSITION, 0);
		mListId = settings.getString(SELECTED_LIST_ID, null);
		// With an empty lists table a default list is inserted and selected, so the pager has at
		// least one page; otherwise the stored id is kept as it was read.
		if (getListCount() == 0) {
			mListId  = insertList(getDefaultListName());
		}

		// set up the pager with one page per list
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT);
		// One page per row of the lists query, which has no ORDER BY, so pages follow the order in
		// which SQLite returns rows.
		mPagerAdapter = new ShoppingListPagerAdapter(getLists());
		mPager.setAdapter(mPagerAdapter);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				// Both arrows are hidden during the change and shown again by
				// onPageScrollStateChanged once scrolling is idle; initPage rebinds the shared
				// fields to the newly selected page.
				hideIndicators(position - 1);
				initPage(position);
				hideIndicators(position + 1);
			}
			@Override
			public void onPageScrollStateChanged(int state) {
				// Arrows are shown only in the idle state, so they never appear while a swipe is
				// dragging or settling.
				switch (state) {
				case ViewPager.SCROLL_STATE_IDLE:
					refreshIndicators(mPager.getCurrentItem());
					break;
				case ViewPager.SCROLL_STATE_DRAGGING:
					hideIndicators(mPager.getCurrentItem());
					break;
				case ViewPager.SCROLL_STATE_SETTLING:
					hideIndicators(mPager.getCurrentItem());
					break;
				default:
					break;
				}
			}
		});

		ImageView prev = (ImageView) findViewById(R.id.list_prev);
		prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideIndicators(mPager.getCurrentItem());
				// refreshIndicators hides this arrow on the first page, so the click is only
				// possible when a previous page exists.
				mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
			}
		});

		ImageView next = (ImageView) findViewById(R.id.list_next);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideIndicators(mPager.getCurrentItem());
				mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
			}
		});

		// The launching intent is handled like any later one, so a product passed at start is
		// added once the pager exists; the pager adapter must already be set because onNewIntent
		// may ask it for the first list id.
		onNewIntent(getIntent());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if (hasFocus) {
			// This runs every time the window regains focus, so the saved page is reapplied then;
			// position 0 is set up by hand because the pager is already on it and no page-selected
			// callback would run.
			if (mSelectedListPosition != 0) {
				// go back to the previously selected list
				mPager.setCurrentItem(mSelectedListPosition);
			}
			else {
				// set up the first page manually
				initPage(mPager.getCurrentItem());
				refreshIndicators(mPager.getCurrentItem());
			}
		}
		else {
			// Losing focus records the current page, so the next focus gain returns to it.
			mSelectedListPosition = mPager.getCurrentItem();
		}
	}

	/**
	 * Binds the page at position: mListId is always reset, but the views are wired only when the
	 * page's list view differs from mListView, so binding the page that is already bound again
	 * does nothing more. If the adapter has no view for the position yet, only mListId changes.
	 */
	protected void initPage(final int position) {
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = mPagerAdapter.getView(position);
		mListId = mPagerAdapter.getListId(position);

		if (view != null) {
			ListView listView = (ListView) view.findViewById(R.id.list);
			if (listView != mListView) {
				mListView = listView;

				View empty = view.findViewById(R.id.empty);
				empty.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						createNewItems();
					}
				});
				mListView.setEmptyView(empty);

				registerForContextMenu(mListView);
				// The page's list view already carries its ShoppingListAdapter; it becomes
				// mItemsAdapter and is given a fresh cursor for this list.
				mItemsAdapter = (ShoppingListAdapter) mListView.getAdapter();
				mItemsAdapter.setOnItemListener(this);
				refreshItems(mListId);

				// scroll to bottom of list
				if (mGotoEndOfList) {
					// Selecting by the row count brings the end of the list into view.
					mListView.setSelection(mItemsAdapter.getCount());
					mGotoEndOfList = false;
				}

				View newView = view.findViewById(R.id.list_new);
				newView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						createNewItems();
					}
				});

				// The title and its edit box swap visibility: tapping the title shows the edit
				// box, and Enter or the Done action commits the text and swaps back.
				final TextView title = (TextView) view.findViewById(R.id.list_title);
				title.setVisibility(View.VISIBLE);
				final EditText titleEdit = (EditText) view.findViewById(R.id.list_title_edit);
				titleEdit.setVisibility(View.GONE);

				titleEdit.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean handled = false;  
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							if (keyCode == KeyEvent.KEYCODE_ENTER) {
								// hide keyboard
								imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);

								// isShown keeps a repeated Enter from committing again once the
								// box is already hidden.
								if (titleEdit.isShown()) {
									titleEdit.setVisibility(View.GONE);
									title.setVisibility(View.VISIBLE);
									title.setText(titleEdit.getText());

									// updateListName writes the row and, on success, reloads the
									// pages and rebinds the current one.
									updateListName(mListId, titleEdit.getText().toString());
								}

								handled = true;
							}
						}
						return handled;
					}
				});
				titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

						if (actionId == EditorInfo.IME_ACTION_DONE) {
							// hide keyboard
							imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);

							if (titleEdit.isShown()) {
								titleEdit.setVisibility(View.GONE);
								title.setVisibility(View.VISIBLE);
								title.setText(titleEdit.getText());

								updateListName(mListId, titleEdit.getText().toString());
							}
						}
						// Returning false lets the default IME handling still run after the
						// commit.
						return false;
					}
				});

				title.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (title.isShown()) {
							title.setVisibility(View.GONE);
							titleEdit.setVisibility(View.VISIBLE);
							titleEdit.setText(title.getText());
							titleEdit.requestFocus();
							imm.showSoftInput(titleEdit, 0);
						}
					}
				});

			}
		}
	}

	/**
	 * Shows the previous arrow everywhere except the first page and the next arrow everywhere
	 * except the last. For example, with 3 lists, position 2 shows only the previous arrow, and
	 * with a single list both arrows are hidden.
	 */
	protected void refreshIndicators(int position) {
		ImageView prev = (ImageView) findViewById(R.id.list_prev);
		if (position == 0) {
			prev.setVisibility(View.GONE);
		}
		else {
			prev.setVisibility(View.VISIBLE);
		}

		ImageView next = (ImageView) findViewById(R.id.list_next);
		int size = mPagerAdapter.getCount();
		if (position == (size - 1)) {
			next.setVisibility(View.GONE);
		}
		else {
			next.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides both arrows while a page change is under way.
	 */
	protected void hideIndicators(int position) {
		ImageView prev = (ImageView) findViewById(R.id.list_prev);
		prev.setVisibility(View.GONE);

		ImageView next = (ImageView) findViewById(R.id.list_next);
		next.setVisibility(View.GONE);
	}

	/**
	 * Adds a product passed in the extras to the current list and records it in history. An intent
	 * without the title extra leaves the lists untouched and only sets RESULT_OK.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// check if we have an addable item
		String id = intent.getStringExtra(PRODUCT_ID);
		intent.getStringExtra(PRODUCT_CODE);
		String title = intent.getStringExtra(PRODUCT_TITLE);
		Log.d(TAG, "Add product " + id + " " + title);

		// add the item or set the result and finish
		if (intent.hasExtra(PRODUCT_TITLE)) {
			if (!TextUtils.isEmpty(title)) {
				// add to the current list, or the first one
				if (mListId == null) {
					// mListId is still null when no id was saved and lists already existed; the
					// first page's list is used then.
					mListId = mPagerAdapter.getListId(0);
				}
				insertItem(title, id, mListId);

				// also add it to history
				insertHistoryItem(title, null, true);

				// scroll to bottom of list
				mGotoEndOfList = true;
			}
			else {
				setResult(RESULT_INVALID_PARAMETER);
				finish();
			}
		}
		setResult(RESULT_OK);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the handle opened in onCreate before the helper itself is closed.
		mSql.close();
		mDb.close();

		ActivityManagerUtil.removeCurrentActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// store the selected list
		SharedPreferences settings = getSharedPreferences(TAG, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Both values are saved so that onCreate can restore the same page and list.
		editor.putInt(SELECTED_LIST_POSITION, mPager.getCurrentItem());
		editor.putString(SELECTED_LIST_ID, mListId);
		editor.commit();
	}

	// action bar
	@Override
	public void onAction1Clicked(View view) {
		createNewList();
	}

	protected void launchBarcodeScanner() {
		Intent intent = new Intent(this, BarcodeLaunchAct.class);
		startActivity(intent);
	}

	// context menu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Uses the long-pressed row view's tag as the row position in the current cursor, and
		// removes the view entry for rows without a product id, since onItemClicked does nothing
		// for those rows.
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.shopping_list_context_menu, menu);

		// hide the view item menu item of items without a product id
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		View view = info.targetView;
		TextView title = (TextView) view.findViewById(R.id.item_title);
		menu.setHeaderTitle(title.getText());

		int row = (Integer) view.getTag();
		Cursor cursor = (Cursor) mItemsAdapter.getItem(row);
		String productId = cursor.getString(cursor.getColumnIndex("product_id"));

		if (TextUtils.isEmpty(productId)) {
			menu.removeItem(R.id.view_item);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		View view = info.targetView;
		int row = (Integer) view.getTag();

		// Each action uses the row position from the view tag; view reuses onItemClicked and
		// delete reuses onItemDeleted.
		switch (item.getItemId()) {
		case R.id.edit_item:
			editItem(row);
			return true;
		case R.id.view_item:
			onItemClicked(row);
			return true;
		case R.id.delete_item:
			onItemDeleted(row);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	// options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.shopping_list_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Delete is disabled while only one list exists, so the last list cannot be removed from
		// the menu. Share is disabled for an empty current list. When an adapter is still null,
		// the matching item keeps its inflated state.
		MenuItem item = menu.findItem(R.id.menu_shopping_list_delete);
		if (mPagerAdapter != null) {
			if (mPagerAdapter.getCount() == 1) {
				item.setEnabled(false);
			}
			else {
				item.setEnabled(true);
			}
		}

		item = menu.findItem(R.id.menu_shopping_list_share);
		if (mItemsAdapter != null) {
			if (mItemsAdapter.isEmpty()) {
				item.setEnabled(false);
			}
			else {
				item.setEnabled(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_shopping_list_share:
			// share does not read its view argument, so null is passed.
			share(null);
			return true;
		case R.id.menu_shopping_list_delete:
			// Deletes the list shown on the current page, together with its items.
			deleteList(mListId);
			return true;
		case R.id.menu_shopping_list_clear_history:
			clearHistory();
			return true;
		case R.id.menu_edit_list_name:
			editListName();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// dialog
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Managed dialogs are created once per id and prepared again before every showing, so any
        // state that varies per showing is set in the prepare methods.
        switch (id) {
        case DIALOG_ADD_ITEMS_ID:
        	return createAddItemsDialog(this);
        case DIALOG_EDIT_ITEM:
        	return createEditItemDialog(this, args);
        }
        // Unknown ids produce no dialog.
        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
        case DIALOG_ADD_ITEMS_ID:
        	prepareAddItemsDialog(dialog);
        	break;
        case DIALOG_EDIT_ITEM:
        	prepareEditItemDialog(dialog, args);
        	break;
		default:
			super.onPrepareDialog(id, dialog);
        }
    }

    // views
	@Override
	public void onItemClicked(int position) {
		// launch product activity if the item has a product id
		Cursor cursor = (Cursor) mItemsAdapter.getItem(position);
		// Only rows with a product id open the product screen, and a flag extra tells that screen
		// to disable the cart.
		String productId = cursor.getString(cursor.getColumnIndex("product_id"));
		if (!TextUtils.isEmpty(productId)) {
			Intent intent = new Intent(this, ProductAct.class);
			intent.putExtra("id", productId);
			intent.putExtra("disable_cart", true);
			startActivity(intent);
		}
	}

    @Override
	public void onItemDeleted(int position) {
    	Cursor cursor = (Cursor) mItemsAdapter.getItem(position);
    	// The _id is read as text and used in deleteItem's where clause.
    	String id = cursor.getString(cursor.getColumnIndex("_id"));
		deleteItem(id);
	}

    @Override
	public void onItemChecked(int position, boolean checked) {
    	Cursor cursor = (Cursor) mItemsAdapter.getItem(position);
    	String id = cursor.getString(cursor.getColumnIndex("_id"));
		checkItem(id, checked);
	}

    /**
     * Collects every item title of the current list, checked or not, one per line in insertion
     * order, and opens an SMS composer with that body. For example, items Milk and Eggs give the
     * body Milk, newline, Eggs, newline. Nothing is launched for an empty list.
     */
    public void sendViaSms(View v) {
		String smsMsg = "";
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("items");
		String selection = "list_id='" + mListId + "'";
		String[] projection = { "_id", "title", "product_id", "checked" };
		Cursor c = qb.query(mSql, projection, selection, null, null, null, "_id ASC");
		if (c != null) {
			// On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
			// runs and the message stays empty.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String title = c.getString(c.getColumnIndex("title"));
				smsMsg += title + "\n";
				c.moveToNext();
			}
		}
		c.close();

		if (!TextUtils.isEmpty(smsMsg)) {
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setData(Uri.parse("sms:"));
	        intent.putExtra("sms_body", smsMsg);
	        startActivity(intent);
		}
    }

    /**
     * Builds a plain-text message from the current list's unchecked items only, one per line in
     * insertion order, and offers it through a share chooser. For example, Milk unchecked and Eggs
     * checked share just Milk. If every item is checked or the list is empty, nothing is launched.
     */
    public void share(View v) {

		String uncheckedItems = "";
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("items");
		String selection = "list_id='" + mListId + "'";
		String[] projection = { "_id", "title", "product_id", "checked" };
		Cursor c = qb.query(mSql, projection, selection, null, null, null, "_id ASC");
		if (c != null) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String title = c.getString(c.getColumnIndex("title"));
				int checked = c.getInt(c.getColumnIndex("checked"));
				
				// Any value other than 1 counts as unchecked, including the 0 stored by checkItem.
				if (checked != 1) {
					uncheckedItems += title + "\n";
				}
				
				c.moveToNext();
			}
		}
		c.close();

		if (!TextUtils.isEmpty(uncheckedItems)) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, uncheckedItems);
			startActivity(Intent.createChooser(shareIntent, getText(R.string.share_with)));
		}
    }
    
    // dialogs
    protected Dialog createAddItemsDialog(Context context) {

    	// Builds the add-items dialog once: a text box filters the history list as the user types,
    	// the add button stores a new history entry, and the add-to-list button copies every
    	// checked history row into the current list. The list view's adapter is installed later by
    	// prepareAddItemsDialog, which is why the text watcher checks for null.
    	final Dialog dialog = new Dialog(context, R.style.Retail_Theme_Dialog);
    	dialog.setContentView(R.layout.shopping_add_items);
        dialog.setTitle(R.string.add_items_to_list);

        EditText newItem = (EditText) dialog.findViewById(R.id.new_item);
        newItem.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Keeps the soft keyboard open while the text box has focus.
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
        });
        newItem.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				ListView listView = (ListView) dialog.findViewById(R.id.item_list);
				SimpleCursorAdapter adapter = (SimpleCursorAdapter) listView.getAdapter();
				if (adapter != null) {
					// Each change to the text runs a new history query with the text as a
					// substring filter.
					adapter.changeCursor(getHistoryItems(s.toString()));
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});          

        Button addButton = (Button) dialog.findViewById(R.id.add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ListView listView = (ListView) dialog.findViewById(R.id.item_list);
				SimpleCursorAdapter adapter = (SimpleCursorAdapter) listView.getAdapter();

				EditText newItem = (EditText) dialog.findViewById(R.id.new_item);
				String title = newItem.getText().toString();

				if (!TextUtils.isEmpty(title)) {
					// add to history and refresh list
					insertHistoryItem(title, null, true);
					// Emptying the box fires the text watcher, which reloads unfiltered history;
					// the explicit reload below then includes the new row.
					newItem.setText(null);
					adapter.changeCursor(getHistoryItems());

					// scroll to the added item
					int pos = findHistoryItem(title);
					listView.setSelection(pos);
				}
			}
		});
		
        Button addToListButton = (Button) dialog.findViewById(R.id.add_to_list_button);
        addToListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copies each checked history title once, since the query groups by title, with
				// its product id; insertItem refreshes the page after each insert, then the page
				// scrolls to its end.
				Cursor c = getCheckedHistoryItems();
				if (c != null) {
					c.moveToFirst();
					while (!c.isAfterLast()) {
						String title = c.getString(c.getColumnIndex("title"));
						String productId = c.getString(c.getColumnIndex("product_id"));
						insertItem(title, productId, mListId);
						c.moveToNext();
					}
					mListView.setSelection(mItemsAdapter.getCount());
					c.close();
				}
				// Dismissing triggers the listener below, which unchecks all history rows.
				dialog.dismiss();
			}
		});
        
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Every history row is unchecked whenever the dialog closes, so each showing
				// starts from the checks made since then.
				clearCheckedHistoryItems();
			}
		});

        return dialog;
    }

    /**
     * Runs before each showing: clears and focuses the box, and installs a new adapter over
     * unfiltered history. A row click flips that row's checked flag in the history table and
     * queries again with the current filter, so the check marks shown always come from the
     * database.
     */
    protected void prepareAddItemsDialog(final Dialog dialog) {
        EditText newItem = (EditText) dialog.findViewById(R.id.new_item);
        newItem.setText("");
        newItem.requestFocus();

        ListView listView = (ListView) dialog.findViewById(R.id.item_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListView list = (ListView) parent;
				boolean checked = ((CheckedTextView) view).isChecked();
				list.setItemChecked(position, !checked);

				// toggle the history item
				SimpleCursorAdapter adapter = (SimpleCursorAdapter) list.getAdapter();
				Cursor c = (Cursor) adapter.getItem(position);
				String itemId = c.getString(c.getColumnIndex("_id"));
				// The checked state is stored in the history table, which is where add-to-list
				// reads it.
				checkHistoryItem(itemId, !checked);

				// refresh the view
				EditText newItem = (EditText) dialog.findViewById(R.id.new_item);
				String filter = newItem.getText().toString();
				adapter.changeCursor(getHistoryItems(filter));
			}
		});
        
        // initialize listview
    	Cursor cursor = getHistoryItems();
    	String[] from = new String[] { "title" };
    	int[] to = new int[] { R.id.item_title };
    	SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.shopping_add_item,
    			cursor, from, to) {
			@Override
			public void bindView(View v, Context context, Cursor c) {
				super.bindView(v, context, c);

				CheckedTextView checkedTextView = (CheckedTextView) v.findViewById(R.id.item_title);
				int checked = c.getInt(c.getColumnIndex("checked"));
                if (checked == 1)
                    checkedTextView.setChecked(true);
                else
                    checkedTextView.setChecked(false);
			}
    	};
    	listView.setAdapter(adapter);
    }

    /**
     * Built once and reused: the OK handler reads the item id and the original title from tags
     * that prepareEditItemDialog sets before each showing.
     */
    protected Dialog createEditItemDialog(Context context, Bundle args) {

    	final Dialog dialog = new Dialog(context, R.style.Retail_Theme_Dialog);
    	dialog.setContentView(R.layout.shopping_edit_item);
        dialog.setTitle(R.string.menu_edit_item);

        EditText editItem = (EditText) dialog.findViewById(R.id.edit_item);
        editItem.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
        });

        Button okButton = (Button) dialog.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String itemId = (String) v.getTag();

				EditText editView = (EditText) dialog.findViewById(R.id.edit_item);
				String originalTitle = (String) editView.getTag();
				String title = editView.getText().toString();

				// Saves only a non-empty title that differs from the original, so unchanged text
				// just closes the dialog. The new title is also added to history, unchecked.
				if (!TextUtils.isEmpty(title) && !title.equals(originalTitle) ) {
					// update item in list
					insertHistoryItem(title, null);
					updateItem(itemId, title);
					refreshItems(mListId);
				}

				dialog.dismiss();
			}
		});

        return dialog;
    }

    /**
     * The item id goes on the OK button and the original title on the edit box, so the OK handler
     * can tell whether the text changed.
     */
    protected void prepareEditItemDialog(final Dialog dialog, Bundle args) {
    	String itemId = args.getString("_id");
    	String title = args.getString("title");

        EditText newItem = (EditText) dialog.findViewById(R.id.edit_item);
        newItem.setText(title);
        newItem.setTag(title);

        Button okButton = (Button) dialog.findViewById(R.id.ok_button);
        okButton.setTag(itemId);
    }

    // lists
	protected void createNewList() {
		// Names the new list from the current count, inserts it, reloads the pager and moves to
		// the last page, which holds the new list.
		String name = getDefaultListName();
		String listId = insertList(name);
		refreshLists();
		mPager.setCurrentItem(mPagerAdapter.getCount() - 1, true);
		refreshItems(listId);
		mListId = listId;
	}
	
	// items
	protected void createNewItems() {
		showDialog(DIALOG_ADD_ITEMS_ID);
	}

	/**
	 * Performs the same title-to-edit-box swap as tapping the title, but on the current page and
	 * by toggling the keyboard.
	 */
	protected void editListName() {
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View page = mPagerAdapter.getView(mPager.getCurrentItem());
		TextView title = (TextView) page.findViewById(R.id.list_title);
		EditText titleEdit = (EditText) page.findViewById(R.id.list_title_edit);

		if (title.isShown()) {
			title.setVisibility(View.GONE);
			titleEdit.setVisibility(View.VISIBLE);
			titleEdit.setText(title.getText());
			titleEdit.requestFocus();
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}
	}

	/**
	 * Resolves a row position to its id and title in the current cursor.
	 */
	public void editItem(int position) {
    	Cursor cursor = (Cursor) mItemsAdapter.getItem(position);
    	String id = cursor.getString(cursor.getColumnIndex("_id"));
    	String title = cursor.getString(cursor.getColumnIndex("title"));
    	editItem(id, title);
	}

	/**
	 * The values travel as dialog arguments and are read back by prepareEditItemDialog.
	 */
	public void editItem(String itemId, String itemTitle) {
    	Bundle args = new Bundle();
    	args.putString("_id", itemId);
    	args.putString("title", itemTitle);
		showDialog(DIALOG_EDIT_ITEM, args);
	}

	/**
	 * Queries all lists again and hands the cursor to the pager adapter; called after list
	 * inserts, renames and deletes so the page count follows the table.
	 */
	protected void refreshLists() {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("lists");
		String[] projection = { "_id", "name" };
		Cursor c = qb.query(mSql, projection, null, null, null, null, null);
		mPagerAdapter.changeCursor(c);
	}

	protected String insertList(String name) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		// SQLiteDatabase.insert returns -1 on failure, so a failed insert yields the id text -1.
		long id = mSql.insert("lists", null, cv);
		return String.valueOf(id);
	}

	protected void updateListName(String id, String name) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		String whereClause = "_id='" + id + "'";
		// Success means exactly one row changed; the pager is then reloaded and the same position
		// is rebound, so the new name appears.
		long result = mSql.update("lists", cv, whereClause, null);
		if (result != 1) {
			Log.d(TAG, "updateListName error");
		}
		else {
			int pos = mPager.getCurrentItem();
			refreshLists();
			initPage(pos);
			refreshIndicators(pos);
		}
	}

	/**
	 * Counts rows in the lists table; getDefaultListName and onCreate rely on this count.
	 */
	protected int getListCount() {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("lists");
		String[] projection = { "_id" };
		Cursor c = qb.query(mSql, projection, null, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	protected Cursor getLists() {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("lists");
		String[] projection = { "_id", "name" };
		return qb.query(mSql, projection, null, null, null, null, null);
	}

	/**
	 * Returns an id only when exactly one list has this name, and null for no match or for
	 * duplicate names. A null name becomes the text null through String.valueOf.
	 */
	protected String getListId(String name) {
		String listId = null;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("lists");
		String selection = "name=?";
		String[] selectionArgs = { String.valueOf(name) };
		String[] projection = { "_id" };
		Cursor c = qb.query(mSql, projection, selection, selectionArgs, null, null, null);
		if (c.getCount() == 1) {
			c.moveToFirst();
			listId = c.getString(c.getColumnIndex("_id"));
		}
		c.close();
		return listId;
	}

	/**
	 * Loads the items of listId in insertion order (ascending _id) into mItemsAdapter, so a page
	 * must already be bound. startManagingCursor ties the new cursor to the activity's lifecycle.
	 */
	protected void refreshItems(String listId) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("items");
		String selection = "list_id='" + listId + "'";
		String[] projection = { "_id", "title", "product_id", "checked" };
		Cursor c = qb.query(mSql, projection, selection, null, null, null, "_id ASC");

		// update the cursor adapter
		startManagingCursor(c);
		mItemsAdapter.changeCursor(c);
	}

	/**
	 * Returns null unless exactly one item has this id.
	 */
	protected String getItemTitle(String itemId) {
		String title = null;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("items");
		String selection = "_id=" + itemId;
		String[] projection = { "title" };
		Cursor c = qb.query(mSql, projection, selection, null, null, null, null);
		if (c.getCount() == 1) {
			c.moveToFirst();
			title = c.getString(c.getColumnIndex("title"));
		}
		c.close();
		return title;
	}

	protected void insertItem(String title, String listId) {
		insertItem(title, null, listId);
	}

	/**
	 * A product id is stored only when it is non-empty. The list is refreshed after a successful
	 * insert, and only once a page has been bound.
	 */
	protected void insertItem(String title, String productId, String listId) {
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		cv.put("list_id", listId);
		if (!TextUtils.isEmpty(productId)) {
			cv.put("product_id", productId);
		}
		long result = mSql.insert("items", null, cv);
		if (result == -1) {
			Log.d(TAG, "insertItem error");
		}
		else {
			if (mItemsAdapter != null)
				refreshItems(listId);
		}
	}

	/**
	 * Changes only the title; the checked flag and product id stay as they were.
	 */
	protected void updateItem(String itemId, String title) {
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		String whereClause = "_id=" + itemId;
		long result = mSql.update("items", cv, whereClause, null);
		if (result != 1) {
			Log.d(TAG, "updateItem error");
		}
	}

	/**
	 * The current list is refreshed only when exactly one row was removed.
	 */
	protected void deleteItem(String id) {
		String whereClause = "_id=" + id;
		int result = mSql.delete("items", whereClause, null);
		if (result != 1) {
			Log.d(TAG, "deleteItem error");
		}
		else {
			refreshItems(mListId);
		}
	}

	/**
	 * The list is refreshed only when at least one row was removed.
	 */
	protected void deleteItems(String listId) {
		String whereClause = "list_id='" + listId + "'";
		int result = mSql.delete("items", whereClause, null);
		if (result > 0) {
			refreshItems(listId);
		}
	}

	/**
	 * Stores the flag as 1 or 0, the form that share and the adapters compare against.
	 */
	protected void checkItem(String id, boolean checked) {
		ContentValues cv = new ContentValues();
		cv.put("checked", checked ? 1 : 0);
		String whereClause = "_id=" + id;
		int result = mSql.update("items", cv, whereClause, null);
		if (result != 1) {
			Log.d(TAG, "checkItem error");
		}
		else {
			refreshItems(mListId);
		}
	}

	/**
	 * Removes the list row, reloads the pager, deletes the list's items, and moves to the previous
	 * page, or stays at 0 when the first page was deleted. For example, deleting at position 2 of
	 * 4 shows position 1, while deleting at position 0 shows the former second list at position 0.
	 */
	protected void deleteList(String listId) {
		int pos = mPager.getCurrentItem();
		String whereClause = "_id=" + listId;
		mSql.delete("lists", whereClause, null);
		refreshLists();
		int newPos = 0;
		if (pos > 0) {
			newPos = pos - 1;
		}
		else {
			newPos = 0;
		}

		// The items are removed only after the pager has been reloaded without their list.
		whereClause = "list_id='" + listId + "'";
		mSql.delete("items", whereClause, null);

		mPager.setCurrentItem(newPos);
		initPage(newPos);
		refreshIndicators(newPos);
		// Reads the id from the reloaded adapter at the new position.
		mListId = mPagerAdapter.getListId(newPos);
	}

	/**
	 * Changes the state and text colour only when the button is enabled, so repeated calls do
	 * nothing.
	 */
	protected void disableButton(Button button) {
		if (button.isEnabled()) {
			button.setEnabled(false);
			button.setTextColor(Color.GRAY);
		}
	}

	/**
	 * Changes the state and text colour only when the button is disabled, so repeated calls do
	 * nothing.
	 */
	protected void enableButton(Button button) {
		if (!button.isEnabled()) {
			button.setEnabled(true);
			button.setTextColor(Color.WHITE);
		}
	}

	// history
	protected Cursor getHistoryItems() {
		return getHistoryItems(null);
	}

	/**
	 * Groups by title, so a title inserted several times is shown once, and sorts
	 * case-insensitively; the other columns come from one row of each group as SQLite picks it. A
	 * non-empty filter matches the title anywhere, so ilk matches Milk.
	 */
	protected Cursor getHistoryItems(String filter) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("history");
		String selection = null;
		String[] selectionArgs = null;

		if (!TextUtils.isEmpty(filter)) {
			// match anywhere in the title
			selection = "title LIKE ?";
			selectionArgs = new String[] { "%" + filter + "%" };
		}

		String[] projection = { "_id", "title", "checked", "product_id" };
		return qb.query(mSql, projection, selection, selectionArgs, "title", null, "LOWER(title) ASC");
	}

	/**
	 * Checked rows only, grouped so each title is copied into a list at most once.
	 */
	protected Cursor getCheckedHistoryItems() {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("history");
		String selection = "checked=1";
		String[] projection = { "_id", "title", "checked", "product_id" };
		return qb.query(mSql, projection, selection, null, "title", null, "LOWER(title) ASC");
	}

	/**
	 * Scans all of the unfiltered history and keeps the position of the last exact, case-sensitive
	 * title match; returns -1 when nothing matches.
	 */
	protected int findHistoryItem(String title) {
		int position = -1;
		Cursor cursor = getHistoryItems();
		if (cursor != null) {
			cursor.moveToFirst();
			do {
				String cursorTitle = cursor.getString(cursor.getColumnIndex("title"));
				if (title.equals(cursorTitle))
					position = cursor.getPosition();
			} while (cursor.moveToNext());

			cursor.close();
		}
		return position;
	}

	/**
	 * Like findHistoryItem, but matches on the row id.
	 */
	protected int findHistoryItemById(long id) {
		int position = -1;
		Cursor cursor = getHistoryItems();
		if (cursor != null) {
			cursor.moveToFirst();
			do {
				long cursorId = cursor.getLong(cursor.getColumnIndex("_id"));
				if (id == cursorId)
					position = cursor.getPosition();
			} while (cursor.moveToNext());

			cursor.close();
		}
		return position;
	}

	protected void insertHistoryItem(String title, String productId) {
		insertHistoryItem(title, productId, false);
	}

	/**
	 * Always adds a new row, so the same title can appear more than once; the grouped queries
	 * collapse those rows when reading.
	 */
	protected void insertHistoryItem(String title, String productId, boolean checked) {
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		if (!TextUtils.isEmpty(productId))
			cv.put("product_id", productId);
		cv.put("checked", checked ? 1 : 0);

		long result = mSql.insert("history", null, cv);
		if (result == -1) {
			Log.d(TAG, "insertHistoryItem error");
		}
	}

	/**
	 * Updates only the row with this id; other rows with the same title keep their flag.
	 */
	protected void checkHistoryItem(String id, boolean checked) {
		ContentValues cv = new ContentValues();
		cv.put("checked", checked ? 1 : 0);
		String whereClause = "_id=" + id;
		int result = mSql.update("history", cv, whereClause, null);
		if (result != 1) {
			Log.d(TAG, "checkHistoryItem error");
		}
	}

	/**
	 * Unchecks every history row at once.
	 */
	protected void clearCheckedHistoryItems() {
		ContentValues cv = new ContentValues();
		cv.put("checked", 0);
		mSql.update("history", cv, null, null);
	}

	/**
	 * Deletes all history rows; lists and their items are unaffected.
	 */
	protected void clearHistory() {
		mSql.delete("history", null, null);
	}

	// utils
	protected String getDefaultListName() {
		// The default name text followed by the list count plus one; with 2 lists it ends in 3.
		return getText(R.string.default_name) + " " + (getListCount() + 1);
	}
	
}
