/*
 * Runs CameraActivity with the content unpacked and its surfaces created through Device, so
 * CameraView opens the shadow camera and starts its preview. Tests press the shutter, give the AR
 * view that the press adds its surface, then advance the looper a second at a time through
 * aSecondLater. That helper also takes the next activity started, if any. The activity's controls
 * and players are static, so tests read them through the class.
 */
package jp.melneren.playvoxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

	private CameraActivity screen;
	private WidgetAnimationBg ar;

	/** The camera screen with its surfaces; gives the camera it opened. */
	private Camera open() throws Exception {
		Device.content();
		Device.installMedia();
		screen = Robolectric.buildActivity(CameraActivity.class).setup().get();
		Device.createSurfaces(screen);
		// Reads CameraView's private camera by reflection from the first CameraView; it is set
		// only if surfaceCreated opened the camera.
		return (Camera) SlideDoorActivityTest.field(CameraView.class, Device.views(screen.getWindow().getDecorView(), CameraView.class).get(0), "camera");
	}

	/** Taps the shutter; the window gives the AR view added by the tap its surface. */
	private void shutter() {
		CameraActivity.shutter.performClick();
		// The AR view exists only after the click; createSurfaces then gives a surface to it
		// alone, because the camera view already holds one.
		ar = Device.views(screen.getWindow().getDecorView(), WidgetAnimationBg.class).get(0);
		Device.createSurfaces(screen);
	}

	/**
	 * Gives null when nothing started within that second.
	 */
	private static Intent aSecondLater() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void shutterPlaysTheArFramesThenOpensMain() throws Exception {
		Camera camera = open();
		assertTrue(shadowOf(camera).isPreviewing());
		// The controls follow the surfaces' layout, so they are drawn over the surfaces.
		View surfaces = screen.findViewById(R.id.camera_layout1);
		ViewGroup root = (ViewGroup) surfaces.getParent();
		for (View v : new View[] {CameraActivity.camera_guide, CameraActivity.linearLayout1, CameraActivity.skip}) {
			assertTrue(root.indexOfChild(v) > root.indexOfChild(surfaces));
		}
		shutter();
		// sePlayer is a static field, so no instance is passed.
		assertEquals(State.STARTED, shadowOf((MediaPlayer) SlideDoorActivityTest.field(CameraActivity.class, null, "sePlayer")).getState());
		for (View v : new View[] {CameraActivity.shutter, CameraActivity.camera_guide, CameraActivity.linearLayout1}) {
			assertEquals(View.INVISIBLE, v.getVisibility());
		}
		assertEquals(View.VISIBLE, CameraActivity.skip.getVisibility());
		// Within the first second after the shutter no screen opens, while the AR frames' sound
		// player is started.
		assertNull(aSecondLater());
		assertEquals(State.STARTED, shadowOf((MediaPlayer) SlideDoorActivityTest.field(CameraActivity.class, null, "player")).getState());
		// The compositor draws the AR surface: two of the list's 752 names a draw, until the last.
		Canvas canvas = new Canvas(Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
		int draws = 0;
		// The 1000 bound stops the loop if getExecFlag never turns false; with two of 752 names
		// per draw it turns false after 752 / 2 = 376 draws.
		for (; draws < 1000 && ar.getExecFlag(); draws++) {
			ar.draw(canvas);
		}
		assertEquals(376, draws);
		assertEquals(MainActivity.class.getName(), aSecondLater().getComponent().getClassName());
		assertTrue(screen.isFinishing());
		Device.destroySurfaces(screen);
		// destroySurfaces runs surfaceDestroyed, which stops the preview and releases the camera.
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void skipOpensMainWithinASecond() throws Exception {
		open();
		shutter();
		CameraActivity.skip.performClick();
		assertEquals(MainActivity.class.getName(), aSecondLater().getComponent().getClassName());
	}
}
