package jp.melneren.playvoxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.VideoView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanelActivityTest {

	/** The compositor draws the grow animation's surface: is its frame over the middle of the screen? */
	private static boolean growShown(WidgetAnimationBg grow) {
		Bitmap screen = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
		grow.draw(new Canvas(screen));
		return screen.getPixel(480, 270) != 0;
	}

	@Test
	public void eachButtonPlaysItsClipAtHalfMusicThenThePanelMovieAndTheGrowAnimationComeBack() throws Exception {
		String work = Device.content().getAbsolutePath();
		Device.installMedia();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PanelActivity.class).putExtra("body_type", "aearo_violet");
		ActivityController<PanelActivity> controller = Robolectric.buildActivity(PanelActivity.class, intent).setup();
		PanelActivity screen = controller.get();
		VideoView movie = screen.findViewById(R.id.sv_side_view_movie);
		WidgetAnimationBg grow = Device.views(screen.getWindow().getDecorView(), WidgetAnimationBg.class).get(0);
		MediaPlayer music = (MediaPlayer) SlideDoorActivityTest.field(PanelActivity.class, screen, "mMp3mp");
		String panel = work + "/panel_aearo_violet.mp4";
		assertEquals(panel, shadowOf(movie).getVideoURIString());
		assertTrue(Device.prepareVideo(movie));
		assertFalse(growShown(grow));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(growShown(grow));

		int[] buttons = {R.id.button_slide_door1, R.id.button_slide_door2, R.id.button_slide_door3};
		// Paused, the overlay takes the touch.
		screen.findViewById(R.id.button_pause).performClick();
		SlideDoorActivityTest.touch(screen, screen.findViewById(buttons[1]));
		assertEquals(panel, shadowOf(movie).getVideoURIString());
		SlideDoorActivityTest.touch(screen, screen.findViewById(R.id.button_pause_release));
		for (int i = 0; i < 3; i++) {
			SlideDoorActivityTest.touch(screen, screen.findViewById(buttons[i]));
			assertEquals(work + "/right_s" + (3 - i) + ".mp4", shadowOf(movie).getVideoURIString());
			assertFalse(growShown(grow));
			assertEquals(0.5f, shadowOf(music).getLeftVolume(), 0);
			assertTrue(Device.prepareVideo(movie));
			Device.completeVideo(movie);
			assertEquals(panel, shadowOf(movie).getVideoURIString());
			assertEquals(1f, shadowOf(music).getLeftVolume(), 0);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertTrue(growShown(grow));
		}
		assertEquals(1, screen.getSharedPreferences("VoxySharedPreferences", Activity.MODE_PRIVATE).getInt("PanelMode", 0));

		// Leaving and coming back: one grow animation still.
		controller.pause().resume();
		assertEquals(1, Device.views(screen.getWindow().getDecorView(), WidgetAnimationBg.class).size());
	}
}
