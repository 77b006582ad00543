/*
 * Plays a frame animation over an optional background on a transparent SurfaceView, using a worker
 * thread that repaints about 15 times a second. init or init2 sets up the background, the draw
 * size and the frame names, and it decodes the first frames. The first surfaceChanged then starts
 * the thread, whose run loop calls draw until exec_flag goes false. draw moves three indices
 * through the frame list and has BitmapManager decode the next frame ahead of use from PNG files
 * in TitleActivity.workDir into a memory-bounded LRU cache. surfaceDestroyed stops the thread and
 * joins it.
 */
package jp.melneren.playvoxy;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.ArrayList;

public class WidgetAnimationBg extends SurfaceView implements Runnable, SurfaceHolder.Callback {
	private static final String CLASS_NAME = WidgetAnimationBg.class.getName();

	private static final int FPS = 15;
	/**
	 * Integer division gives 66 ms per frame, so the real rate is slightly over 15.
	 */
	private static final int FRAME_MSEC = (1000 / FPS);

	/**
	 * Decodes frames by index only when they are first needed, into an LruCache whose budget is
	 * counted in bitmap bytes. Decode options are picked from the device's per-app memory class.
	 */
	private class BitmapManager {
		private static final int DEFAULT_CACHE = 8;
		private LruCache<Integer, Bitmap> bmp_cache = null;
		private ArrayList<String> bmp_list = null;
		private BitmapFactory.Options bmp_opts = null;

		public BitmapManager(Context context, String[] anim_list, int cache) {
			if (cache <= 0)
				cache = DEFAULT_CACHE;
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			int mem_cls = am.getMemoryClass();
			// Example: a memory class of 64 and a cache of 8 give 64 × 1048576 / 8 = 8388608
			// bytes; a cache of zero or less falls back to 8.
			int mem_size = (1024 * 1024 * mem_cls) / cache;
			Log.d(CLASS_NAME, "mem_cls[" + mem_cls + "] mem_size[" + mem_size + "]");
			this.bmp_cache = new LruCache<Integer, Bitmap>(mem_size) {
				protected int sizeOf(Integer key, Bitmap bmp) {
					return bmp.getRowBytes() * bmp.getHeight();
				}};
			this.bmp_list = new ArrayList<String>();
			if (anim_list != null && anim_list.length > 0) {
				for (String name: anim_list) {
					this.bmp_list.add(name);
				}
			}

			// Devices whose Build.MODEL matches are treated like the lowest memory class below.
			String[] LOW_CACHE_MODEL = {"INFOBAR A01", "IS05"};
			boolean low_cache = false;
			for (String model: LOW_CACHE_MODEL) {
				low_cache |= model.equals(Build.MODEL);
			}
			this.bmp_opts = new BitmapFactory.Options();
			this.bmp_opts.inPurgeable    = true;
			this.bmp_opts.inScaled       = false;
			this.bmp_opts.inSampleSize   = 1;
			// Below 64 MB, RGB_565 uses 2 bytes per pixel instead of 4. Below 32 MB, inSampleSize
			// 2 also halves the width and height, so a frame takes about one eighth of its
			// full-colour size.
			if (mem_cls < 64 || low_cache)
				this.bmp_opts.inPreferredConfig = Bitmap.Config.RGB_565;
			if (mem_cls < 32 || low_cache)
				this.bmp_opts.inSampleSize = 2;
		}
		/**
		 * Returns null when the frame was never loaded or has been evicted; draw then falls back
		 * to the previous frame.
		 */
		public Bitmap getBitmap(int id) {
			return this.bmp_cache.get(id);
		}
		/**
		 * id indexes the anim_list given to the constructor. Decoding runs on the calling thread
		 * and only on a cache miss.
		 */
		public void load(int id) {
			if (this.bmp_cache.get(id) == null) {
				this.bmp_cache.put(
					id, BitmapFactory.decodeFile(TitleActivity.workDir + "/" + this.bmp_list.get(id) + ".png", this.bmp_opts));
			}
		}
	}

	private SurfaceHolder holder = null;
	private int width  = 0;
	private int height = 0;
	private Thread thread = null;
	private boolean exec_flag  = false;
	private boolean loop_flag  = false;
	private boolean pause_flag = false;
	/**
	 * Timestamps used by run to pace frames.
	 */
	private long prev_msec  = 0;
	private long now_msec   = 0;
	private Bitmap bg = null;
	/**
	 * Offset applied to animation frames only; the background is always drawn at the origin.
	 */
	private int dx = 0;
	private int dy = 0;
	private BitmapManager bm = null;
	/**
	 * prev_count is the frame last drawn, now_count the frame the next draw shows, and next_count
	 * the frame decoded ahead. A max_count of 0 means only the background is painted.
	 */
	private int max_count  = 0;
	private int prev_count = 0;
	private int now_count  = 0;
	private int next_count = 0;

	public void setExecFlag(boolean flag) {
		exec_flag = flag;
	}

	public boolean getExecFlag() {
		return exec_flag;
	}

	/**
	 * While paused, run keeps looping and sleeping but neither draws nor advances frames.
	 */
	public void setPauseFlag(boolean flag) {
		pause_flag = flag;
	}

	public boolean getPauseFlag() {
		return pause_flag;
	}

	public void setXYPos(int x, int y) {
		dx = x;
		dy = y;
	}


	/**
	 * These three constructors skip init, so no surface callback is registered and no drawing
	 * thread ever starts.
	 */
	public WidgetAnimationBg(Context context) {
		super(context);
	}

	public WidgetAnimationBg(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WidgetAnimationBg(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Uses a drawable resource as the background and the display size as the draw size.
	 */
	public WidgetAnimationBg(Context context, int resid, String[] anim_list, int x, int y, int cache, boolean loop) {
		super(context);
		this.init(context, resid, null, anim_list, x, y, cache, loop, 0);
	}

	public WidgetAnimationBg(Context context, String file_path, String[] anim_list, int x, int y, int cache, boolean loop) {
		super(context);
		this.init(context, 0, file_path, anim_list, x, y, cache, loop, 0);
	}

	public WidgetAnimationBg(Context context, String[] anim_list, boolean loop) {
		super(context);
		this.init(context, 0, null, anim_list, 0, 0, BitmapManager.DEFAULT_CACHE, loop, 0);
	}

	/**
	 * Takes the draw size from the arguments instead of the display.
	 */
	public WidgetAnimationBg(Context context, String[] anim_list, int x, int y, int anim_width, int anim_height, boolean loop) {
		super(context);
		this.init2(context, 0, null, anim_list, x, y, BitmapManager.DEFAULT_CACHE, loop, anim_width, anim_height);
	}

	public WidgetAnimationBg(Context context, boolean loop) {
		super(context);
		this.init(context, 0, null, null, 0, 0, 0, loop, 0);
	}

	public WidgetAnimationBg(Context context, AttributeSet attrs, boolean loop) {
		super(context, attrs);
		this.init(context, 0, null, null, 0, 0, 0, loop, 0);
	}

	public WidgetAnimationBg(Context context, AttributeSet attrs, int defStyle, boolean loop) {
		super(context, attrs, defStyle);
		this.init(context, 0, null, null, 0, 0, 0, loop, 0);
	}

	/**
	 * type 0 sizes drawing to the display and type 1 to the background bitmap, which must then be
	 * set; every constructor here passes 0. Example with 5 frames: prev 4, now 0, next 1, and
	 * frames 4 and 0 are decoded up front. With one frame, next_count stays 0.
	 */
	public void init(Context context, int bg_res_id, String file_path, String[] anim_list, int x, int y, int cache, boolean loop, int type) {
		Log.d(CLASS_NAME, "init()");

		this.holder = getHolder();
	    this.holder.setFormat(PixelFormat.TRANSPARENT);
		this.holder.addCallback(this);
		this.loop_flag  = loop;
		this.pause_flag = false;
		if (bg_res_id > 0)
			this.bg = UtilBitmap.getBitmap(context, bg_res_id);
		else if (file_path != null)
			this.bg = UtilBitmap.getBitmap(context, file_path);
		if (type == 0) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display disp = wm.getDefaultDisplay();
			this.width  = disp.getWidth();
			this.height = disp.getHeight();
		}
		if (type == 1) {
			this.width  = this.bg.getWidth();
			this.height = this.bg.getHeight();
		}
		this.dx = x;
		this.dy = y;
		this.bm = new BitmapManager(context, anim_list, cache);
		// The loop-only constructors give no frame list: no frames.
		this.max_count = (anim_list != null) ? anim_list.length : 0;
		if (this.max_count > 0)
			this.prev_count = this.max_count - 1;
		this.now_count = 0;
		if (this.max_count > 1)
			this.next_count = 1;
		if (this.max_count > 0)
			this.bm.load(this.prev_count);
		if (this.now_count != this.prev_count)
			this.bm.load(this.now_count);
	}

	/**
	 * Same setup as init, but with an explicit draw size and the default cache. anim_list must not
	 * be null, because its length is read directly.
	 */
	public void init2(Context context, int bg_res_id, String file_path, String[] anim_list, int x, int y, int cache, boolean loop, int width, int height) {
		Log.d(CLASS_NAME, "init2()");

		this.holder = getHolder();
	    this.holder.setFormat(PixelFormat.TRANSPARENT);
		this.holder.addCallback(this);
		this.loop_flag  = loop;
		this.pause_flag = false;
		if (bg_res_id > 0)
			this.bg = UtilBitmap.getBitmap(context, bg_res_id);
		else if (file_path != null)
			this.bg = UtilBitmap.getBitmap(context, file_path);
		this.width  = width;
		this.height = height;
		this.dx = x;
		this.dy = y;
		this.bm = new BitmapManager(context, anim_list, BitmapManager.DEFAULT_CACHE);
		this.max_count = anim_list.length;
		if (this.max_count > 0)
			this.prev_count = this.max_count - 1;
		this.now_count = 0;
		if (this.max_count > 1)
			this.next_count = 1;
		this.bm.load(this.prev_count);
		if (this.now_count != this.prev_count)
			this.bm.load(this.now_count);
	}
	/**
	 * Calls System.gc on every frame. When the loop ends, max_count is zeroed, so any later draw
	 * paints only the background.
	 */
	public void run() {
		Log.d(CLASS_NAME, "run()");

		this.now_msec  = System.currentTimeMillis();
		this.prev_msec = this.now_msec;
		while (this.exec_flag) {
			if (this.pause_flag == false) {
				Canvas c = this.holder.lockCanvas();
				if (c != null) {
					draw(c);
					this.holder.unlockCanvasAndPost(c);
				}
			}
			try {
				System.gc();
				this.now_msec  = System.currentTimeMillis();
				// Sleeps only for the part of FRAME_MSEC not already spent since the previous
				// frame began (after the previous sleep). An interrupt from surfaceDestroyed ends
				// the sleep early through the catch.
				long wait_msec = FRAME_MSEC - (this.now_msec - this.prev_msec);
				if (wait_msec > 0)
					Thread.sleep(wait_msec);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				this.prev_msec = System.currentTimeMillis();
			}
		}
		this.max_count = 0;
	}

	public void draw(Canvas canvas) {
		// Clears to transparent first, because the surface format is TRANSPARENT and old pixels
		// would otherwise remain.
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);

		if (this.bg != null) {
			Rect src = new Rect(0, 0, this.bg.getWidth(), this.bg.getHeight());
			// The background is stretched to the full draw size; the frame below gets the same
			// size, offset by dx and dy.
			RectF dst = new RectF(0, 0, this.width, this.height);
			canvas.drawBitmap(this.bg, src, dst, null);
		}

		if (this.max_count > 0) {
			Bitmap bmp = this.bm.getBitmap(this.now_count);
			if (bmp == null)
				bmp = this.bm.getBitmap(this.prev_count);
			if (bmp != null) {
				Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
				RectF dst = new RectF(this.dx, this.dy, this.dx + this.width, this.dy + this.height);
				canvas.drawBitmap(bmp, src, dst, null);
			}
			// Example with 5 looping frames: the frames shown are 0, 1, 3, 0, 2, 4, 0, 2, 4…,
			// because next_count steps by two and resets to 0 instead of wrapping.
			this.prev_count = this.now_count;
			this.now_count  = this.next_count;
			// advance two frames per draw
			this.next_count++;this.next_count++;
			if (this.next_count >= this.max_count) {
				// Without looping, drawing stops once next_count passes the end; with 5 frames
				// only frames 0 and 1 are shown.
				if (this.loop_flag == false) {
					this.exec_flag  = false;
					this.pause_flag = false;
					return;
				}
				this.next_count = 0;
			}
			// Skips the load when next equals now, as with one frame, where next resets to 0.
			if (this.next_count != this.now_count)
				this.bm.load(this.next_count);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		Log.d(CLASS_NAME, "surfaceChanged(" + width + ", " + height + ")");
		// Starts the thread only while none is running; later size changes only log.
		if (this.thread == null) {
			this.exec_flag = true;
			this.thread = new Thread(this);
			this.thread.start();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(CLASS_NAME, "surfaceCreated()");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(CLASS_NAME, "surfaceDestroyed()");
		if (this.thread != null) {
			try {
				// The interrupt cuts the sleep short, and join waits at most one second. Clearing
				// thread lets the next surfaceChanged start a new one, but max_count stays 0, so
				// that thread draws only the background unless init runs again.
				this.max_count  = 0;
				this.exec_flag  = false;
				this.pause_flag = false;
				this.thread.interrupt();
				this.thread.join(1000);
				this.thread = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
