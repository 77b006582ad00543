/*
 * Robolectric tests of the help screen's paging, exit and back behaviour. Each test builds a fresh
 * ActivityHelp through setup and drives it with clicks, touch events or a key event. It then
 * checks the pager position, the radio selection, the arrow visibility, the pager background and
 * the next started activity. assertPage checks the page state in one call, and frame sends one
 * touch to the pager and reports its background.
 */
package jp.melneren.playvoxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	/**
	 * Checks the pager index, the checked radio id and both arrow visibilities together, so each
	 * page step is verified in full.
	 */
	private static void assertPage(ActivityHelp help, int page, int radio, int prev, int next) {
		assertEquals(page, ((ViewPager) help.findViewById(R.id.help_view_pager)).getCurrentItem());
		assertEquals(radio, ((RadioGroup) help.findViewById(R.id.help_radio_group)).getCheckedRadioButtonId());
		assertEquals(prev, help.findViewById(R.id.help_button_prev).getVisibility());
		assertEquals(next, help.findViewById(R.id.help_button_next).getVisibility());
	}

	/**
	 * Sends one touch at (10,10) with the given action, then returns the resource id the pager's
	 * background drawable was created from, read through Robolectric's shadow.
	 */
	private static int frame(ActivityHelp help, int action) {
		View pager = help.findViewById(R.id.help_view_pager);
		pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
		return shadowOf(pager.getBackground()).getCreatedFromResId();
	}

	@Test
	public void nextAndPrevTurnPagesWithRadioAndButtonsAndTouchSwapsFrame() {
		ActivityHelp help = Robolectric.buildActivity(ActivityHelp.class).setup().get();
		assertPage(help, 0, R.id.help_radio_1, View.INVISIBLE, View.VISIBLE);
		// Seven clicks from page 0 is one more than the six steps to the last page; the assert
		// below shows the pager still ends on page 6 with the next arrow hidden.
		for (int i = 0; i < 7; i++) {
			help.findViewById(R.id.help_button_next).performClick();
		}
		assertPage(help, 6, R.id.help_radio_7, View.VISIBLE, View.INVISIBLE);
		help.findViewById(R.id.help_button_prev).performClick();
		assertPage(help, 5, R.id.help_radio_6, View.VISIBLE, View.VISIBLE);
		// Pressing on the page swaps the background to waku2, and lifting brings back waku1.
		assertEquals(R.drawable.waku2, frame(help, MotionEvent.ACTION_DOWN));
		assertEquals(R.drawable.waku1, frame(help, MotionEvent.ACTION_UP));
	}

	@Test
	public void exitOpensTitleAndBackFinishes() {
		ActivityHelp help = Robolectric.buildActivity(ActivityHelp.class).setup().get();
		help.findViewById(R.id.help_button_exit).performClick();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TitleActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(help.isFinishing());
		// A new activity is built because the first is already finishing, so this checks that back
		// alone finishes the screen.
		help = Robolectric.buildActivity(ActivityHelp.class).setup().get();
		help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(help.isFinishing());
	}
}
