package jp.melneren.playvoxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class SlideDoorActivityTest {

	/** A private field of the app's, static where owner is null. */
	static Object field(Class<?> type, Object owner, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** A finger's tap at a point of the window, once the screen is laid out: down, up, and the click that the up posts. */
	static void touch(Activity screen, float x, float y) {
		shadowOf(Looper.getMainLooper()).idle();
		Device.touch(screen, x, y);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger's tap at a view's centre. */
	static void touch(Activity screen, View view) {
		touch(screen, view, 0.5f);
	}

	/** A finger's tap on a view, across its middle, down by the fraction down of its height. */
	static void touch(Activity screen, View view, float down) {
		shadowOf(Looper.getMainLooper()).idle();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		touch(screen, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() * down);
	}

	@Test
	public void doorPlaysTheTouchedMovieOnceAtHalfMusicThenTheBodyMovieAndTheFlashComeBack() throws Exception {
		String work = Device.content().getAbsolutePath();
		Device.installMedia();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SlideDoorActivity.class).putExtra("body_type", "hv_mint");
		SlideDoorActivity screen = Robolectric.buildActivity(SlideDoorActivity.class, intent).setup().get();
		VideoView movie = screen.findViewById(R.id.sv_side_view_movie);
		View door = screen.findViewById(R.id.button_slide_door);
		View flash = screen.findViewById(R.id.image_slide_door);
		MediaPlayer music = (MediaPlayer) field(SlideDoorActivity.class, screen, "mBGMMp3mp");
		assertEquals(work + "/hv_mint.mp4", shadowOf(movie).getVideoURIString());
		assertTrue(Device.prepareVideo(movie));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, flash.getVisibility());

		// Paused, the overlay takes a touch on the door (above the release button, which sits over its centre).
		screen.findViewById(R.id.button_pause).performClick();
		touch(screen, door, 1 / 8f);
		assertEquals(work + "/hv_mint.mp4", shadowOf(movie).getVideoURIString());
		touch(screen, screen.findViewById(R.id.button_pause_release));
		touch(screen, door);
		assertEquals(work + "/left_touched.mp4", shadowOf(movie).getVideoURIString());
		assertEquals(View.GONE, flash.getVisibility());
		assertEquals(0.5f, shadowOf(music).getLeftVolume(), 0);
		assertEquals(State.STARTED, shadowOf((MediaPlayer) field(SlideDoorActivity.class, screen, "mDoorMp3mp")).getState());
		assertTrue(Device.prepareVideo(movie));
		Device.completeVideo(movie);
		assertEquals(work + "/hv_mint.mp4", shadowOf(movie).getVideoURIString());
		assertEquals(1f, shadowOf(music).getLeftVolume(), 0);
		// Until the flash is back, the door does nothing.
		door.performClick();
		assertEquals(work + "/hv_mint.mp4", shadowOf(movie).getVideoURIString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, flash.getVisibility());
		assertEquals(1, screen.getSharedPreferences("VoxySharedPreferences", Activity.MODE_PRIVATE).getInt("SlideDoorMode", 0));
	}
}
