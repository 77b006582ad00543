package jp.melneren.playvoxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's start (README): runs the content server stand-in, launches the manifest's launcher
 * activity on Robolectric's landscape device, lets the download finish, shows the screen and taps
 * the view ids (or touches the points x,y) of -Dtaps in order, following each screen that a tap
 * opens. Each screen is printed and saved as target/start-N-Screen.png. The work folder is
 * target/sdcard/jp.melneren.playvoxy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land", shadows = Device.VideoDecoder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private int shot = 0;

	@Test
	public void start() throws Exception {
		String stubSetting = System.getProperty("stub", "on");
		Process stub = null;
		if (stubSetting.equals("off")) {
			Device.proxy(9);
		} else {
			stub = Device.startStub(stubSetting.equals("on") ? null : stubSetting);
		}
		try {
			new File("target/sdcard").mkdirs();
			ShadowEnvironment.setExternalStorageDirectory(Paths.get("target/sdcard").toAbsolutePath());
			Device.installMedia();
			Application app = RuntimeEnvironment.getApplication();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity screen = open(launch);
			Device.idleUntil(Device::downloadDone, 120000);
			show(screen);
			for (String name : System.getProperty("taps", "").trim().split("\\s+")) {
				if (name.isEmpty()) {
					continue;
				}
				if (name.matches("\\d+,\\d+")) {
					System.out.println("start: touch " + name);
					String[] xy = name.split(",");
					Device.touch(screen, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
				} else {
					View view = find(screen, name);
					if (view == null) {
						System.out.println("start: no view '" + name + "' on " + screen.getClass().getSimpleName());
						break;
					}
					System.out.println("start: tap " + name);
					view.performClick();
				}
				// Views that the tap added get their surfaces; the device's clock runs on a while.
				Device.createSurfaces(screen);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
				// Follows the screen the tap opens, and any that one opens as it starts.
				for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
					Device.destroySurfaces(screen);
					screen = open(next);
				}
				show(screen);
			}
		} finally {
			if (stub != null) {
				stub.destroy();
			}
		}
	}

	private Activity open(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		Device.createSurfaces(activity);
		return activity;
	}

	private void show(Activity screen) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		String name = screen.getClass().getSimpleName();
		Dialog dialog = ShadowDialog.getLatestDialog();
		String state = screen.isFinishing() ? " (finished)"
				: dialog != null && dialog.isShowing() ? " with dialog '" + shadowOf(dialog).getTitle() + "'" : "";
		File file = new File("target/start-" + (shot++) + "-" + name + ".png");
		Bitmap bitmap = Device.screenshot(screen);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("start: screen " + name + state + ", screenshot " + file);
	}

	/** A view id name of R.id, or of android.R.id (a dialog's buttons), on the screen or its dialog. */
	private static View find(Activity screen, String name) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		for (String pkg : new String[] {screen.getPackageName(), "android"}) {
			int id = screen.getResources().getIdentifier(name, "id", pkg);
			if (id == 0) {
				continue;
			}
			if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null) {
				return dialog.findViewById(id);
			}
			if (screen.findViewById(id) != null) {
				return screen.findViewById(id);
			}
		}
		return null;
	}
}
