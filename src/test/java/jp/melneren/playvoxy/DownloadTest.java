package jp.melneren.playvoxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	@Test
	public void downloadsAndUnpacksTheContentOnceOnly() throws Exception {
		Process stub = Device.startStub(null);
		try {
			TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			assertTrue(Device.idleUntil(Device::downloadDone, 60000));
			File work = new File(TitleActivity.workDir);
			for (String name : new String[] {"touched.mp3", "left_bgm.mp3", "ar_00750.png"}) {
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
		Device.proxy(9);
		TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
		assertTrue(Device.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 60000));
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		assertEquals(title.getString(R.string.download_error), shadowOf(error).getTitle().toString());
		assertFalse(title.isFinishing());
		error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Device.idleUntil(() -> false, 100);
		assertTrue(title.isFinishing());
	}
}
