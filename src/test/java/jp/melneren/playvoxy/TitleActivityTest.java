/*
 * A Robolectric test that each title button starts its screen and finishes the title, and that
 * back finishes it. A fresh TitleActivity is built for every button because each click finishes
 * the activity it was made on.
 */
package jp.melneren.playvoxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TitleActivityTest {

	@Test
	public void buttonsOpenTheirScreensAndBackFinishes() throws Exception {
		// The work folder under external storage, named after the package, gets an empty
		// touched.mp3 before any title opens.
		File work = new File(Environment.getExternalStorageDirectory(), "jp.melneren.playvoxy");
		work.mkdirs();
		new File(work, "touched.mp3").createNewFile();
		Application app = RuntimeEnvironment.getApplication();
		int[] buttons = {R.id.imgbtn1, R.id.imgbtn2, R.id.imgbtn3};
		// Parallel to buttons: imgbtn1 opens CameraActivity, imgbtn2 MainActivity and imgbtn3
		// ActivityHelp.
		Class<?>[] screens = {CameraActivity.class, MainActivity.class, ActivityHelp.class};
		for (int i = 0; i < buttons.length; i++) {
			TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
			title.findViewById(buttons[i]).performClick();
			Intent next = shadowOf(app).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertTrue(title.isFinishing());
		}
		ActivityController<TitleActivity> c = Robolectric.buildActivity(TitleActivity.class).setup();
		// A separate title checks that the back key alone finishes it.
		c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(c.get().isFinishing());
	}
}
