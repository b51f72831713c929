/*
 * Drives ShoppingListAct through its real entry point: launch builds the cover screen, clicks the
 * shopping list entry in its sliding menu, builds the activity from the intent that click started
 * and gives it window focus. Helpers read the pager's current page, run SQL on the activity's own
 * database through mSql, lay out list rows so they can be clicked, and pick entries from context
 * menus and the add-items dialog. A shadow of Activity routes showDialog with a Bundle and
 * startManagingCursor to Android's own code. The tests cover list paging, renaming, sharing and
 * deletion, item editing, the add-items history, and a restart after sharing.
 */
package com.norlelor.asset.retailapp.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norlelor.asset.retailapp.AppHost;
import com.norlelor.asset.retailapp.CoverMainAct;
import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.catalog.ProductAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Shopping lists and their items, opened from the cover screen's sliding menu with window focus
 * given as the host gives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShoppingListActTest.ShadowManagedDialogsAndCursors.class)
public class ShoppingListActTest {

	/**
	 * The host's Activity.showDialog and startManagingCursor: Robolectric's own showDialog calls
	 * onCreateDialog(int) and onPrepareDialog(int, Dialog), while Android calls the forms with the
	 * args Bundle that ShoppingListAct overrides, and its own startManagingCursor keeps the cursor
	 * out of Android's restart; these run Android's own.
	 */
	@Implements(Activity.class)
	public static class ShadowManagedDialogsAndCursors extends ShadowActivity {
		/**
		 * The activity this shadow belongs to, injected by Robolectric; reflector calls on it
		 * reach the framework's methods.
		 */
		@RealObject
		private Activity mRealActivity;

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			// The @Direct method skips this shadow and runs Activity's own showDialog, which
			// creates and prepares the dialog with the args Bundle.
			return reflector(ActivityDialogs.class, mRealActivity).showDialog(id, args);
		}

		@Implementation
		@Override
		protected void startManagingCursor(Cursor cursor) {
			// Runs Activity's own startManagingCursor, so the cursor is kept across the restart
			// that theListSurvivesARestartAfterSharing checks.
			reflector(ActivityDialogs.class, mRealActivity).startManagingCursor(cursor);
		}
	}

	@ForType(Activity.class)
	interface ActivityDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void startManagingCursor(Cursor cursor);
	}

	/** Taps "Shopping list" in the cover screen's menu and starts the activity it asked for. */
	private static ActivityController<ShoppingListAct> launch() throws Exception {
		// setup takes the cover screen through resume, so its sliding menu exists before the item
		// is looked up.
		CoverMainAct cover = Robolectric.buildActivity(CoverMainAct.class).setup().get();
		AppHost.menuItem(cover.findViewById(R.id.sliding_menu), R.id.menu_shopping_list).performClick();
		// The activity is built from the intent the cover screen started, so it gets the same
		// extras as when opened from the menu.
		return focus(Robolectric.buildActivity(ShoppingListAct.class, shadowOf(cover).getNextStartedActivity()));
	}

	private static ActivityController<ShoppingListAct> focus(ActivityController<ShoppingListAct> controller) {
		// Window focus is given only after the activity is resumed, in the order the host uses.
		return controller.setup().windowFocusChanged(true);
	}

	private static View page(ShoppingListAct act) {
		// Asks the pager adapter for the current item's view, so the helpers look at the visible
		// list's page.
		return act.mPagerAdapter.getView(act.mPager.getCurrentItem());
	}

	private static String title(ShoppingListAct act) {
		return ((TextView) page(act).findViewById(R.id.list_title)).getText().toString();
	}

	private static String rows(ShoppingListAct act, String sql) {
		// Runs SQL on the activity's database and joins the first column of each row with commas,
		// e.g. "List 1,Party"; no rows give an empty string.
		Cursor c = act.mSql.rawQuery(sql, null);
		StringBuilder out = new StringBuilder();
		while (c.moveToNext()) {
			out.append(out.length() > 0 ? "," : "").append(c.getString(0));
		}
		c.close();
		return out.toString();
	}

	private static boolean deleteEnabled(ShoppingListAct act) {
		// A new menu goes through both callbacks, so the enabled state reflects the activity's
		// lists at this moment.
		Menu menu = new RoboMenu(act);
		act.onCreateOptionsMenu(menu);
		act.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.menu_shopping_list_delete).isEnabled();
	}

	/** Rows of the page's item list as the list view shows them. */
	private static View row(ShoppingListAct act, int position) {
		ListView list = act.mListView;
		// A ListView has no child views until laid out; measuring and laying it out at 480 by 800
		// creates the rows getChildAt returns.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position);
	}

	/** Long-presses an item row and picks the given entry of the context menu that opens. */
	private static void contextMenu(ShoppingListAct act, int position, int itemId) {
		// The context menu opens as an AlertDialog whose list holds the menu items; the entry with
		// the matching id is clicked, and none if no id matches.
		act.mListView.showContextMenuForChild(row(act, position));
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
				menu.performItemClick(null, i, 0);
			}
		}
	}

	private static Dialog openAddItems(ShoppingListAct act) {
		// The latest dialog is returned as the one the page's list_new button just opened.
		page(act).findViewById(R.id.list_new).performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void listsArePagedCreatedRenamedSharedAndDeleted() throws Exception {
		ActivityController<ShoppingListAct> controller = launch();
		ShoppingListAct act = controller.get();
		// A first launch has one list, and delete stays disabled while only one list exists.
		assertEquals("List 1", title(act));
		assertFalse(deleteEnabled(act));

		// Adds a list and moves the pager to it, page 1 of 2.
		act.onAction1Clicked(null);
		assertEquals(2, act.mPagerAdapter.getCount());
		assertEquals(1, act.mPager.getCurrentItem());
		assertEquals("List 2", title(act));
		// Clicking the title switches to the edit field, and Enter commits the new name.
		page(act).findViewById(R.id.list_title).performClick();
		EditText edit = (EditText) page(act).findViewById(R.id.list_title_edit);
		edit.setText("Weekly");
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("Weekly", title(act));
		// The activity is destroyed, so the selection seen on the next launch comes from storage.
		controller.pause().stop().destroy();

		// The second visit returns to the last selected list.
		controller = launch();
		act = controller.get();
		assertEquals(1, act.mPager.getCurrentItem());
		assertEquals("2", act.mListId);
		// The menu entry opens the same title editor, and the IME Done action commits like Enter.
		shadowOf(act).clickMenuItem(R.id.menu_edit_list_name);
		edit = (EditText) page(act).findViewById(R.id.list_title_edit);
		edit.setText("Party");
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("List 1,Party", rows(act, "SELECT name FROM lists ORDER BY _id"));

		// Back on list 1, the first page: once focus returns, previous is hidden and next shown.
		act.findViewById(R.id.list_prev).performClick();
		assertEquals("1", act.mListId);
		controller.windowFocusChanged(false).windowFocusChanged(true);
		assertEquals(View.GONE, act.findViewById(R.id.list_prev).getVisibility());
		assertEquals(View.VISIBLE, act.findViewById(R.id.list_next).getVisibility());

		// Each new intent carrying a title adds that item to the current list.
		controller.newIntent(new Intent().putExtra("title", "Milk"));
		controller.newIntent(new Intent().putExtra("title", "Bread"));
		// Ticking row 1, Bread, leaves only Milk in the shared text, each item followed by a
		// newline.
		row(act, 1).findViewById(R.id.item_title).performClick();
		shadowOf(act).clickMenuItem(R.id.menu_shopping_list_share);
		Intent chooser = shadowOf(act).getNextStartedActivity();
		// The share intent travels inside the chooser as EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Milk\n", share.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(act).clickMenuItem(R.id.menu_shopping_list_clear_history);
		assertEquals("", rows(act, "SELECT title FROM history"));

		// Deleting the first list leaves "Party" on page 0, set up for adding items.
		assertTrue(deleteEnabled(act));
		shadowOf(act).clickMenuItem(R.id.menu_shopping_list_delete);
		assertEquals("Party", title(act));
		// The items of the deleted list went with it.
		assertEquals("", rows(act, "SELECT title FROM items"));
		assertFalse(deleteEnabled(act));
		assertTrue(openAddItems(act).isShowing());
	}

	@Test
	public void itemsAreAddedCheckedViewedEditedAndDeleted() throws Exception {
		ShoppingListAct act = launch().get();
		Dialog dialog = openAddItems(act);
		EditText newItem = (EditText) dialog.findViewById(R.id.new_item);
		ListView history = (ListView) dialog.findViewById(R.id.item_list);
		// Each click of add puts the typed text into the history.
		for (String item : new String[] { "Milk", "Bread", "Butter" }) {
			newItem.setText(item);
			dialog.findViewById(R.id.add_button).performClick();
		}
		// The history filters on the typed text as a substring: "ilk" matches Milk only, "tea"
		// nothing, and an empty text shows all three again.
		newItem.setText("ilk");
		assertEquals(1, history.getAdapter().getCount());
		newItem.setText("tea");
		assertEquals(0, history.getAdapter().getCount());
		newItem.setText("");
		// Added entries come ticked; untick "Bread" (first by name).
		history.measure(0, 0);
		history.layout(0, 0, 480, 800);
		// Row 0 is Bread, since the history sorts by name; clicking unticks it, so only Butter and
		// Milk are added.
		history.performItemClick(history.getChildAt(0), 0, 0);
		dialog.findViewById(R.id.add_to_list_button).performClick();
		// Lets the work posted by the add run before the dialog and tables are checked.
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertEquals("Butter,Milk", rows(act, "SELECT title FROM items ORDER BY _id"));
		// After adding, every history entry is stored unticked.
		assertEquals("0", rows(act, "SELECT DISTINCT checked FROM history"));

		// Ticking an item stores checked=1 and shows its title struck through in gray.
		row(act, 0).findViewById(R.id.item_title).performClick();
		TextView butter = (TextView) row(act, 0).findViewById(R.id.item_title);
		assertEquals("1", rows(act, "SELECT checked FROM items WHERE title='Butter'"));
		assertTrue((butter.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals(act.getResources().getColor(R.color.gray_text), butter.getCurrentTextColor());

		// Add to cart on a product screen brings the product into the selected list.
		ActivityController<ProductAct> product = Robolectric.buildActivity(ProductAct.class,
				new Intent().putExtra("id", "74db20140d18e0c7b9f4052a").putExtra("title", "Milk 1 l")).setup();
		// The product screen starts ShoppingListAct for a result; a new instance built from that
		// intent adds the product to the selected list.
		product.get().findViewById(R.id.add_to_cart_button).performClick();
		act.finish();
		act = focus(Robolectric.buildActivity(ShoppingListAct.class,
				shadowOf(product.get()).getNextStartedActivityForResult().intent)).get();
		assertEquals("Butter,Milk,Milk 1 l", rows(act, "SELECT title FROM items ORDER BY _id"));
		// The info button of an item that has a product id opens ProductAct for that id with the
		// cart disabled.
		row(act, 2).findViewById(R.id.item_info).performClick();
		Intent view = shadowOf(act).getNextStartedActivity();
		assertEquals(ProductAct.class.getName(), view.getComponent().getClassName());
		assertEquals("74db20140d18e0c7b9f4052a", view.getStringExtra("id"));
		assertTrue(view.getBooleanExtra("disable_cart", false));
		// The context menu's view entry opens the same product.
		contextMenu(act, 2, R.id.view_item);
		assertEquals("74db20140d18e0c7b9f4052a", shadowOf(act).getNextStartedActivity().getStringExtra("id"));

		// Row 1, Milk, is renamed to Oat milk, then row 0, Butter, is deleted, leaving two items
		// in id order.
		contextMenu(act, 1, R.id.edit_item);
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_item)).setText("Oat milk");
		dialog.findViewById(R.id.ok_button).performClick();
		contextMenu(act, 0, R.id.delete_item);
		assertEquals("Oat milk,Milk 1 l", rows(act, "SELECT title FROM items ORDER BY _id"));
		assertEquals(2, act.mItemsAdapter.getCount());
	}

	/** A row of the add-items dialog's history, laid out as the dialog shows it. */
	private static CheckedTextView historyRow(ListView history, int position) {
		history.measure(0, 0);
		history.layout(0, 0, 480, 800);
		return (CheckedTextView) history.getChildAt(position);
	}

	@Test
	public void addItemsDialogShowsAndStoresTheTicks() throws Exception {
		ShoppingListAct act = launch().get();
		Dialog dialog = openAddItems(act);
		EditText newItem = (EditText) dialog.findViewById(R.id.new_item);
		newItem.setText("Rye bread");
		dialog.findViewById(R.id.add_button).performClick();
		// Dismissed without adding, so Rye bread is only in the history.
		dialog.dismiss();
		ShadowLooper.idleMainLooper();

		dialog = openAddItems(act);
		newItem = (EditText) dialog.findViewById(R.id.new_item);
		ListView history = (ListView) dialog.findViewById(R.id.item_list);
		newItem.setText("Oranges");
		dialog.findViewById(R.id.add_button).performClick();
		// Oranges sorts before Rye bread; the new entry starts ticked and the older one unticked.
		assertTrue(historyRow(history, 0).isChecked());
		assertFalse(historyRow(history, 1).isChecked());

		// The old entry is ticked, the new one unticked, in the rows and in the table.
		history.performItemClick(historyRow(history, 1), 1, 0);
		assertTrue(historyRow(history, 1).isChecked());
		// The tick is written to the history table at once, not only when items are added.
		assertEquals("1", rows(act, "SELECT checked FROM history WHERE title='Rye bread'"));
		history.performItemClick(historyRow(history, 0), 0, 0);
		assertFalse(historyRow(history, 0).isChecked());
		dialog.findViewById(R.id.add_to_list_button).performClick();
		// Only the ticked Rye bread reaches the list.
		assertEquals("Rye bread", rows(act, "SELECT title FROM items ORDER BY _id"));
	}

	@Test
	public void theListSurvivesARestartAfterSharing() throws Exception {
		ActivityController<ShoppingListAct> controller = launch();
		ShoppingListAct act = controller.get();
		controller.newIntent(new Intent().putExtra("title", "Milk"));
		controller.newIntent(new Intent().putExtra("title", "Tea"));
		// Ticking Tea leaves Milk unticked, so sharing has text and starts a chooser.
		row(act, 1).findViewById(R.id.item_title).performClick();
		shadowOf(act).clickMenuItem(R.id.menu_shopping_list_share);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(act).getNextStartedActivity().getAction());

		// Back from the chooser: the activity is restarted with its managed cursors.
		controller.pause().stop().restart().start().resume();
		// The managed cursor is requeried on restart, so both rows and Tea's strike-through are
		// still shown.
		assertEquals(2, act.mListView.getAdapter().getCount());
		assertEquals("Milk", ((TextView) row(act, 0).findViewById(R.id.item_title)).getText().toString());
		TextView tea = (TextView) row(act, 1).findViewById(R.id.item_title);
		assertEquals("Tea", tea.getText().toString());
		assertTrue((tea.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
	}

	@Test
	public void historyMergesTitlesAndFiltersOnTheTypedText() throws Exception {
		ShoppingListAct act = launch().get();
		Dialog dialog = openAddItems(act);
		EditText newItem = (EditText) dialog.findViewById(R.id.new_item);
		ListView history = (ListView) dialog.findViewById(R.id.item_list);
		for (String item : new String[] { "milk", "Ben's cookies", "Milk", "milk" }) {
			newItem.setText(item);
			dialog.findViewById(R.id.add_button).performClick();
		}
		// The table keeps one row per add while the list shows three entries: the two exact "milk"
		// titles are merged, and "Milk" stays apart because case differs.
		assertEquals(4, Integer.parseInt(rows(act, "SELECT COUNT(*) FROM history")));
		assertEquals(3, history.getAdapter().getCount());
		// The apostrophe is matched as typed, so "n's" finds only Ben's cookies.
		newItem.setText("n's");
		assertEquals(1, history.getAdapter().getCount());
		// Adding takes every ticked entry, not only those the filter shows.
		dialog.findViewById(R.id.add_to_list_button).performClick();
		assertEquals("Ben's cookies,Milk,milk", rows(act, "SELECT title FROM items ORDER BY _id"));
	}

	@Test
	public void checkedItemsToggleAndStayOutOfTheSharedText() throws Exception {
		ActivityController<ShoppingListAct> controller = launch();
		ShoppingListAct act = controller.get();
		controller.newIntent(new Intent().putExtra("title", "Tea"));
		// With the only item ticked, share has no text and starts nothing.
		row(act, 0).findViewById(R.id.item_title).performClick();
		shadowOf(act).clickMenuItem(R.id.menu_shopping_list_share);
		assertEquals(null, shadowOf(act).getNextStartedActivity());
		// A second click unticks Tea, restoring checked=0, plain paint and the normal item colour.
		row(act, 0).findViewById(R.id.item_title).performClick();
		TextView tea = (TextView) row(act, 0).findViewById(R.id.item_title);
		assertEquals("0", rows(act, "SELECT checked FROM items"));
		assertEquals(0, tea.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
		assertEquals(act.getResources().getColor(R.color.shoppinglist_item_text), tea.getCurrentTextColor());
		shadowOf(act).clickMenuItem(R.id.menu_shopping_list_share);
		Intent share = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Tea\n", share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
