/*
 * Checks that ProfileAct keeps one page at a time in pro_contents and swaps it when a tab button
 * is clicked: bonus, then settings, then personal again. The personal page must be the same view
 * object as at the start, not a new inflation. The colours check the bonus tab while it is
 * selected and after the settings tab takes over.
 */
package com.norlelor.asset.retailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The profile screen's three tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileActTest {

	@Test
	public void tabsSwapPersonalBonusAndSettingsViews() throws Exception {
		ProfileAct activity = Robolectric.buildActivity(ProfileAct.class, AppHost.launcherIntent(ProfileAct.class)).setup().get();
		assertEquals("Profile", activity.getTitle().toString());
		LinearLayout contents = (LinearLayout) activity.findViewById(R.id.pro_contents);
		View personal = contents.getChildAt(0);
		// Each page's first child is a TextView whose text names the page.
		assertEquals("Personal", ((TextView) ((ViewGroup) personal).getChildAt(0)).getText().toString());

		Button bonusTab = (Button) activity.findViewById(R.id.pro_tabBtn2);
		bonusTab.performClick();
		assertEquals(1, contents.getChildCount());
		assertEquals("Bonus", ((TextView) ((ViewGroup) contents.getChildAt(0)).getChildAt(0)).getText().toString());
		assertEquals(activity.getResources().getColor(R.color.tab_selected), ((ColorDrawable) bonusTab.getBackground()).getColor());
		assertEquals(activity.getResources().getColor(R.color.black_text), bonusTab.getCurrentTextColor());

		activity.findViewById(R.id.pro_tabBtn3).performClick();
		assertEquals(1, contents.getChildCount());
		assertNotNull(contents.getChildAt(0).findViewById(R.id.enable_tns));
		// Once the third tab is selected, the bonus button's text goes back to the unselected
		// white.
		assertEquals(activity.getResources().getColor(R.color.white_text), bonusTab.getCurrentTextColor());

		// The personal page comes back as it was.
		activity.findViewById(R.id.pro_tabBtn1).performClick();
		// assertSame checks identity, so state held in the personal page's views survives the tab
		// switches.
		assertSame(personal, contents.getChildAt(0));
	}
}
