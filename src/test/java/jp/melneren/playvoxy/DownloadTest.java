/*
 * Runs TitleActivity's download either from the content server stub, which Device.startStub
 * starts, or, with no stub, through a proxy at loopback port 9. Device.idleUntil runs the main
 * looper while real time passes, so the download's background work can finish or fail. Counting
 * ShadowDialog's shown dialogs before and after a start shows whether it opened a new one.
 */
package jp.melneren.playvoxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	@Test
	public void downloadsAndUnpacksTheContentOnceOnly() throws Exception {
		// No credentials are passed to the stub.
		Process stub = Device.startStub(null);
		try {
			TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			// Waits up to 60 s of wall time until no progress dialog shows.
			assertTrue(Device.idleUntil(Device::downloadDone, 60000));
			File work = new File(TitleActivity.workDir);
			for (String name : new String[] {"touched.mp3", "left_bgm.mp3", "ar_00750.png"}) {
				// Each unpacked file must be non-empty; the name is the failure message.
				assertTrue(name, new File(work, name).length() > 0);
			}
			assertFalse(title.isFinishing());

			// A second start finds touched.mp3 and downloads nothing.
			int shown = ShadowDialog.getShownDialogs().size();
			Robolectric.buildActivity(TitleActivity.class).setup();
			assertEquals(shown, ShadowDialog.getShownDialogs().size());
		} finally {
			stub.destroy();
		}
	}

	@Test
	public void failedDownloadShowsTheErrorAndClosingItFinishes() throws Exception {
		// No stub runs, so the download through this proxy fails.
		Device.proxy(9);
		// Left and come back to before its download has failed, a title starts no second download;
		// closed by Back then, it shows no error. The next title does.
		ActivityController<TitleActivity> closed = Robolectric.buildActivity(TitleActivity.class).create().start();
		int shown = ShadowDialog.getShownDialogs().size();
		// Leaving and coming back must open no new dialog.
		closed.stop().restart().start();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		closed.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
		// ProgressDialog extends AlertDialog, so both checks are needed to wait for the error
		// itself.
		assertTrue(Device.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 60000));
		// Across both titles, only one non-progress dialog was shown: the closed title showed no
		// error.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> !(d instanceof ProgressDialog)).count());
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		assertEquals(title.getString(R.string.download_error), shadowOf(error).getTitle().toString());
		assertFalse(title.isFinishing());
		error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The condition never holds, so this only runs the looper for about 100 ms, letting the
		// click's work run.
		Device.idleUntil(() -> false, 100);
		assertTrue(title.isFinishing());
	}
}
