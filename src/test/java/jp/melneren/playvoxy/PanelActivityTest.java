/*
 * Robolectric tests of the panel screen's clip buttons and grow animation, plus a helper that
 * times any SurfaceView's render loop, which MainActivityTest also uses. The main test opens
 * PanelActivity for aearo_violet and follows the VideoView's URI from the panel movie through each
 * clip and back. Along the way it checks music volume, pause handling, grow-view visibility and
 * the stored PanelMode. growShown renders the grow view and samples the centre pixel, and
 * framesInASecond puts in a proxy holder and counts lockCanvas calls.
 */
package jp.melneren.playvoxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.VideoView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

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
		// The bitmap starts fully transparent, so any non-zero centre pixel comes from the grow
		// view's frame.
		Bitmap screen = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
		grow.draw(new Canvas(screen));
		return screen.getPixel(480, 270) != 0;
	}

	/** How many frames a view's own render loop draws in a second, on a surface that gives it a canvas. */
	static int framesInASecond(SurfaceView view) throws Exception {
		// Atomic because the view's render thread increments it.
		AtomicInteger frames = new AtomicInteger();
		Canvas canvas = new Canvas(Bitmap.createBitmap(96, 54, Bitmap.Config.ARGB_8888));
		// A dynamic proxy implements SurfaceHolder. Every lockCanvas call counts a frame and
		// returns the same small canvas, and every other method returns null.
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
				(proxy, method, args) -> {
					if (!method.getName().equals("lockCanvas")) {
						return null;
					}
					frames.incrementAndGet();
					return canvas;
				});
		// The view's class keeps its holder in a private field named holder, which is replaced so
		// the loop draws through the proxy.
		Field field = view.getClass().getDeclaredField("holder");
		field.setAccessible(true);
		field.set(view, holder);
		((SurfaceHolder.Callback) view).surfaceChanged(holder, PixelFormat.RGBA_8888, 96, 54);
		Thread.sleep(1000);
		((SurfaceHolder.Callback) view).surfaceDestroyed(holder);
		return frames.get();
	}

	@Test
	public void eachButtonPlaysItsClipAtHalfMusicThenThePanelMovieAndTheGrowAnimationComeBack() throws Exception {
		// The expected movie URIs are built on this work folder path.
		String work = Device.content().getAbsolutePath();
		Device.installMedia();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PanelActivity.class).putExtra("body_type", "aearo_violet");
		ActivityController<PanelActivity> controller = Robolectric.buildActivity(PanelActivity.class, intent).setup();
		PanelActivity screen = controller.get();
		VideoView movie = screen.findViewById(R.id.sv_side_view_movie);
		// Finds the one WidgetAnimationBg in the view tree; the end of the test checks there is
		// still exactly one.
		WidgetAnimationBg grow = Device.views(screen.getWindow().getDecorView(), WidgetAnimationBg.class).get(0);
		// The music player is read from the private mMp3mp field to check its volume.
		MediaPlayer music = (MediaPlayer) SlideDoorActivityTest.field(PanelActivity.class, screen, "mMp3mp");
		String panel = work + "/panel_aearo_violet.mp4";
		assertEquals(panel, shadowOf(movie).getVideoURIString());
		// prepareVideo runs the prepared step, but the grow view only shows after a second of
		// looper time.
		assertTrue(Device.prepareVideo(movie));
		assertFalse(growShown(grow));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(growShown(grow));

		int[] buttons = {R.id.button_slide_door1, R.id.button_slide_door2, R.id.button_slide_door3};
		// Paused, the overlay takes the touch.
		screen.findViewById(R.id.button_pause).performClick();
		// The movie stays the panel movie, so the tap started no clip.
		SlideDoorActivityTest.touch(screen, screen.findViewById(buttons[1]));
		assertEquals(panel, shadowOf(movie).getVideoURIString());
		SlideDoorActivityTest.touch(screen, screen.findViewById(R.id.button_pause_release));
		for (int i = 0; i < 3; i++) {
			SlideDoorActivityTest.touch(screen, screen.findViewById(buttons[i]));
			// The buttons count from the right: button 1 plays right_s3 and button 3 plays
			// right_s1.
			assertEquals(work + "/right_s" + (3 - i) + ".mp4", shadowOf(movie).getVideoURIString());
			assertFalse(growShown(grow));
			// While a clip plays, music is at half volume. Completing the clip brings back the
			// panel movie at full volume, and the grow view returns after one more second.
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

	@Test
	public void growViewDrawsAtItsPlaceAt15FramesASecond() throws Exception {
		Device.content();
		Application app = RuntimeEnvironment.getApplication();
		Bitmap screen = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
		new WidgetAnimationBg(app, 0, PanelActivity.GROW_ANIM_LIST, 100, 50, 8, true).draw(new Canvas(screen));
		// The frame's oval, 480x270 in the middle of the frame, moves right and down.
		assertEquals(0, screen.getPixel(260, 270));
		assertNotEquals(0, screen.getPixel(800, 320));
		// With no frame list, nothing to draw.
		new WidgetAnimationBg(app, true).draw(new Canvas(screen));

		// The same 5 to 19 frame window as the meter test, around 15 frames a second.
		int frames = framesInASecond(new WidgetAnimationBg(app, PanelActivity.GROW_ANIM_LIST, true));
		assertTrue(frames + " frames", frames >= 5 && frames < 20);
	}
}
