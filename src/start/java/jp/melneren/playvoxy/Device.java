package jp.melneren.playvoxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device parts that Robolectric leaves to the caller, for the start and the tests: the media
 * decoder (players for media files that exist), the surfaces' life, the video decoder's callbacks,
 * a finger's touch, the compositor's drawing of surfaces for a screenshot, and the content server
 * stand-in.
 */
public class Device {

	/** Every placeholder sound and movie plays this long. */
	public static final int MEDIA_MSEC = 3000;

	/** Every placeholder movie's frame size, as the decoder reports it. */
	public static final int VIDEO_W = 960, VIDEO_H = 540;

	/**
	 * At a player's end, Robolectric schedules the next end twice when the player plays on (looping,
	 * or started again by its completion listener): as it starts again, and after every event. This
	 * drops the first, so a looping player keeps one event instead of doubling them at each wrap.
	 */
	private static final ShadowMediaPlayer.MediaEvent ONE_NEXT_EVENT = (player, shadow) -> {
		if (shadow.isReallyPlaying()) {
			shadow.getHandler().removeMessages(ShadowMediaPlayer.MEDIA_EVENT);
		}
	};

	/** MediaPlayer.create answers for media files that exist, as a phone's decoder would. */
	public static void installMedia() throws Exception {
		final Field path = DataSource.class.getDeclaredField("dataSource");
		path.setAccessible(true);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			try {
				if (!new File((String) path.get(ds)).isFile()) {
					return null;
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			// Runs after the end's own event, which loops or completes.
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(MEDIA_MSEC, 0);
			info.scheduleEventAtOffset(MEDIA_MSEC, ONE_NEXT_EVENT);
			return info;
		});
	}

	/** The stub on a free loopback port, with the JVM's proxy pointed at it. */
	public static Process startStub(String credentials) throws Exception {
		List<String> command = new ArrayList<>(List.of(java(), "-Djava.awt.headless=true", "stubs/ContentServer.java", "0"));
		if (credentials != null) {
			command.add(credentials);
		}
		Process stub = new ProcessBuilder(command).redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		if (line == null || !line.startsWith("port ")) {
			throw new IllegalStateException("the stub did not start: " + line);
		}
		proxy(Integer.parseInt(line.substring(5)));
		return stub;
	}

	/** Points the app's HTTP at a loopback port. */
	public static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	/** The work folder filled as a finished download leaves it, for screens after the title. */
	public static File content() throws Exception {
		File zip = new File("target/content.zip");
		if (!zip.exists()) {
			Process p = new ProcessBuilder(java(), "-Djava.awt.headless=true", "stubs/ContentServer.java", "--zip", zip.getPath())
					.inheritIO().start();
			if (p.waitFor() != 0) {
				throw new IllegalStateException("the stub wrote no zip");
			}
		}
		File work = new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getPackageName());
		work.mkdirs();
		TitleActivity.workDir = work.getAbsolutePath();
		new TitleActivity().zipExtract(zip.getPath());
		return work;
	}

	/** No download progress shows (any more). */
	public static boolean downloadDone() {
		Dialog d = ShadowDialog.getLatestDialog();
		return !(d instanceof ProgressDialog) || !d.isShowing();
	}

	/** Runs the main looper until the condition holds, letting background work go on. */
	public static boolean idleUntil(BooleanSupplier condition, long msec) throws InterruptedException {
		long end = System.currentTimeMillis() + msec;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
	}

	/** The SurfaceViews that have their surface now. */
	private static final Set<SurfaceView> surfaces = Collections.newSetFromMap(new WeakHashMap<>());

	/** The window gives each SurfaceView of the screen that has none its surface. */
	public static void createSurfaces(Activity activity) {
		for (SurfaceView view : views(activity.getWindow().getDecorView(), SurfaceView.class)) {
			if (!surfaces.add(view)) {
				continue;
			}
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
				callback.surfaceCreated(holder);
			}
			holder.emitSurfaceChanged(PixelFormat.RGBA_8888, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
		}
	}

	/** The window takes the surfaces back, as when the screen goes. */
	public static void destroySurfaces(Activity activity) {
		for (SurfaceView view : views(activity.getWindow().getDecorView(), SurfaceView.class)) {
			if (!surfaces.remove(view)) {
				continue;
			}
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
				callback.surfaceDestroyed(holder);
			}
			if (view instanceof VideoView) {
				((VideoView) view).stopPlayback();
			}
		}
	}

	/** A finger's touch at a point of the screen (pixels of the window): down, then up. */
	public static void touch(Activity screen, float x, float y) {
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
			screen.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/** The video decoder has prepared a VideoView's file (one that exists) and tells its listener. */
	public static boolean prepareVideo(VideoView view) {
		MediaPlayer player = player(view);
		if (player != null) {
			shadowOf(view).getOnPreparedListener().onPrepared(player);
		}
		return player != null;
	}

	/** A prepared player for a VideoView's file, if it exists and the view has a prepared listener. */
	private static MediaPlayer player(VideoView view) {
		String uri = shadowOf(view).getVideoURIString();
		if (uri == null || shadowOf(view).getOnPreparedListener() == null || !new File(uri).isFile()) {
			return null;
		}
		MediaPlayer player = MediaPlayer.create(RuntimeEnvironment.getApplication(), Uri.parse(uri));
		try {
			Field w = ShadowMediaPlayer.class.getDeclaredField("videoWidth"), h = ShadowMediaPlayer.class.getDeclaredField("videoHeight");
			w.setAccessible(true);
			h.setAccessible(true);
			w.setInt(shadowOf(player), VIDEO_W);
			h.setInt(shadowOf(player), VIDEO_H);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return player;
	}

	/** The video decoder has reached the end of a VideoView's file. */
	public static void completeVideo(VideoView view) {
		MediaPlayer.OnCompletionListener listener = shadowOf(view).getOnCompletionListener();
		if (listener != null) {
			listener.onCompletion(MediaPlayer.create(RuntimeEnvironment.getApplication(), Uri.parse(shadowOf(view).getVideoURIString())));
		}
	}

	/**
	 * The video decoder as the start runs it (AppStart's shadow of VideoView), along the device's
	 * clock: each file set on a VideoView (one that exists) is prepared and given to its prepared
	 * listener; the player plays as the view or the app starts it and stops as the view pauses; a
	 * file that does not loop ends MEDIA_MSEC after it began to play and the view's completion
	 * listener is told. A new file, or the view's surface going, releases the player. The tests call
	 * prepareVideo and completeVideo instead.
	 */
	@Implements(VideoView.class)
	public static class VideoDecoder extends ShadowVideoView {
		@RealObject
		private VideoView view;
		private Uri file;
		private MediaPlayer player;

		@Implementation
		protected void setVideoURI(Uri uri) {
			super.setVideoURI(uri);
			release();
			file = uri;
			new Handler(Looper.getMainLooper()).post(() -> {
				if (file == uri && (player = player(view)) != null) {
					player.setOnCompletionListener(mp -> getOnCompletionListener().onCompletion(mp));
					getOnPreparedListener().onPrepared(player);
				}
			});
		}

		@Implementation
		protected void start() {
			super.start();
			if (player != null) {
				player.start();
			}
		}

		@Implementation
		protected void pause() {
			super.pause();
			if (player != null && player.isPlaying()) {
				player.pause();
			}
		}

		@Implementation
		protected void stopPlayback() {
			super.stopPlayback();
			release();
		}

		private void release() {
			if (player != null) {
				player.release();
				player = null;
			}
		}
	}

	/**
	 * The screen as a phone composes it: the window, the surfaces' own drawing, then any dialog.
	 * Robolectric runs the views' animations on its clock and draws no frames, so the window is
	 * drawn at the clock's time; an animation yet to have its first frame is left out, as drawing
	 * would start it then and Robolectric would stop running it (it would stay at its start).
	 */
	public static Bitmap screenshot(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
		if (attachInfo != null) {
			ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
		}
		Map<View, Animation> waiting = new HashMap<>();
		for (View view : views(decor, View.class)) {
			if (view.getAnimation() != null && view.getAnimation().getStartTime() == Animation.START_ON_FIRST_FRAME) {
				waiting.put(view, view.getAnimation());
				ReflectionHelpers.setField(view, "mCurrentAnimation", null);
			}
		}
		decor.draw(canvas);
		waiting.forEach((view, animation) -> ReflectionHelpers.setField(view, "mCurrentAnimation", animation));
		int[] at = new int[2];
		for (SurfaceView view : views(decor, SurfaceView.class)) {
			if (view.isShown() && (view instanceof WidgetAnimationBg || view instanceof WidgetAnimationMeter)) {
				view.getLocationInWindow(at);
				Bitmap surface = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
				view.draw(new Canvas(surface));
				canvas.drawBitmap(surface, at[0], at[1], null);
			}
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View window = dialog.getWindow().getDecorView();
			canvas.save();
			canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
			canvas.restore();
		}
		return bitmap;
	}

	public static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				found.addAll(views(group.getChildAt(i), type));
			}
		}
		return found;
	}

	private static String java() {
		return ProcessHandle.current().info().command().orElse("java");
	}
}
