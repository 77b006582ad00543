/*
 * Drives ActivityTop's tap game on a 1200x600 landscape screen, with the content unpacked by
 * Device.content and placeholder media from Device.installMedia. Most tests open the screen
 * through openUntilInput, which sets the shared fields top and video. They then advance
 * Robolectric's main-looper clock with idle and hand the video view's decoder events in through
 * Device.prepareVideo and completeVideo, because this class installs no VideoDecoder shadow.
 * Checks read the message image's resource, the overlays' visibility and offsets, and the movie
 * file set on top_video_bg. Taps are given in the movie's frame and scaled to screen pixels.
 */
package jp.melneren.playvoxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1200dp-h600dp-land")
public class ActivityTopTest {

	/** Step 0's places in the movie's frame, and its scale to the 1200x600 screen. */
	private static final int[][] PLACES = {{530, 255}, {430, 255}, {435, 135}, {525, 135}};
	/**
	 * The frame is VIDEO_W x VIDEO_H (960x540), so RATE_W is 1.25 and RATE_H about 1.111; place
	 * (530, 255) lands at screen point (662.5, 283.3).
	 */
	private static final float RATE_W = 1200f / Device.VIDEO_W, RATE_H = 600f / Device.VIDEO_H;

	private ActivityTop top;
	private VideoView video;

	/**
	 * Advances the device clock by msec and runs every main-looper message that falls due in that
	 * time.
	 */
	private static void idle(long msec) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(msec));
	}

	/**
	 * Compared against R.drawable ids, so a test can tell which message image is shown.
	 */
	private int message() {
		return shadowOf(top.image_message.getDrawable()).getCreatedFromResId();
	}

	/** Opens the view, plays step 0's movie, and waits through level 1, the numbers and start. */
	private void openUntilInput() throws Exception {
		// The media files must exist before installMedia, whose provider gives a player only for
		// files that exist.
		Device.content();
		Device.installMedia();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTop.class).putExtra("body_type", "hv_mint");
		top = Robolectric.buildActivity(ActivityTop.class, intent).setup().get();
		video = top.findViewById(R.id.top_video_bg);
		// With no decoder shadow here, the view's prepared listener is called by hand to start
		// step 0's movie.
		assertTrue(Device.prepareVideo(video));
		assertEquals(R.drawable.t3, message());
		idle(2100);
		assertEquals(View.VISIBLE, top.image_number[0].getVisibility());
		// The first number sits 30 px left of its place: 530 * 1.25 - 30 = 632.5.
		assertEquals(PLACES[0][0] * RATE_W - 30, top.image_number[0].getTranslationX(), 0.1);
		idle(4200);
		// After 6300 ms in all, the input message t9 shows and touches are taken.
		assertEquals(R.drawable.t9, message());
		assertTrue(top.touch_flag);
	}

	private void tap(int[] place) {
		Device.touch(top, place[0] * RATE_W, place[1] * RATE_H);
	}

	/** The last result movie ends: the finish shows retry. */
	private void finish() {
		// Forcing step 11 makes the completion that follows count as the last result movie's end.
		top.step = 11;
		Device.completeVideo(video);
		assertTrue(Device.prepareVideo(video));
		assertTrue(top.button_retry.isShown());
	}

	/** After the message fades, step 0's movie is set again. */
	private void assertReplayed() {
		// A different prepared listener after the fade shows that the movie was set again.
		Object prepared = shadowOf(video).getOnPreparedListener();
		idle(2100);
		assertNotSame(prepared, shadowOf(video).getOnPreparedListener());
		assertTrue(shadowOf(video).getVideoURIString().endsWith("/top7_1.mp4"));
		assertEquals(0, top.touch_now);
	}

	@Test
	public void tapsInOrderLightTheOvalsThenResultMovieThenNextStep() throws Exception {
		openUntilInput();
		for (int i = 0; i < PLACES.length; i++) {
			tap(PLACES[i]);
			assertEquals(View.VISIBLE, top.image_oval[i].getVisibility());
			// Each oval sits 60 px above its place: 255 * 600 / 540 - 60 = 223.3.
			assertEquals(PLACES[i][1] * RATE_H - 60, top.image_oval[i].getTranslationY(), 0.1);
		}
		idle(1100);
		// 1100 ms after the fourth tap, the step's result movie is set; its completion moves on to
		// step 1's movie.
		assertTrue(shadowOf(video).getVideoURIString().endsWith("/top7_1r.mp4"));
		Device.completeVideo(video);
		assertTrue(shadowOf(video).getVideoURIString().endsWith("/top7_2.mp4"));

		// Retry starts step 0, and shows again at the next finish.
		finish();
		SlideDoorActivityTest.touch(top, top.button_retry);
		assertTrue(shadowOf(video).getVideoURIString().endsWith("/top7_1.mp4"));
		finish();
	}

	@Test
	public void wrongTapShowsMissAndReplaysTheStep() throws Exception {
		openUntilInput();
		// Paused, the overlay takes the touch: no miss.
		top.findViewById(R.id.top_button_pause).performClick();
		SlideDoorActivityTest.touch(top, 100, 450);
		assertEquals(R.drawable.t9, message());
		assertTrue(top.touch_flag);
		top.findViewById(R.id.top_button_restart).performClick();
		tap(PLACES[0]);
		// The second tap on place 0 is out of order, so it counts as a miss.
		tap(PLACES[0]);
		assertEquals(R.drawable.t10, message());
		assertReplayed();
	}

	/** The code's clock is the wall clock, so this waits the 5 s. */
	@Test
	public void timeRunningOutShowsTimeOverAndReplaysTheStep() throws Exception {
		openUntilInput();
		// Each pass advances the looper 50 ms and sleeps 50 ms of wall time; the 7 s bound ends
		// the loop if t11 never comes, and the assert below then fails.
		long end = System.currentTimeMillis() + 7000;
		while (message() != R.drawable.t11 && System.currentTimeMillis() < end) {
			idle(50);
			Thread.sleep(50);
		}
		assertEquals(R.drawable.t11, message());
		assertEquals(0, top.progress_time.getProgress());
		assertReplayed();
	}

	@Test
	public void leavingReleasesTheSoundEffects() throws Exception {
		Device.content();
		Device.installMedia();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTop.class).putExtra("body_type", "hv_mint");
		ActivityController<ActivityTop> controller = Robolectric.buildActivity(ActivityTop.class, intent).setup();
		top = controller.get();
		// After destroy, the error sound and every touch sound must be in the released END state.
		controller.pause().stop().destroy();
		assertEquals(State.END, shadowOf(top.se_error).getState());
		for (MediaPlayer se : top.se_touch) {
			assertEquals(State.END, shadowOf(se).getState());
		}
	}
}
