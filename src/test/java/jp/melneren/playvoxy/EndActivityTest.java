/*
 * Marks all three views as seen in the shared preferences, then starts MainActivity and follows it
 * to EndActivity and back. The content and placeholder media are in place first. The ending
 * movie's prepare and completion are delivered by hand through Device, and each check reads the
 * activity that Robolectric recorded as started next.
 */
package jp.melneren.playvoxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EndActivityTest {

	@Test
	public void allThreeViewsSeenLeadToTheEndingThenBackToTheFront() throws Exception {
		Device.content();
		Device.installMedia();
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("VoxySharedPreferences", Activity.MODE_PRIVATE);
		// commit writes synchronously, so MainActivity reads all three marks when it is created.
		prefs.edit().putInt("PanelMode", 1).putInt("SlideDoorMode", 1).putInt("TopMode", 1).commit();

		MainActivity front = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With all three marks at 1, the front finishes at once and starts the ending.
		assertTrue(front.isFinishing());
		Intent ending = shadowOf(app).getNextStartedActivity();
		assertEquals(EndActivity.class.getName(), ending.getComponent().getClassName());

		EndActivity end = Robolectric.buildActivity(EndActivity.class, ending).setup().get();
		for (String mark : new String[] {"PanelMode", "SlideDoorMode", "TopMode"}) {
			// The default -1 tells a mark that was removed from one reset to 0.
			assertEquals(mark, 0, prefs.getInt(mark, -1));
		}
		VideoView movie = (VideoView) end.findViewById(R.id.sv_side_view_movie);
		assertTrue(shadowOf(movie).getVideoURIString().endsWith("/ending.mp4"));
		assertTrue(Device.prepareVideo(movie));
		assertEquals(ShadowVideoView.START, shadowOf(movie).getCurrentVideoState());
		// While the movie plays, no other screen is started.
		assertNull(shadowOf(app).getNextStartedActivity());

		Device.completeVideo(movie);
		assertTrue(end.isFinishing());
		Intent back = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		// The marks are back at 0, so this front stays open instead of starting the ending again.
		assertFalse(Robolectric.buildActivity(MainActivity.class, back).setup().get().isFinishing());
	}
}
