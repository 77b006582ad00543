package jp.melneren.playvoxy;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Camera preview for CameraActivity. The camera is opened while the surface lives and released
 * when it goes. shutter() takes the picture, which stays on the surface under the AR animation.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String CLASS_NAME = CameraView.class.getName();

	private Camera camera = null;
	private Activity owner = null;

	public CameraView(Context context) {
		super(context);
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// Needed by older Android releases for a camera preview surface; newer releases ignore it.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void setOwner(Activity activity) {
		owner = activity;
	}

	/**
	 * The preview freezes on the picture taken at the shutter press.
	 */
	public void shutter() {
		Log.d(CLASS_NAME, "shutter()");
		if (camera != null) {
			camera.takePicture(null, null, null);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(CLASS_NAME, "surfaceCreated()");
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
		} catch (Exception e) {
			e.printStackTrace();
			if (camera != null) {
				camera.release();
				camera = null;
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(CLASS_NAME, "surfaceChanged(" + width + ", " + height + ")");
		if (camera != null) {
			camera.startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(CLASS_NAME, "surfaceDestroyed()");
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
