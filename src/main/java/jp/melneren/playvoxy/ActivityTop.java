/*
 * Runs a timed memory game over background videos: each level plays a looping clip, fades in a
 * level image, flashes numbered markers at fixed spots one after another, then gives the player
 * QuestMsec (5000 ms) to tap those spots in the same order. Control moves through media and
 * animation callbacks rather than a loop: play() loads a clip, its prepared callback calls
 * message(), the message fade-out calls question(), the last marker fade-out calls
 * message(MessageStart), and that fade-out arms touch input and the countdown runnable. A full run
 * of hits calls next(), which plays the level's one-shot result clip, and that clip's completion
 * calls next() again; a miss or a timeout replays the same step. The fields step, touch_flag,
 * touch_now, touch_max, limit_msec and rate_w/rate_h are the state shared by all these callbacks.
 * A slide-in menu bar opens the other screens, and onCreate records in shared preferences that
 * this screen was entered.
 */
package jp.melneren.playvoxy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class ActivityTop extends Activity {
	/**
	 * Name of the preferences file; the three keys below are int flags inside it, and onCreate
	 * writes only TopMode, set to 1.
	 */
	private static String SP_PLAY_KEY = "VoxySharedPreferences";
	private static String SP_PLAY_KEY1 = "PanelMode";       //パネルレーモードの中にいるかどうかのチェック
	private static String SP_PLAY_KEY2 = "SlideDoorMode";   //スライドドアモードの中にいるかどうかのチェック
	private static String SP_PLAY_KEY3 = "TopMode";         //天井モードの中にいるかどうかのチェック

	/**
	 * Tag for every Log call in this class.
	 */
	private static final String CLASS_NAME = ActivityTop.class.getName();
	/**
	 * Period in ms of the countdown runnable; each tick also refreshes the progress bar, so a 5000
	 * ms limit takes about 100 ticks.
	 */
	private static final int UpdateMsec = 50;

	// Message ID List
	private static final int MessageNone = 0;
	/**
	 * Message ids are indexes into MessageId below, so each must stay within that array's length;
	 * MessageNone (0) has no image and hides the message view instead.
	 */
	private static final int MessageLevel1 = 1;
	private static final int MessageLevel2 = 2;
	private static final int MessageLevel3 = 3;
	private static final int MessageLevel4 = 4;
	private static final int MessageLevel5 = 5;
	private static final int MessageLevel6 = 6;
	private static final int MessageProcess = 7;
	private static final int MessageStart = 8;
	private static final int MessageMiss = 9;
	private static final int MessageOver = 10;
	private static final int MessageClear = 11;

	// Number Touch Area Params
	private static final int OvalRadius = 60;
	/**
	 * Rings are placed by subtracting OvalRadius times density from the marker center, while
	 * numbers subtract half of NumberWidth/NumberHeight unscaled.
	 */
	private static final int OvalDiameter = OvalRadius + OvalRadius;
	private static final int NumberWidth = 60;
	private static final int NumberHeight = 60;
	private static final int NumberRadius = 60;
	/**
	 * Hit radius squared (60 * 60 = 3600), compared with the squared tap distance so no square
	 * root is needed; it is in screen pixels and is not scaled by density.
	 */
	private static final int NumberSquare = NumberRadius * NumberRadius;
	/**
	 * Time allowed per quiz in ms, and also the progress bar maximum, so the bar runs from full
	 * down to empty.
	 */
	private static final int QuestMsec = 5000;

	// Video Mode List
	private static final int Video71Loop = 0;
	/**
	 * Video modes are the steps: they index VideoFile, VideoLoop and NumQuest in parallel, so
	 * those three arrays must keep the same length (13). Even steps are looping quiz clips, odd
	 * steps their one-shot result clips, and step 12 replays top8_1 with the retry panel shown.
	 */
	private static final int Video71Result = 1;
	private static final int Video72Loop = 2;
	private static final int Video72Result = 3;
	private static final int Video73Loop = 4;
	private static final int Video73Result = 5;
	private static final int Video81Loop = 6;
	private static final int Video81Result = 7;
	private static final int Video82Loop = 8;
	private static final int Video82Result = 9;
	private static final int Video83Loop = 10;
	private static final int Video83Result = 11;
	private static final int Video81Finish = 12;

	//メニューボタン用定義
	private static final int MENU_HOME  = 0;
	/**
	 * Values for initMenu marking which menu button stands for the current screen; this activity
	 * passes MENU_TOP.
	 */
	private static final int MENU_FRONT = 1;
	private static final int MENU_LEFT  = 2;
	private static final int MENU_TOP   = 3;
	private static final int MENU_RIGHT = 4;

	// Video File Name List
	private static final String VideoFile[] = {
		"top7_1",
		"top7_1r",
		"top7_2",
		"top7_2r",
		"top7_3",
		"top7_3r",
		"top8_1",
		"top8_1r",
		"top8_2",
		"top8_2r",
		"top8_3",
		"top8_3r",
		"top8_1",
	};

	// Video Loop Flag List
	private static final boolean VideoLoop[] = new boolean[] {
		true,
		false,
		true,
		false,
		true,
		false,
		true,
		false,
		true,
		false,
		true,
		false,
		true
	};

	// Press ID List
	private static final int NumId[] = new int[] {
		R.id.top_number_1,
		R.id.top_number_2,
		R.id.top_number_3,
		R.id.top_number_4,
		R.id.top_number_5,
		R.id.top_number_6
	};

	// Press ID List
	private static final int OvalId[] = new int[] {
		R.id.top_oval_1,
		R.id.top_oval_2,
		R.id.top_oval_3,
		R.id.top_oval_4,
		R.id.top_oval_5,
		R.id.top_oval_6
	};

	// Number Position List
	private static class NumPos {
		/**
		 * Marker center in video pixel coordinates; it is multiplied by rate_w/rate_h to get
		 * screen pixels.
		 */
		public int x;
		public int y;
		public NumPos(int x, int y) {
			this.x = x;
			this.y = y;
		}
	};
	/**
	 * Marker centers per step, in the order they must be tapped; null rows are steps without a
	 * quiz and make question() return early. A row may hold at most six entries, because
	 * question() uses the row index into image_number, which has six views.
	 */
	private static final NumPos[][] NumQuest = new NumPos[][] {
		{ new NumPos(530, 255), new NumPos(430, 255), new NumPos(435, 135), new NumPos(525, 135), },
		null,
		{ new NumPos(390, 120), new NumPos(440, 290), new NumPos(570, 120), new NumPos(515, 290), },
		null,
		{ new NumPos(440, 260), new NumPos(525, 135), new NumPos(515, 260), new NumPos(435, 135), },
		null,
		{ new NumPos(425, 275), new NumPos(435, 135), new NumPos(525, 135), new NumPos(535, 275), },
		null,
		{ new NumPos(575, 120), new NumPos(425, 255), new NumPos(385, 120), new NumPos(535, 255), },
		null,
		{ new NumPos(425, 245), new NumPos(535, 245), new NumPos(530, 345), new NumPos(430, 345), new NumPos(525, 135), new NumPos(435, 135), },
		null,
		null,
	};

	// Message Image List
	private static final int MessageId[] = new int[] {
		0,
		R.drawable.t3,
		R.drawable.t4,
		R.drawable.t5,
		R.drawable.t6,
		R.drawable.t7,
		R.drawable.t8,
		R.drawable.t2,
		R.drawable.t9,
		R.drawable.t10,
		R.drawable.t11,
		R.drawable.t12,
	};

	//左下のメニューボタン関連の定義
	private Animation mAMenuAnimOn;     //左下にあるメニューボタンを押すと動く、メニューバーの生成・消去アニメーション
	/**
	 * Played when the bar hides; it shares animMenuListener with mAMenuAnimOn, so both set and
	 * clear mMenuAnimFlag.
	 */
	private Animation mAMenuAnimOff;

	private ImageButton mIBMenuOn;      //左下にある、メニューボタン（押すとメニューバーが出てくる）のタッチ処理に使う
	private ImageButton mIBMenuOff;     //メニューバーを消すボタンのタッチ処理に使う

	private MediaPlayer mMp3mp = null; //音データの再生に使う
	private View mVMenu;             //メニューバーの横棒のこと

	/**
	 * Screen id set by initMenu; each menu button compares it with its own id to decide between
	 * closing the bar and opening another screen.
	 */
	private int    mViewMode = 0;
	private boolean  mSlideFlag = false;
	private boolean  mMenuAnimFlag = false;    //メニューバーのアニメーション中かどうかのチェック

	private VideoView mVvSideView;

	// Layouts & Images
	protected Handler handler = null;
	/**
	 * Held from onResume to onPause so the screen stays bright during play.
	 */
	protected PowerManager.WakeLock wakelock = null;
	protected RelativeLayout layout = null;
	protected RelativeLayout layout_touch = null;
	protected RelativeLayout layout_interface = null;
	/**
	 * Panel shown when step 12 is prepared; its retry button restarts from step 0.
	 */
	protected LinearLayout layout_retry = null;
	/**
	 * Pause overlay; its visibility also serves as the paused state read by the countdown runnable
	 * and the pause/restart buttons.
	 */
	protected RelativeLayout layout_restart = null;
	/**
	 * Full-screen background player; its prepared and completion listeners are replaced on every
	 * play() call.
	 */
	protected WidgetVideoView video_bg = null;
	protected ImageView button_exit = null;
	protected ImageView button_pause = null;
	protected ImageView button_menu = null;
	protected ImageView image_message = null;
	protected ImageView image_finish = null;
	protected ImageView button_restart = null;
	protected ImageView button_retry = null;
	/**
	 * Countdown bar with maximum QuestMsec, updated by run_limit.
	 */
	protected ProgressBar progress_time = null;
	/**
	 * One number view per marker slot, indexed like the NumQuest rows and se_touch.
	 */
	protected ImageView image_number[] = null;
	/**
	 * Ring flashed over a hit marker; when the ring of the last marker finishes fading, next() is
	 * called.
	 */
	protected ImageView image_oval[] = null;
	private View mVPause;
	private ImageButton mIBPause;
	private ImageButton mIBPauseRelease;
	private ImageButton mIBArrowR;
	private ImageButton mIBSlideDoor;

	// V&V Player
	protected MediaPlayer bgm_loop = null;
	/**
	 * Created in onCreate and released in onDestroy.
	 */
	protected MediaPlayer se_error = null;
	/**
	 * One player per marker slot, so each hit sound starts on its own player.
	 */
	protected MediaPlayer [] se_touch = null;

	// Screen and Video Size/Density
	protected int screen_w = 0;
	protected int screen_h = 0;
	protected float density = 0.0f;
	protected int video_w = 0;
	protected int video_h = 0;
	/**
	 * Screen-to-video scale, set in the prepared callback before any quiz of that clip; e.g. a
	 * 1920x1080 screen over a 960x540 video gives 2.0 each, so marker (530, 255) lands at (1060,
	 * 510).
	 */
	protected float rate_w = 0.0f;
	protected float rate_h = 0.0f;

	// Timer&Process Vars
	protected int step = 0;
	/**
	 * True only while taps are accepted: set when the MessageStart fade ends, cleared on the last
	 * hit, a miss, a timeout or a new play(). The countdown stops reposting itself once it is
	 * false.
	 */
	protected boolean touch_flag = false;
	/**
	 * Index of the marker the player must tap next.
	 */
	protected int touch_now = 0;
	/**
	 * Number of markers in the current row.
	 */
	protected int touch_max = 0;
	/**
	 * Time of the previous countdown tick; it is updated even while paused, so paused time is
	 * never subtracted.
	 */
	protected long prev_msec = 0;
	protected int limit_msec = 0;
	/**
	 * Posts itself again every UpdateMsec while touch_flag stays true.
	 */
	protected Runnable run_limit = null;

	/**
	 * Body type from the starting intent, passed on to each screen this one opens except the title
	 * screen.
	 */
	private String mBodyType = null;

	private View.OnClickListener onClickImageButtonMenuOn = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Clicks are ignored while mMenuAnimFlag is set, that is between the start and end of
			// either menu animation.
			if (!mMenuAnimFlag) {
				mVMenu.setVisibility(View.VISIBLE);
				mVMenu.startAnimation(mAMenuAnimOn);	// メニューバーの表示アニメを開始
			}
		}
	};

	private View.OnClickListener onClickImageButtonMenuOff = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (!mMenuAnimFlag) {
				mVMenu.setVisibility(View.GONE);
				mVMenu.startAnimation(mAMenuAnimOff);	//メニューの非表示アニメを開始する
			}
		}
	};

	//すべてのメニューアニメーションに共通のイベントを記述する
	private Animation.AnimationListener animMenuListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation arg0) {
			mMenuAnimFlag = false;   //アニメーション中フラグをOFFにする
		}
		@Override
		public void onAnimationRepeat(Animation arg0) {
		}
		@Override
		public void onAnimationStart(Animation arg0) {
			mMenuAnimFlag = true;    //アニメーション中フラグをオンにする
		}
	};

	/**
	 * Finds the views, wires the touch and button handlers, creates the sound effects, measures
	 * the screen, builds the countdown and only then starts step 0, because play() and the
	 * callbacks it triggers use these views, sizes and players.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top);
		Context context = getApplicationContext();

		handler = new Handler();

		layout = (RelativeLayout)findViewById(R.id.activity_top_layout);
		layout_touch = (RelativeLayout)layout.findViewById(R.id.top_layout_touch);
		layout_interface = (RelativeLayout)layout.findViewById(R.id.top_layout_interface);
		layout_retry = (LinearLayout)layout.findViewById(R.id.top_layout_retry);
		layout_restart = (RelativeLayout)layout.findViewById(R.id.top_layout_restart);
		video_bg = (WidgetVideoView)layout.findViewById(R.id.top_video_bg);
		button_exit = (ImageView)layout.findViewById(R.id.top_button_exit);
		button_pause = (ImageView)layout.findViewById(R.id.top_button_pause);
		button_menu = (ImageView)layout.findViewById(R.id.top_button_menu);
		image_message = (ImageView)layout.findViewById(R.id.top_image_message);
		image_finish = (ImageView)layout.findViewById(R.id.top_image_finish);
		button_restart = (ImageView)layout.findViewById(R.id.top_button_restart);
		button_retry = (ImageView)layout.findViewById(R.id.top_button_retry);
		progress_time = (ProgressBar)layout.findViewById(R.id.top_progress_time);

		image_number = new ImageView[NumId.length];
		for (int icnt = 0; icnt < image_number.length; icnt ++)
			image_number[icnt] = (ImageView)layout.findViewById(NumId[icnt]);

		image_oval = new ImageView[OvalId.length];
		for (int icnt = 0; icnt < image_oval.length; icnt ++)
			image_oval[icnt] = (ImageView)layout.findViewById(OvalId[icnt]);

		//レイアウトを取得して、デフォルトで隠す（横棒を隠す）
		mVMenu = getLayoutInflater().inflate(R.layout.menu, null);
		// Added over the game layout so the bar draws on top; its buttons are then found through
		// findViewById on the activity.
		addContentView(mVMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mVMenu.setVisibility(View.GONE);

		Intent intent = getIntent();
		if (intent != null) {
			// If the starting intent carries no body_type extra, mBodyType stays null; the
			// fallback name is used only when there is no intent.
			mBodyType = intent.getStringExtra("body_type");
		} else {
			mBodyType = "aearo_ageha";
		}

		// Returns true only for ACTION_UP while touch_flag is set; every other event is reported
		// as unhandled.
		layout_touch.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean rc = false;
				if ((touch_flag) && (event.getAction() == MotionEvent.ACTION_UP)) {
					float tx = event.getX();
					float ty = event.getY();
					// NumQuest[step] is non-null here because touch_flag is only set after
					// question() laid out a non-null row for this step.
					NumPos np = NumQuest[step][touch_now];
					float cx = np.x * rate_w;
					float cy = np.y * rate_h;
					float dx = cx - tx;
					float dy = cy - ty;
					Log.d(CLASS_NAME, "touch pos(" + tx + ", " + ty + ") center pos(" + cx + "," + cy + ") diff(" + dx + ", " + dy + ")");
					// Example: center (1060, 510) and a tap at (1100, 540) give dx -40, dy -30, sq
					// 2500 <= 3600, a hit; a tap at (1110, 560) gives sq 5000, a miss.
					float sq = (dx * dx) + (dy * dy);
					Log.d(CLASS_NAME, "sq[" + sq + "] NumberSquare[" + NumberSquare + "]");
					if (sq <= NumberSquare) {
						// Hit: plays the sound of this marker slot.
						se_touch[touch_now].start();

						// 押されたボタンを点灯・消灯
						final int id = touch_now;
						// The ring waits 100 ms, then fades over 900 ms; only the last marker's
						// ring calls next() when it ends, so the step changes about a second after
						// the final hit.
						AlphaAnimation oval_anim = new AlphaAnimation(1.0f, 0.0f);
						oval_anim.setStartOffset(100);
						oval_anim.setDuration(900);
						oval_anim.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationEnd(Animation arg0) {
								image_oval[id].setAnimation(null);
								image_oval[id].setVisibility(View.GONE);
								// touch_max is read when the ring ends; play() only resets it when
								// the next clip is set.
								if (id == (touch_max - 1))
									next();
							}
							public void onAnimationRepeat(Animation animation) {
							}
							public void onAnimationStart(Animation animation) {
							}
						});
						// Translation moves the ring's top-left corner so its center sits on the
						// marker center.
						float ox = cx - OvalRadius * density;
						float oy = cy - OvalRadius * density;
						image_oval[id].setTranslationX(ox);
						image_oval[id].setTranslationY(oy);
						image_oval[id].setVisibility(View.VISIBLE);
						image_oval[id].startAnimation(oval_anim);

						// 押されたボタンのラベル点灯
						AlphaAnimation num_anim = new AlphaAnimation(0.0f, 1.0f);
						// The hit number fades in over 100 ms and stays visible until play() or
						// question() hides it.
						num_anim.setDuration(100);
						num_anim.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationEnd(Animation arg0) {
								image_number[id].setAnimation(null);
							}
							public void onAnimationRepeat(Animation animation) {
							}
							public void onAnimationStart(Animation animation) {
							}
						});
						image_number[id].startAnimation(num_anim);
						image_number[id].setVisibility(View.VISIBLE);

						// After the last hit touch_flag goes false, which stops the countdown at
						// its next tick and blocks further taps.
						touch_now ++;
						if (touch_now >= touch_max)
							touch_flag = false;
					}
					else {
						// A tap outside the radius ends the attempt at once: error sound, the miss
						// message, and after its fade play(step) restarts this step from its level
						// message.
						se_error.start();
						message(MessageMiss);
						touch_flag = false;
					}
					rc = true;
				}
				return rc;
			}
		});

		// Goes back to MainActivity with the same body type and closes this screen.
		button_exit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(CLASS_NAME, "exit");
				Intent intent = new Intent(ActivityTop.this, MainActivity.class);
				intent.putExtra("body_type", mBodyType);
				startActivity(intent);
				finish();
			}
		});

		// Acts only when not already paused; the countdown keeps ticking but stops subtracting
		// while layout_restart is visible.
		button_pause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(CLASS_NAME, "pause");
				if (layout_restart.getVisibility() == View.GONE) {
					layout_restart.setVisibility(View.VISIBLE);
					button_restart.setVisibility(View.VISIBLE);
					video_bg.pause();
					bgm_loop.pause();
				}
			}
		});

		// button_menu and mIBMenuOn are both top_button_menu, so the listener set later in
		// onCreate replaces this one.
		button_menu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(CLASS_NAME, "menu");
			}
		});

		// Acts only while paused and restarts the video and the music.
		button_restart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(CLASS_NAME, "restart ");
				if (layout_restart.getVisibility() != View.GONE) {
					layout_restart.setVisibility(View.GONE);
					button_restart.setVisibility(View.GONE);
					video_bg.start();
					bgm_loop.start();
				}
			}
		});

		button_retry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				layout_retry.setVisibility(View.GONE);
				// Restarts the game from the first quiz clip; play() also hides the retry panel.
				step = Video71Loop;
				play(step);
			}
		});

		/*
		 * 押下不正音
		 */
		se_error = MediaPlayer.create(context, Uri.parse(TitleActivity.workDir + "/error.mp3"));
		// Sounds come from files under TitleActivity.workDir, not from packaged resources.
		se_error.setLooping(false);
		se_touch = new MediaPlayer[image_number.length];
		// One touch player per number view.
		for (int icnt = 0; icnt < se_touch.length; icnt ++) {
			/*
			 * ボタン押下音
			 */
			se_touch[icnt] = MediaPlayer.create(this, Uri.parse(TitleActivity.workDir + "/touched.mp3"));
			se_touch[icnt].setLooping(false);
		}

		// 画面縦横サイズ取得
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		// Display size in pixels, used for the video dimension and the rate_w/rate_h scale.
		screen_w = wm.getDefaultDisplay().getWidth();
		screen_h = wm.getDefaultDisplay().getHeight();

		// 画面density取得
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// Density scale used for the ring offsets.
		density = dm.density;
		Log.d(CLASS_NAME, "screen[" + screen_w + ", " + screen_h + "] density[" + density + "]");

		// 初期レイアウトの設定
		video_bg.setDimension(screen_w, screen_h);
		// Bar starts full.
		progress_time.setMax(QuestMsec);
		progress_time.setProgress(QuestMsec);

		step = Video71Loop;
		// Countdown: on each tick it subtracts the time since the previous tick, e.g. 5000 after a
		// 50 ms tick becomes 4950, and stops when touch_flag is false.
		run_limit = new Runnable() {
			public void run() {
				if (touch_flag) {
					long now_msec = System.currentTimeMillis();
					// While paused the elapsed time is dropped, but prev_msec still advances
					// below, so resuming does not subtract the pause.
					if (layout_restart.getVisibility() == View.GONE)
						limit_msec -= (int)(now_msec - prev_msec);
					prev_msec = now_msec;
					// Timeout empties the bar, shows the over message and disables taps; that
					// message's fade-out replays the step.
					if (limit_msec <= 0) {
						progress_time.setProgress(0);
						message(MessageOver);
						touch_flag = false;
					} else {
						progress_time.setProgress(limit_msec);
						handler.postDelayed(run_limit, UpdateMsec);
					}
				}
			}
		};

		// つぎ動画再生とメッセージ表示へ
		play(step);

		// メニューバー表示
		mIBMenuOn = (ImageButton)findViewById(R.id.top_button_menu);
		// Replaces the log-only listener set earlier on the same view.
		mIBMenuOn.setOnClickListener(onClickImageButtonMenuOn);

		//メニューバー非表示
		mIBMenuOff = (ImageButton)findViewById(R.id.button_menu_off);
		mIBMenuOff.setOnClickListener(onClickImageButtonMenuOff);

		//メニュー処理の初期化
		initMenu(MENU_TOP);
		// commit writes synchronously; this class sets TopMode to 1 and never clears it.
		SharedPreferences   sp = getSharedPreferences(SP_PLAY_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor sp_editor = sp.edit();
		sp_editor.putInt(SP_PLAY_KEY3 , 1);      //天井モードであることを示す
		sp_editor.commit();
	}

	/**
	 * Stores the screen id, loads the bar's show/hide animations and wires the five bar buttons;
	 * must run after mVMenu is added, since the buttons are found inside it.
	 */
	void initMenu(int view) {
		mViewMode = view;    //引数のmodeが画面のモードを決めている

		//ON,OFFアニメーションの設定
		mAMenuAnimOn = AnimationUtils.loadAnimation(this, R.anim.menu_on);   //リソースのanim/menu_on.xmlが読まれる
		// Both animations share one listener, so mMenuAnimFlag covers either direction.
		mAMenuAnimOn.setAnimationListener(animMenuListener);
		mAMenuAnimOff = AnimationUtils.loadAnimation(this, R.anim.menu_off); //リソースのanim/menu_off.xmlが読まれる
		mAMenuAnimOff.setAnimationListener(animMenuListener);

		//家ボタンの処理
		ImageButton  button_menu_home = (ImageButton)findViewById(R.id.button_menu_home_off);
		// Each bar button closes the bar if it stands for the current screen, otherwise opens its
		// screen and finishes this one; home opens TitleActivity without the body type, the others
		// pass mBodyType. Here the top button only closes the bar because mViewMode is MENU_TOP.
		button_menu_home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!mMenuAnimFlag) {
					if (mViewMode == MENU_HOME) {
						mVMenu.setVisibility(View.GONE);
						mVMenu.startAnimation(mAMenuAnimOff);
					} else {
						Intent i = new Intent(ActivityTop.this, TitleActivity.class);
						startActivity(i);
						finish();
					}
				}
			}
		});

		//左端のボタンの処理
		ImageButton button_menu_front = (ImageButton)findViewById(R.id.button_menu_front_off);
		button_menu_front.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!mMenuAnimFlag) {
					if (mViewMode == MENU_FRONT) {
						mVMenu.setVisibility(View.GONE);
						mVMenu.startAnimation(mAMenuAnimOff);
					} else {
						Intent i = new Intent(ActivityTop.this, MainActivity.class);
						i.putExtra("body_type", mBodyType);
						startActivity(i);
						finish();
					}
				}
			}
		});

		//左から二つ目のボタンの処理
		ImageButton button_menu_left = (ImageButton)findViewById(R.id.button_menu_left_off);
		button_menu_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!mMenuAnimFlag) {
					if (mViewMode == MENU_LEFT) {
						mVMenu.setVisibility(View.GONE);
						mVMenu.startAnimation(mAMenuAnimOff);
					} else {
						Intent i = new Intent(ActivityTop.this, SlideDoorActivity.class);
						i.putExtra("body_type", mBodyType);
						startActivity(i);
						finish();
					}
				}
			}
		});

		//左から三つ目のボタンの処理
		ImageButton button_menu_top = (ImageButton)findViewById(R.id.button_menu_top_off);
		button_menu_top.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!mMenuAnimFlag) {
					if (mViewMode == MENU_TOP) {
						mVMenu.setVisibility(View.GONE);
						mVMenu.startAnimation(mAMenuAnimOff);
					} else {
						Intent i = new Intent(ActivityTop.this, ActivityTop.class);
						i.putExtra("body_type", mBodyType);
						startActivity(i);
						finish();
					}
				}
			}
		});

		//右端のボタンの処理
		ImageButton button_menu_right = (ImageButton)findViewById(R.id.button_menu_right_off);
		button_menu_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!mMenuAnimFlag) {
					if (mViewMode == MENU_RIGHT) {
						mVMenu.setVisibility(View.GONE);
						mVMenu.startAnimation(mAMenuAnimOff);
					} else {
						Intent i = new Intent(ActivityTop.this, PanelActivity.class);
						i.putExtra("body_type", mBodyType);
						startActivity(i);
						finish();
					}
				}
			}
		});

		//Viewごとのボタン点灯処理
		if (mViewMode == MENU_HOME) {
			// Lights only the button matching mViewMode, since the five ids differ.
			button_menu_home.setImageResource(R.drawable.menu_bt_home_on);
		}
		if (mViewMode == MENU_FRONT) {
			button_menu_front.setImageResource(R.drawable.menu_bt_front_on);
		}
		if (mViewMode == MENU_LEFT) {
			button_menu_left.setImageResource(R.drawable.menu_bt_left_on);
		}
		if (mViewMode == MENU_TOP) {
			button_menu_top.setImageResource(R.drawable.menu_bt_top_on);
		}
		if (mViewMode == MENU_RIGHT) {
			button_menu_right.setImageResource(R.drawable.menu_bt_right_on);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Creates a fresh music player each time and releases it in onPause, so after returning the
	 * music starts from the beginning.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// BGMループ再生
		bgm_loop = MediaPlayer.create(this, Uri.parse(TitleActivity.workDir + "/top_bgm.mp3"));
		bgm_loop.setLooping(true);
		bgm_loop.start();

		// 画面点灯保持ON
		if (wakelock == null) {
			// SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness; the null check
			// avoids acquiring a second lock.
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			wakelock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, CLASS_NAME);
			wakelock.acquire();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// BGMループ停止
		if (bgm_loop != null) {
			// Released and nulled so onDestroy and the next onResume see no old player.
			bgm_loop.release();
			bgm_loop = null;
		}

		// 画面点灯保持OFF
		if (wakelock != null) {
			wakelock.release();
			wakelock = null;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Normally already null after onPause; the check avoids releasing twice.
		if (bgm_loop != null) {
			bgm_loop.release();
			bgm_loop = null;
		}
		// The sound effects live from onCreate to here.
		se_error.release();
		// Each touch player created in onCreate is released here.
		for (MediaPlayer se : se_touch) {
			se.release();
		}
	}

	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		// Back finishes the screen on key down and still passes the event to super.
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				finish();
			break;
		default:
			break;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Returns true without adding items, so the options menu stays empty.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Loads the clip for the given step; its prepared callback sets the scale and loop flag,
	 * starts playback and picks the follow-up, and its completion calls next().
	 */
	protected void play(final int step) {
		Log.d(CLASS_NAME, "play(" + step + ")");
		// Out-of-range steps are logged and ignored.
		if ((step < 0) || (step >= VideoFile.length)) {
			Log.d(CLASS_NAME, "play(" + step + ") illegal");
			return;
		}

		String file_path = TitleActivity.workDir + "/" + VideoFile[step] + ".mp4";
		// The listeners use this call's step parameter, which shadows the field.
		video_bg.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				video_w = mp.getVideoWidth();
				video_h = mp.getVideoHeight();
				// Scale is recomputed for every clip, so markers follow the size of the clip that
				// is playing.
				rate_w = (float)screen_w / (float)video_w;
				rate_h = (float)screen_h / (float)video_h;
				Log.d(CLASS_NAME, "screen[" + screen_w + ", " + screen_h + "]");
				Log.d(CLASS_NAME, "video[" + video_w + ", " + video_h + "]");
				Log.d(CLASS_NAME, "rate[" + rate_w + ", " + rate_h + "]");
				// Loop steps repeat until the quiz ends; result steps play once and then reach the
				// completion listener.
				mp.setLooping(VideoLoop[step]);
				mp.start();
				// Quiz steps show their level message, which chains into question(); result steps
				// show nothing; step 12 shows the retry panel.
				switch (step) {
				case Video71Loop: message(MessageLevel1); break;
				case Video72Loop: message(MessageLevel2); break;
				case Video73Loop: message(MessageLevel3); break;
				case Video81Loop: message(MessageLevel4); break;
				case Video82Loop: message(MessageLevel5); break;
				case Video83Loop: message(MessageLevel6); break;
				case Video81Finish: layout_retry.setVisibility(View.VISIBLE); break;
				default: break;
				}
			}
		});
		// For a result clip this moves on to the next quiz step.
		video_bg.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				next();
			}
		});
		// Setting the URI starts loading; onPrepared runs afterwards.
		video_bg.setVideoURI(Uri.parse(file_path));

		// メニュー要素非表示
		layout_retry.setVisibility(View.GONE);

		// クエスチョン要素非表示
		for (int icnt = 0; icnt < image_number.length; icnt ++)
			image_number[icnt].setVisibility(View.GONE);

		// Taps are refused until the new quiz's MessageStart fade ends.
		touch_flag = false;
		touch_now = 0;
		touch_max = 0;
	}

	/**
	 * Steps back one clip, never below step 0.
	 */
	protected void prev() {
		step --;
		if (step < Video71Loop)
			step = Video71Loop;
		play(step);
	}

	/**
	 * Advances one step; after step 12 it still increments but plays nothing.
	 */
	protected void next() {
		step ++;
		if (step < VideoFile.length)
			play(step);
	}

	/**
	 * Shows the image for mid with a fade in and out, then runs the follow-up for that id;
	 * MessageNone hides the view.
	 */
	protected void message(int mid) {
		Log.d(CLASS_NAME, "message(" + mid + ")");
		// Unknown ids are logged and ignored.
		if ((mid < 0) || (mid >= MessageId.length)) {
			Log.d(CLASS_NAME, "message(" + mid + ") illegal [0-" + MessageId.length + "]");
			return;
		}

		if (mid == MessageNone) {
			image_message.setAnimation(null);
			image_message.setVisibility(View.GONE);
		} else {
			image_message.setImageResource(MessageId[mid]);
			image_message.setVisibility(View.VISIBLE);
			// Fade-in of 500 ms, then the fade-out waits 1000 ms and runs 500 ms, so each message
			// is shown about 2 s before its follow-up runs.
			AlphaAnimation fadein = new AlphaAnimation(0.0f, 1.0f);
			fadein.setDuration(500);
			final AlphaAnimation fadeout = new AlphaAnimation(1.0f, 0.0f);
			fadeout.setStartOffset(1000);
			fadeout.setDuration(500);
			fadein.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation arg0) {
					Log.d(CLASS_NAME, "message fadein end");
					image_message.startAnimation(fadeout);
				}
				public void onAnimationRepeat(Animation animation) {
				}
				public void onAnimationStart(Animation animation) {
				}
			});

			// The follow-up is attached to the fade-out according to the message id.
			switch (mid) {
			case MessageLevel1:
			case MessageLevel2:
			case MessageLevel3:
			case MessageLevel4:
			case MessageLevel5:
			case MessageLevel6:
				// Level messages refill the bar, then start the marker display for the current
				// step.
				progress_time.setProgress(QuestMsec);
				fadeout.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation arg0) {
						Log.d(CLASS_NAME, "message fadeout end");
						message(MessageNone);
						// question() reads the step field at fade end, not the value when the
						// message started.
						question(step);
					}
					public void onAnimationRepeat(Animation animation) {
					}
					public void onAnimationStart(Animation animation) {
					}
				});
				break;
			case MessageProcess:
				fadeout.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation arg0) {
						Log.d(CLASS_NAME, "message fadeout end");
						message(MessageNone);
						question(step);
					}
					public void onAnimationRepeat(Animation animation) {
					}
					public void onAnimationStart(Animation animation) {
					}
				});
				break;
			// Start message: once faded, taps are armed, the limit is reset to QuestMsec and the
			// countdown is posted.
			case MessageStart:
				fadeout.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation arg0) {
						Log.d(CLASS_NAME, "message fadeout end");
						message(MessageNone);
						touch_flag = true;
						prev_msec = System.currentTimeMillis();
						limit_msec = QuestMsec;
						progress_time.setProgress(limit_msec);
						// First tick runs UpdateMsec after arming.
						handler.postDelayed(run_limit, UpdateMsec);
					}
					public void onAnimationRepeat(Animation animation) {
					}
					public void onAnimationStart(Animation animation) {
					}
				});
				break;
			// Miss and timeout both replay the current step from its level message.
			case MessageMiss:
			case MessageOver:
				fadeout.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation arg0) {
						Log.d(CLASS_NAME, "message fadeout end");
						message(MessageNone);
						play(step);
					}
					public void onAnimationRepeat(Animation animation) {
					}
					public void onAnimationStart(Animation animation) {
					}
				});
				break;
			// Clear only hides the image.
			case MessageClear:
				fadeout.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation arg0) {
						Log.d(CLASS_NAME, "message fadeout end");
						message(MessageNone);
					}
					public void onAnimationRepeat(Animation animation) {
					}
					public void onAnimationStart(Animation animation) {
					}
				});
				break;
			default: break;
			}
			image_message.startAnimation(fadein);
		}
	}

	/**
	 * Shows the markers of the given step one after another, then triggers the start message;
	 * returns early for steps without a row.
	 */
	protected void question(int step) {
		Log.d(CLASS_NAME, "question(" + step + ")");
		if (step >= NumQuest.length)
			return;
		NumPos[] np_list = NumQuest[step];
		if (np_list == null)
			return;
		// Hides all six slots, including those unused by a shorter row.
		for (int icnt = 0; icnt < image_number.length; icnt ++)
			image_number[icnt].setVisibility(View.GONE);

		// The counters are reset here so the touch handler checks this row from its first marker.
		touch_now = 0;
		touch_max = np_list.length;
		for (int icnt = 0; icnt < np_list.length; icnt ++) {
			NumPos np = np_list[icnt];
			final ImageView num = image_number[icnt];
			// Video coordinates to screen pixels with the scale from the current clip.
			float cx = np.x * rate_w;
			float cy = np.y * rate_h;
			// Offsets by half the number size so the view is centered on the marker.
			float nx = cx - (NumberWidth / 2);
			float ny = cy - (NumberHeight / 2);
			Log.d(CLASS_NAME, "num[" + icnt + "] center pos(" + cx + ", " + cy + ") num pos(" + nx + "," + ny + ")");
			num.setTranslationX(nx);
			num.setTranslationY(ny);
			num.setVisibility(View.VISIBLE);
			
			final int id = icnt;
			final AlphaAnimation fadein = new AlphaAnimation(0.0f, 1.0f);
			// Marker i fades in from i * 100 ms over 100 ms; with four markers the last appears
			// between 300 and 400 ms.
			fadein.setStartOffset(icnt * 100);
			fadein.setDuration(100);
			final AlphaAnimation fadeout = new AlphaAnimation(1.0f, 0.0f);
			// Each marker stays 1500 ms after its fade-in, then fades out over 100 ms.
			fadeout.setStartOffset(1500);
			fadeout.setDuration(100);
			// Only the last marker's fade-out starts the start message; with four markers it ends
			// at 400 + 1500 + 100 = 2000 ms, after all the others.
			if (icnt == (np_list.length - 1)) {
				fadeout.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation arg0) {
						Log.d(CLASS_NAME, "number fadeout end");
						message(MessageStart);
						image_number[id].setAnimation(null);
						image_number[id].setVisibility(View.GONE);
					}
					public void onAnimationRepeat(Animation animation) {
					}
					public void onAnimationStart(Animation animation) {
					}
				});
			} else {
				fadeout.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation arg0) {
						Log.d(CLASS_NAME, "number fadeout end");
						image_number[id].setAnimation(null);
						image_number[id].setVisibility(View.GONE);
					}
					public void onAnimationRepeat(Animation animation) {
					}
					public void onAnimationStart(Animation animation) {
					}
				});
			}
			// Fade-out starts when this marker's fade-in ends.
			fadein.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation arg0) {
					Log.d(CLASS_NAME, "number fadein end");
					image_number[id].startAnimation(fadeout);
				}
				public void onAnimationRepeat(Animation animation) {
				}
				public void onAnimationStart(Animation animation) {
				}
			});
			// Marker is made visible before its fade starts, so it shows through the start offset
			// until the fade-in begins.
			num.startAnimation(fadein);
		}
	}
}
