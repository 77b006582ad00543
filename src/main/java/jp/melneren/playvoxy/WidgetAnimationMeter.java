/*
 * Shows a layered, frame-by-frame meter animation on a transparent SurfaceView, drawn by a worker
 * thread at about 15 frames per second. A constructor calls init or init2 to fill the frame lists
 * and preload the first frames; surfaceChanged then starts the thread, whose run loop locks the
 * canvas, calls draw and sleeps out the rest of each frame until exec_flag is cleared. Each layer
 * keeps prev/now/next indexes into its own BitmapManagerMeter, which decodes PNG files into a
 * byte-bounded LruCache on demand, so draw shows cached frames and loads only the next one. At the
 * end of a looping meter sequence it changes MainActivity state and notifies through handler.
 */
package jp.melneren.playvoxy;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Random;

/*
 * 描画スレッドを行うメーター ビュー
 */
public class WidgetAnimationMeter extends SurfaceView implements Runnable ,SurfaceHolder.Callback {
	private static final String CLASS_NAME = WidgetAnimationMeter.class.getName();
	private static final int FPS = 15;
	/**
	 * Integer division: 1000/15 gives 66 ms per frame, so the real rate is a little over 15 fps.
	 */
	private static final int FRAME_MSEC = (1000/FPS);
	
	private SurfaceHolder holder = null;
	private int width = 0;
	private int height = 0;
	private int width_car = 0;
	private int height_car = 0;
	private int width_bg = 0;
	private int height_bg = 0;
	
	private Thread thread = null;
	/**
	 * Set true by surfaceChanged before the thread starts, and cleared by surfaceDestroyed or by
	 * draw when a non-looping meter sequence ends.
	 */
	private boolean exec_flag = false;
	/**
	 * When true the meter and background sequences wrap to frame 0; when false the meter stops the
	 * thread at its last frame.
	 */
	private boolean loop_flag = false;
	/**
	 * While true, run neither draws nor sleeps; it only rechecks exec_flag.
	 */
	private boolean pause_flag = false;
	private long prev_msec = 0;
	private long now_msec = 0;
	private Bitmap bg = null;
	private int dx = 0;
	private int dy = 0;
	private int dx_bg = 0;
	private int dy_bg = 0;
	private int dx_car = 0;
	private int dy_car = 0;

	/**
	 * bm is the meter layer draw uses; it points at bm1 or bm2 (both made in init2), picked in
	 * setNowCount by MainActivity.type_id, with max_count copied to match.
	 */
	private BitmapManagerMeter bm = null;
	private BitmapManagerMeter bm1 = null;
	private BitmapManagerMeter bm2 = null;
	private BitmapManagerMeter bmCar = null;
	private BitmapManagerMeter bmBg = null;
	private int max_count = 0;
	private int max_count1 = 0;
	private int max_count2 = 0;
	private int max_count_car = 0;
	private int max_count_bg = 0;
	/**
	 * Frame indexes per layer: prev is the last frame shown and the fallback when now is not
	 * cached, now is drawn next, next is preloaded ahead of time.
	 */
	private int prev_count_bg = 0;
	private int now_count_bg = 0;
	private int next_count_bg = 0;
	private int prev_count = 0;
	private int now_count = 0;
	private int next_count = 0;
	private int now_count_car = 0;
	
	// Handler
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
			MainActivity.chkUpdateAnime();

        }
    };
	
	/*
	 * コンストラクタ
	 */
    public WidgetAnimationMeter(Context context){
    	super(context);
    }
    public WidgetAnimationMeter(Context context, int resid, String anim_list[], int cx, int cy, int cache, boolean loop_flag){
    	super(context);
    	init(context, resid, null, anim_list, cx, cy, cache, loop_flag, 0);

    }
    public WidgetAnimationMeter(Context context, AttributeSet attrs){
    	super(context, attrs);
    }
    public WidgetAnimationMeter(Context context, AttributeSet attrs, int defStyle){
    	super(context, attrs, defStyle);
    }
    public WidgetAnimationMeter(Context context, AttributeSet attrs, int defStyle, boolean loop_flag){
    	super(context, attrs, defStyle);
    	init(context, 0, null, null, 0, 0, 0, loop_flag, 0);
    }
    public WidgetAnimationMeter(Context context, AttributeSet attrs, boolean loop_flag){
    	super(context, attrs);
    	init(context, 0, null, null, 0, 0, 0, loop_flag, 0);
    }
    public WidgetAnimationMeter(Context context, String path, String anim_list[], int cx, int cy, int cache, boolean loop_flag){
    	super(context);
    	init(context, 0, path, anim_list, cx, cy, cache, loop_flag, 0);
    }
    public WidgetAnimationMeter(Context context, boolean loop_flag){
    	super(context);
    	init(context, 0, null, null, 0, 0, 0, loop_flag, 0);
    }
    public WidgetAnimationMeter(Context context, String anim_list[], boolean loop_flag){
    	super(context);
    	init(context, 0, null, anim_list, 0, 0, BitmapManagerMeter.DEFAULT_CACHE, loop_flag, 0);
    }
    
    /**
     * The only constructor that builds the four-layer setup through init2; the canvas size becomes
     * the meter's draw size.
     */
    public WidgetAnimationMeter(Context context, String anim_list[], String anim_list2[], String anim_carlist[], String anim_bglist[], int cx, int cy, int canvas_width, int canvas_height, boolean loop_flag){
    	super(context);
    	init2(context, 0, null, anim_list, anim_list2, anim_carlist, anim_bglist, cx, cy, BitmapManagerMeter.DEFAULT_CACHE, loop_flag, canvas_width, canvas_height);
    }
    
	public void setExecFlag(boolean flag){
		exec_flag = flag;
	}
    public boolean getExecFlag(){
    	return( exec_flag );
    }
    
	public void setPauseFlag(boolean flag){
		pause_flag = flag;
	}
    public boolean getPauseFlag(){
    	return( pause_flag );
    }
    /**
     * Restarts the meter lookahead at frame 0, loads the chosen car frame so draw can show it, and
     * swaps the meter layer to the set matching MainActivity.type_id. Needs init2 first, since bm1
     * and bm2 are only made there.
     */
    public void setNowCount(int now_count_car){
    	this.next_count = 0;
        this.now_count_car = now_count_car;
        bmCar.load(this.now_count_car);
        if(MainActivity.type_id == 0){
            bm = bm1;
            max_count = max_count1;
        }else{
            bm = bm2;
            max_count = max_count2;
        }

    }
    /**
     * Like setNowCount but keeps the current meter set and frame indexes.
     */
    public void setNowCount2(int now_count_car){
    	this.now_count_car = now_count_car;
    	bmCar.load(this.now_count_car);

    }

    public int getNowCount() {
    	return( this.now_count_car );
    }

    /*
     * 初期化
     */
 	private void init(
		Context context,
		int resid, String path,
		String anim_list[],
		int cx, int cy, int cache, boolean loop_flag, int mode
	){
		Log.d(CLASS_NAME, "init()");
		holder = getHolder();
		holder.setFormat( PixelFormat.TRANSPARENT );
		holder.addCallback( this );
		this.loop_flag = loop_flag;
		pause_flag = false;

 		if( resid > 0 ){
 			bg = UtilBitmap.getBitmap(context, resid);
 		}else if( path != null ){
 			bg = UtilBitmap.getBitmap(context, path);
 		}
 		// Every constructor passes mode 0, so the draw size is the display size; mode 1 would take
 		// it from bg, which then must not be null.
 		if( mode == 0 ){
 			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
 			Display disp = wm.getDefaultDisplay();
 			width = disp.getWidth();
 			height = disp.getHeight();
 		}
 		if( mode == 1 ){
 			width = bg.getWidth();
 			height = bg.getHeight();
 		}
		dx = cx;
		dy = cy;

		/*
		 * BitmapManagerの生成
		 */
 		bm = new BitmapManagerMeter(context, anim_list, cache);
 		// Only init2 has car and background frames; here their layers stay empty.
 		bmCar = new BitmapManagerMeter(context, null, cache);
 		bmBg = new BitmapManagerMeter(context, null, cache);

 		/*
 		 * 初期状態の設定
 		 */
 		// The flag-only constructors give no frame list: no frames.
 		max_count = (anim_list != null) ? anim_list.length : 0;
 		// With 5 frames: prev 4, now 0, next 1. With one frame next stays 0 and prev equals now,
 		// so only one load happens below.
 		if( max_count > 0 ){
 			prev_count = max_count-1;
 		}
 		now_count = 0;
 		if( max_count > 1 ){
 			next_count = 1;
 		}

 		/*
 		 * Bitmapの読み込み
 		 */
 		if( max_count > 0 ){
 			bm.load(prev_count);
 		}
 		if( now_count != prev_count ){
 			bm.load(now_count);
 		}
 	}
 	
 	//get値を指定するIF
    public void init2(
    	Context context,
		int resid, String path, 
		String anim_list[], String anim_list2[], String anim_carlist[], String anim_bglist[],
		int cx, int cy, int cache, boolean loop_flag, int canvas_width, int canvas_height
	){
		Log.d(CLASS_NAME, "init2()");
		holder = getHolder();
		holder.setFormat( PixelFormat.TRANSPARENT );
		holder.addCallback( this );
		this.loop_flag = loop_flag;
		pause_flag = false;

 		if( resid > 0 ){
 			bg = UtilBitmap.getBitmap(context, resid);
 		}else if( path != null ){
 			bg = UtilBitmap.getBitmap(context, path);
 		}
 		
 		this.width = canvas_width;
 		this.height = canvas_height;
		
 		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		
		//横960px基準の素材に従って画像表示を行う
		//初期値は0なので、ここで可変していく
 		width_car = disp.getWidth();
 		height_car = disp.getHeight();
 		width_car = disp.getWidth()/960 * 640;
 		// Multiplying first keeps precision: a 1920-px display gives 1920*640/960 = 1280 px car
 		// width. Car and background heights stay the full display height.
 		width_car = disp.getWidth() * 640/960;
 		
 		width_bg = disp.getWidth();
 		height_bg = disp.getHeight();
 		width_bg = disp.getWidth() * 452/960;
 		
		dx = cx;
		dy = cy;
		dx_bg = 0;
		dy_bg = 0;
		dx_car = 0;
		dy_car = 0;
		
 		// Left edges on the same 960 basis: for 1920 px the car starts at 320 and the background
 		// at 508, with the background 1920*452/960 = 904 px wide.
 		dx_car = disp.getWidth() * 160 /960;
 		dx_bg = disp.getWidth() * 254/960;
 		
		/*
		 * BitmapManagerの生成
		 */
 		
 		bmBg = new BitmapManagerMeter(context, anim_bglist, 8);
 		bmCar = new BitmapManagerMeter(context, anim_carlist, 8);
 		bm1 = new BitmapManagerMeter(context, anim_list, 8);
 		bm2 = new BitmapManagerMeter(context, anim_list2, 8);
 		bm = bm1;
 		
 		/*
 		 * 初期状態の設定
 		 */
 		max_count_bg = anim_bglist.length;
 		max_count_car = anim_carlist.length;
 		max_count1 = anim_list.length;
 		max_count2 = anim_list2.length;
 		max_count = max_count1;
 		
 		if( max_count_bg > 0 ){
 			prev_count_bg = max_count_bg-1;
 		}
 		if( max_count > 0 ){
 			prev_count = max_count-1;
 		}
 		
 		now_count_bg = 0;
 		now_count_car = 0;
 		now_count = 0;
 		if( max_count_bg > 1 ){
 			next_count_bg = 1;
 		}
 		if( max_count > 1 ){
 			next_count = 1;
 		}

 		/*
 		 * Bitmapの読み込み
 		 */
 		bmBg.load(prev_count_bg);
 		if( now_count_bg != prev_count_bg ){
 			bmBg.load(now_count_bg);
 		}

 		bmCar.load(now_count_car);

 		bm.load(prev_count);
 		if( now_count != prev_count ){
 			bm.load(now_count);
 		}
 	}

	/*
	 * スレッドの実行
	 */
 	@Override 
 	public void run() {
 		Log.d(CLASS_NAME, "run()");
		/*
		 * 処理開始時間の取得
		 */
		now_msec = System.currentTimeMillis();
		// prev_msec marks the start of the current frame; the wait time is measured from it.
		prev_msec = now_msec;
		
		/*
		 * メインループ
		 */
		while( exec_flag ){
			
			/*
			 * アニメーションの描画
			 */
			if( pause_flag == false ){
				// lockCanvas returns null when the surface is not ready; then the frame is skipped
				// but the sleep below still runs.
				Canvas canvas = holder.lockCanvas();
				if( canvas != null ){
					draw( canvas );
					holder.unlockCanvasAndPost( canvas );
				}
			
				try {
					/*
					 * GC
					 */
					System.gc();
					
					/*
					 * 1フレーム分の待ち時間
					 */
					now_msec = System.currentTimeMillis();
					// Sleeps off what is left of the 66 ms frame: a draw taking 20 ms gives 46 ms
					// of sleep; a draw over 66 ms gives none and the next frame starts late.
					long wait_msec = FRAME_MSEC - (now_msec-prev_msec);
					if( wait_msec > 0 ){
						Thread.sleep(wait_msec);
					}
				}catch( Exception e ){
					// Includes the InterruptedException from surfaceDestroyed's interrupt, which
					// cuts the sleep short so the loop can see exec_flag false.
					e.printStackTrace();
				}finally{
					/*
					 * 次の周期の為の処理開始時間
					 */
					prev_msec = System.currentTimeMillis();
				}
			}
		}
 		// With the counts zeroed, a later draw call paints only bg.
 		max_count = 0;
		max_count_car = 0;
		max_count_bg = 0;
 	}
 	
 	/*
 	 * 描画ルーチン
 	 */
 	@Override
 	public void draw( Canvas c ){
 		// Clears the surface each frame, then paints bg, car, background layer and meter in that
 		// order, each later one on top.
 		c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		if( bg != null ){
			Rect src = new Rect(0, 0, bg.getWidth(), bg.getHeight());
			RectF dest = new RectF(0, 0, width, height);
			c.drawBitmap(bg, src, dest, null);
		}
		
 		// Only the meter count gates all layers; once run or surfaceDestroyed zeroes it, only bg
 		// is drawn.
 		if( max_count > 0 ){
			Bitmap bmpc = bmCar.getBitmap(now_count_car);
		 	if( bmpc != null ){
				Rect src = new Rect(0, 0, bmpc.getWidth(), bmpc.getHeight());
				RectF dest = new RectF(dx_car, dy_car, dx_car+width_car, dy_car+height_car);
				c.drawBitmap(bmpc, src, dest, null);
		 	}
		 	
			// Falls back to the previous frame if the current one was evicted from the LRU cache
			// or not yet loaded.
			Bitmap bmp_bg = bmBg.getBitmap(now_count_bg);
		 	if( bmp_bg == null ){
		 		bmp_bg = bmBg.getBitmap(prev_count_bg);
		 	}
		 	if( bmp_bg != null ){
				Rect src = new Rect(0, 0, bmp_bg.getWidth(), bmp_bg.getHeight());
				RectF dest = new RectF(dx_bg, dy_bg, dx_bg+width_bg, dy_bg+height_bg);
				c.drawBitmap(bmp_bg, src, dest, null);
		 	}
		 	
			Bitmap bmp = bm.getBitmap(now_count);
		 	if( bmp == null ){
		 		bmp = bm.getBitmap(prev_count);
		 	}
		 	if( bmp != null ){
				Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
				RectF dest = new RectF(dx, dy, dx+width, dy+height);
				c.drawBitmap(bmp, src, dest, null);
		 	}

		 	//アニメスライド用
		 	prev_count_bg = now_count_bg;
		 	now_count_bg = next_count_bg;
		 	next_count_bg++;
		 	next_count_bg++;
			prev_count = now_count;
			now_count = next_count;
			next_count++;
			next_count++;
			next_count++;

			// With 5 background frames: now 1, next 3 → now 3, next 5, which wraps to 0 when
			// looping.
			if( next_count_bg >= max_count_bg ){
				if(loop_flag == true){
					next_count_bg  = 0;
				}else{
					// Played once, the background layer stays on the frame it shows.
					next_count_bg = now_count_bg;
				}
			}
		 	
		 	if( next_count >= max_count ){
		 		if( loop_flag == false)
		 		{
			 		/*
			 		 * アニメ終了
			 		 */
			 		exec_flag = false;
			 		// Returns without preloading; run leaves its loop at the next check of
			 		// exec_flag.
			 		pause_flag = false;
			 		return;
		 		}else{
			 		next_count = 0;
			 		
			 		//型式を切り替え、車種をランダムで選ぶ
			 		Random rnd = new Random();
			 		// Flips type_id between 0 and 1 and picks model_id in 0..6; updateflag and the
			 		// handler message let MainActivity react on the handler's thread. The meter
			 		// set itself changes only when setNowCount is called.
			 		if(MainActivity.type_id == 0){
			 			MainActivity.type_id = 1;
			 		}else{
			 			MainActivity.type_id = 0;
			 		}
			 		MainActivity.model_id = rnd.nextInt(7);
					MainActivity.updateflag = 1;
	    			handler.sendEmptyMessage(0);

		 		}
		 	}
		 	
			// Preloads the next frames so the following draw finds them cached; a failed load
			// throws out of draw and ends run.
			if( next_count_bg != now_count_bg ){
				bmBg.load(next_count_bg);
			}
		 	if( next_count != now_count ){
		 		bm.load(next_count);
		 	}
		}
 	}
 	
	/*
	 * onSurfaceChanged()のCallbackハンドラ
	 */
	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ){
		Log.d(CLASS_NAME, "surfaceChanged(" + width + ", " + height +")");

		// surfaceChanged can fire several times; the null check keeps a single drawing thread
		// until surfaceDestroyed clears it.
		if( thread == null ){
			exec_flag = true;
			thread = new Thread(this);
			thread.start();
		}
	}
	
	/*
	 * onSurfaceCreated()のCallbackハンドラ
	 */
	public void surfaceCreated( SurfaceHolder holder ){
		Log.d(CLASS_NAME, "surfaceCreated()");
	}
	
 	/*
 	 * onSurfaceDestroyedのCallbackハンドラ
 	 */
 	public void surfaceDestroyed( SurfaceHolder holder ){
		Log.d(CLASS_NAME, "surfaceDestroyed()");
		if( thread != null ){
	 		try {
	 			// Zeroed counts make later draw calls skip the layers; interrupt wakes a sleeping
	 			// thread, join waits at most 1 s, and nulling thread lets the next surfaceChanged
	 			// start a fresh one.
	 			max_count = 0;
	 			max_count_bg = 0;
	 			max_count_car = 0;

		 		exec_flag = false;
		 		pause_flag = false;
		 		
	 			thread.interrupt();
				thread.join(1000);
				thread = null;
	 		}catch( Exception e ){
	 			e.printStackTrace();
	 		}
		}
 	}
 	
 	/*
 	 * BitmapManager
 	 */
 	private class BitmapManagerMeter {
 		/**
 		 * Used when a caller passes cache <= 0; it divides the memory budget and is not a frame
 		 * count.
 		 */
 		private final static int DEFAULT_CACHE = 2;
 		
 		private LruCache<Integer, Bitmap> bmp_cache = null;
 		private ArrayList<String> bmp_list = null;
 		private BitmapFactory.Options bmp_opts = null;
 		
 		/*
 		 * コンストラクタ
 		 */
		public BitmapManagerMeter(Context context, String anim_list[], int cache){
			if( cache <= 0 ){
				cache = DEFAULT_CACHE;
			}
			
			ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			int mem_cls = am.getMemoryClass();
			// Budget in bytes: memoryClass MiB divided by cache, e.g. 64 MiB with cache 8 gives
			// 8,388,608 bytes.
			int mem_size = 1024*1024 * mem_cls / cache;
			Log.d(CLASS_NAME, "mem_cls[" + mem_cls + "] mem_size[" + mem_size + "]");
			
			bmp_cache = new LruCache<Integer, Bitmap>(mem_size) {
				@Override
				protected int sizeOf(Integer key, Bitmap bmp) {
					// Counts each entry by its pixel bytes, so the cache limit is in bytes rather
					// than entries.
					return( bmp.getRowBytes() * bmp.getHeight() );
				}
			};
			
			bmp_list = new ArrayList<String>();
			if( anim_list != null && anim_list.length > 0 ){
				for( String anim : anim_list ){
					bmp_list.add(anim);
				}
			}
			
			final String LOW_CACHE_MODEL[] = {
				// 低メモリ扱いで画像を読み込む機種
				"INFOBAR A01", "IS05"
			};
			
			boolean low_cache = false;
			for( String model : LOW_CACHE_MODEL ){
				// Exact, case-sensitive match against Build.MODEL.
				low_cache |= model.equals(Build.MODEL);
			}
			
			bmp_opts = new BitmapFactory.Options();
			bmp_opts.inPurgeable = true;
			bmp_opts.inScaled = false;
			bmp_opts.inSampleSize = 1; 
			// Lower-memory devices get 2-byte RGB_565 pixels; below 32 MiB or on listed models the
			// image is also decoded at half width and height, a quarter of the pixels.
			if( mem_cls < 64 || low_cache ){
				bmp_opts.inPreferredConfig = Bitmap.Config.RGB_565;
			}
			if( mem_cls < 32 || low_cache ){
				bmp_opts.inSampleSize = 2;
			}
		}
		
		/*
		 * Bitmapの取得
		 */
		public Bitmap getBitmap(int id){
			// Returns null when the frame was never loaded or has been evicted; draw then falls
			// back to another index.
			return( bmp_cache.get(id) );
		}
		
		/*
		 * Bitmapの読み込み
		 */
		public void load( int id ){
			// Decodes only on a cache miss, from workDir/<name>.png where name is the id-th list
			// entry. Any failure requests a GC and is rethrown as an unchecked RuntimeException.
			if( bmp_cache.get(id) == null ){
				try {
					bmp_cache.put(id, BitmapFactory.decodeFile(TitleActivity.workDir + "/" + bmp_list.get(id) + ".png", bmp_opts));
				}catch(Exception e){
					System.gc();
					throw new RuntimeException(e.toString());
				}
			}
		}
 	}

}
