/*
 * Robolectric tests of the body and colour selection screen at a 960x540 landscape size, with
 * native graphics so the meter's frames really draw. Device prepares content and media before each
 * test. open builds the screen with an optional body_type extra, shown reads which resource an
 * ImageView holds, idle advances the main looper's clock so posted timers run, and meter finds the
 * animation meter. The tests read MainActivity's static type_id, model_id, updateflag and
 * myHandler directly, so their values are shared across every instance the tests open.
 */
package jp.melneren.playvoxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void device() throws Exception {
		Device.content();
		Device.installMedia();
	}

	/**
	 * With a null bodyType the extra is left out, and the screen starts without a body_type.
	 */
	private MainActivity open(String bodyType) {
		Intent intent = new Intent(app, MainActivity.class);
		if (bodyType != null) {
			intent.putExtra("body_type", bodyType);
		}
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static int shown(MainActivity main, int imageView) {
		// Compares images by drawable resource id rather than by pixels.
		return shadowOf(((ImageView) main.findViewById(imageView)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Advances the main looper's clock by msec and runs every message due in that span, so timed
	 * ticks and animations happen without real waiting.
	 */
	private static void idle(long msec) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(msec));
	}

	private WidgetAnimationMeter meter(MainActivity main) {
		return (WidgetAnimationMeter) main.findViewById(R.id.anime_meter);
	}

	@Test
	public void colourPickReachesTheMeterAndTheNextScreenAndComesBack() {
		MainActivity main = open(null);
		int[] ids = {R.id.rl_body_menu1, R.id.rl_body_menu2, R.id.rl_body_menu3, R.id.rl_body_menu4,
				R.id.rl_body_menu5, R.id.rl_body_menu6, R.id.rl_body_menu7};
		int[] images = {R.id.iv_body_menu1, R.id.iv_body_menu2, R.id.iv_body_menu3, R.id.iv_body_menu4,
				R.id.iv_body_menu5, R.id.iv_body_menu6, R.id.iv_body_menu7};
		// The colour tick leaves an open menu's slots as they show: the last slot gives its colour.
		main.findViewById(R.id.rl_color_type).performClick();
		// 10.1 seconds of ticks pass before the last slot's image is read and picked.
		idle(10100);
		int last = shown(main, images[6]);
		main.findViewById(ids[6]).performClick();
		assertEquals(last, shown(main, R.id.iv_color_type));

		main.findViewById(R.id.rl_color_type).performClick();
		idle(600);
		// Slot order isn't fixed, so the violet slot is found by its drawable.
		int violet = -1;
		for (int i = 0; i < ids.length; i++) {
			assertEquals(View.VISIBLE, main.findViewById(ids[i]).getVisibility());
			if (shown(main, images[i]) == R.drawable.front_colorpallet_violet) {
				violet = i;
			}
		}
		main.findViewById(ids[violet]).performClick();
		assertEquals(R.drawable.front_colorpallet_violet, shown(main, R.id.iv_color_type));
		// The pick closes the menu, which hides its slots.
		assertEquals(View.GONE, main.findViewById(ids[0]).getVisibility());
		// The meter frame is the colour index plus 7 per body type, so violet is frame 6 on type 0
		// and 13 on type 1.
		assertEquals(6 + 7 * MainActivity.type_id, meter(main).getNowCount());

		// No random colour after a pick.
		idle(4100);
		assertEquals(6, MainActivity.model_id);

		// Leaving with a picker open.
		main.findViewById(R.id.rl_color_type).performClick();
		// right_btn moves on to PanelActivity while the picker is open, carrying body and colour
		// in body_type.
		main.findViewById(R.id.right_btn).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(PanelActivity.class.getName(), next.getComponent().getClassName());
		String bodyType = next.getStringExtra("body_type");
		// type_id 0 gives the aearo prefix, any other value gives hv, joined to the colour name.
		assertEquals(MainActivity.type_id == 0 ? "aearo_violet" : "hv_violet", bodyType);
		assertTrue(main.isFinishing());

		// Back from a side view with the same pick.
		MainActivity again = open(bodyType);
		assertEquals(6, MainActivity.model_id);
		assertEquals(R.drawable.front_colorpallet_violet, shown(again, R.id.iv_color_type));
		// Opening the body menu shows its first slot again, after the violet pick had hidden it.
		again.findViewById(R.id.rl_body_type).performClick();
		assertEquals(View.VISIBLE, again.findViewById(ids[0]).getVisibility());
	}

	@Test
	public void menuBarOnlyClosesForTheFrontAndOpensTheOthers() {
		MainActivity main = open("hv_mint");
		main.findViewById(R.id.button_menu_on).performClick();
		// 400 ms lets the menu bar's opening run before its buttons are checked.
		idle(400);
		View bar = main.findViewById(R.id.button_menu_front_off);
		assertTrue(bar.isShown());
		bar.performClick();
		idle(400);
		assertFalse(bar.isShown());
		// The front item only closes the bar, so no activity is started.
		assertNull(shadowOf(app).getNextStartedActivity());

		main.findViewById(R.id.button_menu_on).performClick();
		idle(400);
		// The left item opens SlideDoorActivity, passes the same body_type and finishes this
		// screen.
		main.findViewById(R.id.button_menu_left_off).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(SlideDoorActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("hv_mint", next.getStringExtra("body_type"));
		assertTrue(main.isFinishing());

		MainActivity other = open("aearo_bordeaux");
		other.findViewById(R.id.button_menu_on).performClick();
		idle(400);
		other.findViewById(R.id.button_menu_top_off).performClick();
		assertEquals("aearo_bordeaux", shadowOf(app).getNextStartedActivity().getStringExtra("body_type"));
	}

	@Test
	public void meterCycleEndFlipsTheBodyAndReachesThePickers() {
		MainActivity main = open("aearo_black");
		main.findViewById(R.id.rl_body_type).performClick();
		idle(600);
		int first = shown(main, R.id.iv_body_menu1);
		WidgetAnimationMeter meter = meter(main);
		// Drawing by hand onto a 960x540 bitmap steps the meter without its render loop.
		Canvas canvas = new Canvas(Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888));
		int draws = 0;
		// Each draw advances the meter. The loop stops once the end of the cycle flips type_id
		// from 0, and it is capped at 1000 draws.
		while (MainActivity.type_id == 0 && draws < 1000) {
			meter.draw(canvas);
			draws++;
		}
		// 513 / 3 + 1 = 172 draws, which fits three frames a draw over the 513-frame ring plus the
		// draw that ends the cycle.
		assertEquals(513 / 3 + 1, draws);
		assertEquals(1, MainActivity.updateflag);
		// updateflag stays 1 until the looper runs the posted update. That update shows the hybrid
		// front, moves the meter to model_id + 7 and clears the flag.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.front_hybrid, shown(main, R.id.iv_body_type));
		assertEquals(MainActivity.model_id + 7, meter.getNowCount());
		assertEquals(0, MainActivity.updateflag);
		// The body menu stayed open through the flip: its first slot gives the body it shows.
		main.findViewById(R.id.rl_body_menu1).performClick();
		assertEquals(first, shown(main, R.id.iv_body_type));
	}

	@Test
	public void backEndsTheColourLoop() {
		// A controller is kept so the activity can go through pause, stop and destroy after back.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		controller.get().onBackPressed();
		controller.pause().stop().destroy();
		idle(2100);
		// 2.1 s of idling covers any colour tick still due. Handler's hidden
		// hasMessagesOrCallbacks is reached by reflection to show nothing remains queued.
		assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(MainActivity.myHandler, "hasMessagesOrCallbacks"));
	}

	@Test
	public void meterWithOnlyAFrameListPlaysItOnceAt15FramesASecond() throws Exception {
		WidgetAnimationMeter once = new WidgetAnimationMeter(app, MainActivity.RF_ANIM_LIST, false);
		// Setting the exec flag starts playback, so each draw advances frames.
		once.setExecFlag(true);
		Bitmap screen = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		once.draw(canvas);
		// A non-transparent centre pixel shows the first draw painted a frame.
		assertNotEquals(0, screen.getPixel(480, 270));
		int draws = 1;
		// Draws until the meter clears its exec flag at the list's end: 120 rf frames at three per
		// draw take 40 draws, counting the first.
		for (; once.getExecFlag() && draws < 1000; draws++) {
			once.draw(canvas);
		}
		// Three of the 120 frames a draw.
		assertEquals(40, draws);
		// With no frame list, nothing to draw.
		new WidgetAnimationMeter(app, false).draw(canvas);

		// The T16A meter's own render loop runs for one real second through PanelActivityTest's
		// proxy surface. 5 to 19 frames is a loose window around 15 a second.
		int frames = PanelActivityTest.framesInASecond(new WidgetAnimationMeter(app, MainActivity.T16A_ANIM_LIST, false));
		assertTrue(frames + " frames", frames >= 5 && frames < 20);
	}
}
