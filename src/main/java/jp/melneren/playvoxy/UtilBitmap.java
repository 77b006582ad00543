/*
 * Loads bitmaps from a resource id or a file path. When decoding yields nothing, it returns a
 * black 180x320 bitmap instead. Every public overload passes into the four-argument getBitmap.
 * That method uses the resource when resid is positive and the path otherwise. External paths are
 * downsampled by a factor from getSampleSize, and other paths are decoded from UtilFile's internal
 * input stream. The getSampleSize variants compare the image's pixel size with a target screen
 * size.
 */
package jp.melneren.playvoxy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.FileInputStream;

public class UtilBitmap {
	/** クラス名 */
	private static final String CLASS_NAME = UtilBitmap.class.getName();

	public static Bitmap getBitmap(Context context, int resid) {
		return getBitmap(context, resid, null, null);
	}

	public static Bitmap getBitmap(Context context, int resid, Options options) {
		return getBitmap(context, resid, null, options);
	}

	public static Bitmap getBitmap(Context context, String path) {
		return getBitmap(context, 0, path, null);
	}

	public static Bitmap getBitmap(Context context, String path, Options options) {
		return getBitmap(context, 0, path, options);
	}

	public static Bitmap getBitmap(Context context, int resid, String path, Options options) {
		Log.d(CLASS_NAME, "getBitmap()");
		Bitmap bmp = null;
		Log.d(CLASS_NAME, "id[" + resid + "] path[" + path + "]");
		// A positive resid wins over path. resid 0 with a null or empty path skips decoding and
		// goes straight to the black placeholder.
		if (resid > 0) {
			Log.d(CLASS_NAME, "resources");
			if (options == null) {
				bmp = BitmapFactory.decodeResource(context.getResources(), resid);
			}
			else {
				bmp = BitmapFactory.decodeResource(context.getResources(), resid, options);
			}
		}
		else if ((path != null) && ( ! "".equals(path))) {
			if (UtilFile.isExternal(path)) {
				Log.d(CLASS_NAME, "external");
				if (options == null) {
					options = new Options();
					options.inScaled = false;
				}
				// Options passed by the caller are changed in place, because inSampleSize is
				// overwritten here for every external decode.
				options.inSampleSize = UtilBitmap.getSampleSizeAuto(context, path);
				Log.d(CLASS_NAME, "sample_size[" + options.inSampleSize + "]");
				bmp = BitmapFactory.decodeFile(path, options);
			}
			else {
				FileInputStream fis = null;
				Log.d(CLASS_NAME, "local");
				try {
					Log.d(CLASS_NAME, "additional internal");
					// Used for paths that UtilFile.isExternal does not report as external. Any
					// exception is printed and leaves bmp null, which yields the placeholder.
					fis = UtilFile.getInternalFileInputStream(context, path);
					if (options == null) {
						bmp = BitmapFactory.decodeStream(fis);
					}
					else {
						bmp = BitmapFactory.decodeStream(fis, null, options);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						fis.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (bmp == null) {
			// A 180x320 ARGB_8888 bitmap filled with opaque black, so callers always get a bitmap
			// object back.
			bmp = Bitmap.createBitmap(180, 320, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(Color.argb(255, 0, 0, 0));
		}
		// Logs the pixel memory as row bytes times height, e.g. 180x320 ARGB_8888 is 720*320 =
		// 230400.
		Log.d(CLASS_NAME, "bmp[" + bmp + "] byte[" + (bmp.getRowBytes() * bmp.getHeight()) + "]");
		return bmp;
	}

	public static int getSampleSizeAuto(Context context, String path) {
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		Log.d(CLASS_NAME, "density[" + dm.density + "] scaleDensity[" + dm.scaledDensity + "]");
		// The target is 360x640 scaled by screen density, e.g. density 2.0 gives 720x1280.
		return UtilBitmap.getSampleSize(path, (int)(360 * dm.density), (int)(640 * dm.density));
	}

	/**
	 * Fixed-target variants. Their sizes are 360x640 multiplied by 1, 1.5, 2 and 3.
	 */
	public static int getSampleSizeMdpi(String path) {
		return UtilBitmap.getSampleSize(path, 360, 640);
	}

	public static int getSampleSizeHdpi(String path) {
		return UtilBitmap.getSampleSize(path, 540, 960);
	}

	public static int getSampleSizeXhdpi(String path) {
		return UtilBitmap.getSampleSize(path, 720, 1280);
	}

	public static int getSampleSizeXxhdpi(String path) {
		return UtilBitmap.getSampleSize(path, 1080, 1920);
	}

	private static int getSampleSize(String path, int device_w, int device_h) {
		Log.d(CLASS_NAME, "getSampleSize()");
		Options opt = new Options();
		opt.inScaled = false;
		opt.inSampleSize = 1;
		// Reads only the image header, filling outWidth and outHeight without allocating pixels.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		int sample_size = 1;
		int ss_w = Math.round((float)opt.outWidth / device_w);
		int ss_h = Math.round((float)opt.outHeight / device_h);
		Log.d(CLASS_NAME, "w[" + opt.outWidth + " / " + device_w + "] -> [" + ss_w + "]");
		Log.d(CLASS_NAME, "h[" + opt.outHeight + " / " + device_h + "] -> [" + ss_h + "]");
		// Each ratio is rounded and the larger one is used. Example: a 2000x3000 image against
		// 720x1280 gives round(2.78) = 3 and round(2.34) = 2, so 3. A 300x500 image gives 0 and 0,
		// so 1.
		if ((ss_w < 1) && (ss_h < 1)) {
			sample_size = 1;
		}
		else if (ss_w > ss_h) {
			sample_size = ss_w;
		}
		else {
			sample_size = ss_h;
		}
		return sample_size;
	}
}
