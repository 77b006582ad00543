/*
 * Plays the right-side panel screen: a looping panel movie chosen by the body type from the
 * launching intent, with background music and an animated grow background over it. Three
 * slide-door buttons swap in a one-shot clip and halve the music volume. When the clip completes,
 * the completion listener reloads the panel movie, restores full volume, and posts animeStart,
 * which reopens the buttons and puts the background back. A slide-in menu jumps to the other
 * screens, passing body_type along. onResume builds the background, music player and wake lock;
 * onPause tears down all three, so each resume starts fresh.
 */
package jp.melneren.playvoxy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.VideoView;

//(右サイドパネル)
public class PanelActivity extends Activity {
	
	// メニュー
private static final int MENU_HOME	= 0;
/**
 * Menu indices stored in mViewMode; initMenu compares each menu button against the current one to
 * decide between closing the menu and leaving the screen.
 */
private static final int MENU_FRONT	= 1;
private static final int MENU_LEFT	= 2;
private static final int MENU_TOP	= 3;
private static final int MENU_RIGHT	= 4;


/**
 * Static and created only when null, so later instances reuse the same Handler; every delayed
 * animeStart is posted to it.
 */
public static Handler myHandler = null;

//メニューViewのアニメーション
private Animation mAMenuAnimOn;
/**
 * Both menu animations share animMenuListener, which keeps mMenuAnimFlag true while either one
 * runs.
 */
private Animation mAMenuAnimOff;

//Sharedpreferencesの登録名
private static String SP_PLAY_KEY  = "VoxySharedPreferences";
/**
 * Only PanelMode is written by this class, set to 1 in onCreate inside the VoxySharedPreferences
 * file.
 */
private static String SP_PLAY_KEY1 = "PanelMode";
private static String SP_PLAY_KEY2 = "SlideDoorMode";
private static String SP_PLAY_KEY3 = "TopMode";

// 背景アニメーションのフレーム
public static String[] GROW_ANIM_LIST = {
	"grid_grow_00001","grid_grow_00002","grid_grow_00003","grid_grow_00004","grid_grow_00005",
	"grid_grow_00006","grid_grow_00007","grid_grow_00008","grid_grow_00009","grid_grow_00010",
	"grid_grow_00011","grid_grow_00012","grid_grow_00013","grid_grow_00014","grid_grow_00015",
	"grid_grow_00016","grid_grow_00017","grid_grow_00018","grid_grow_00019","grid_grow_00020",
	"grid_grow_00021","grid_grow_00022","grid_grow_00023","grid_grow_00024","grid_grow_00025",
	"grid_grow_00026","grid_grow_00027","grid_grow_00028","grid_grow_00029","grid_grow_00030",
	"grid_grow_00031","grid_grow_00032","grid_grow_00033","grid_grow_00034","grid_grow_00035",
	"grid_grow_00036","grid_grow_00037","grid_grow_00038","grid_grow_00039","grid_grow_00040",
	"grid_grow_00041","grid_grow_00042","grid_grow_00043","grid_grow_00044","grid_grow_00045",
	"grid_grow_00046","grid_grow_00047","grid_grow_00048","grid_grow_00049","grid_grow_00050",
	"grid_grow_00051","grid_grow_00052","grid_grow_00053","grid_grow_00054","grid_grow_00055",
	"grid_grow_00056","grid_grow_00057","grid_grow_00058","grid_grow_00059","grid_grow_00060",
	"grid_grow_00061","grid_grow_00062","grid_grow_00063","grid_grow_00064","grid_grow_00065",
	"grid_grow_00066","grid_grow_00067","grid_grow_00068","grid_grow_00069","grid_grow_00070",
	"grid_grow_00071","grid_grow_00072","grid_grow_00073","grid_grow_00074","grid_grow_00075",
	"grid_grow_00076","grid_grow_00077","grid_grow_00078","grid_grow_00079","grid_grow_00080",
	"grid_grow_00081","grid_grow_00082","grid_grow_00083","grid_grow_00084","grid_grow_00085",
	"grid_grow_00086","grid_grow_00087","grid_grow_00088","grid_grow_00089","grid_grow_00090",
	"grid_grow_00091","grid_grow_00092","grid_grow_00093","grid_grow_00094","grid_grow_00095",
	"grid_grow_00096","grid_grow_00097","grid_grow_00098","grid_grow_00099","grid_grow_00100",
	"grid_grow_00101","grid_grow_00102","grid_grow_00103","grid_grow_00104","grid_grow_00105",
	"grid_grow_00106","grid_grow_00107","grid_grow_00108","grid_grow_00109","grid_grow_00110",
	"grid_grow_00111","grid_grow_00112","grid_grow_00113","grid_grow_00114"	};
/**
 * Application context saved in onCreate and used by onResume to build the background widget and
 * the music player.
 */
public static Context context = null;

/**
 * Held only between onResume and onPause; nulled on release so the next onResume acquires a new
 * one.
 */
private WakeLock wakelock = null;
/**
 * Replaced with a new instance on every onResume and removed from the layout in onPause.
 */
private WidgetAnimationBg grow_bg = null;
private String[] bg_anim_list = null;
private RelativeLayout mMovieViewLayout = null;
/**
 * Null before the first onResume and after each onPause.
 */
private MediaPlayer mMp3mp  = null;
private String mBodyType = null;
private int mViewMode = 0;	//表示中の画面 (MENU_*)

private ImageButton	mIBPause; // 一時停止
private ImageButton	mIBPauseRelease; // 一時停止解除
private ImageButton	mIBMenuOn; // メニュー表示
private ImageButton	mIBMenuOff; // メニュー非表示
private ImageButton	mIBArrowR;
private ImageButton	mIBSlideDoor1; // ボタン1
private ImageButton	mIBSlideDoor2; // ボタン2
private ImageButton	mIBSlideDoor3; // ボタン3

private View		mVMenu;
private View		mVPause;
private RelativeLayout	mSideLayout;
private VideoView	mVvSideView;

/**
 * True from a slide-door press until animeStart runs; while true, all three slide-door buttons do
 * nothing and pause release leaves the background where it is.
 */
private boolean	mSlideFlag  = false;
private boolean	mClipFlag  = false; // a slide-door clip is set on the movie view, so it plays once
/**
 * Set by animMenuListener for the length of a menu animation; every menu click is ignored while it
 * is true.
 */
private boolean	mMenuAnimFlag = false;


// 待機画面に戻る
final Runnable animeStart = new Runnable(){
	// Posted one second after onResume and one second after a slide-door clip completes, and
	// reopens the slide-door buttons.
	public void run(){
		// 0,0 is the position used when the background is shown; 2000,2000 is used wherever it is
		// set aside.
		grow_bg.setXYPos(0,0);
		mSlideFlag = false;
	}
};

//一時停止 ボタン
private OnClickListener onClickImageButtonPause = new OnClickListener() {
	public void onClick(View view) {
		
		// Pauses both the music and the side movie, then shows the pause overlay.
		mMp3mp.pause();
		mVvSideView.pause();
		mVPause.setVisibility(View.VISIBLE);
		
		grow_bg.setXYPos(2000,2000);
	}
};

//一時停止解除 ボタン
private OnClickListener onClickImageButtonPauseRelease = new OnClickListener() {
	public void onClick(View view) {
		
		mMp3mp.start();
		mVvSideView.start();
		mVPause.setVisibility(View.GONE);
		// During a slide-door clip, or in the second before animeStart runs, the background stays
		// at 2000,2000 and animeStart restores it later.
		if(mSlideFlag == false){
			grow_bg.setXYPos(0,0);
			
		}

	}
};

// メニュー表示 ボタン
private OnClickListener onClickImageButtonMenuOn = new OnClickListener() {
	public void onClick(View view) {
		// Ignored mid-animation, so a second press cannot restart the slide-in before it finishes.
		if(mMenuAnimFlag == false){
			mVMenu.setVisibility(View.VISIBLE);
			mVMenu.startAnimation(mAMenuAnimOn);
		}
	}
};

//メニュー非表示 ボタン
private OnClickListener onClickImageButtonMenuOff = new OnClickListener() {
	public void onClick(View view) {
		if(mMenuAnimFlag == false){
			mVMenu.setVisibility(View.GONE);
			mVMenu.startAnimation(mAMenuAnimOff);
		}
	}
};


//右矢印 ボタン
private OnClickListener onClickImageButtonArrowR = new OnClickListener() {
	public void onClick(View view) {
		// Leaves for MainActivity with the same body_type, matching the menu's front entry.
		Intent intent = new Intent(PanelActivity.this, MainActivity.class);
		intent.putExtra("body_type", mBodyType);
		startActivity(intent); // フロント画面へ遷移
		finish();
	}
};

//ボタン1
private OnClickListener onClickImageButtonSlideDoor1 = new OnClickListener() {
	public void onClick(View view) {
		// Only one slide-door clip at a time. mClipFlag stops onPrepared from looping this
		// clip, so onCompletion can fire and return to the panel movie.
		if(mSlideFlag == false){
			String fileName = TitleActivity.workDir + "/right_s3.mp4";
			mVvSideView.setVideoURI(Uri.parse(fileName));
			mSlideFlag = true;
			mClipFlag = true;
			grow_bg.setXYPos(2000,2000);
			// Halves the music during the clip; the completion listener sets it back to 1.0.
			mMp3mp.setVolume(0.5f, 0.5f);
		}
	}
};

//ボタン2
private OnClickListener onClickImageButtonSlideDoor2 = new OnClickListener() {
	public void onClick(View view) {
		if(mSlideFlag == false){
			// Button 2 plays right_s2, button 1 right_s3, button 3 right_s1.
			String fileName = TitleActivity.workDir + "/right_s2.mp4";
			mVvSideView.setVideoURI(Uri.parse(fileName));
			mSlideFlag = true;
			mClipFlag = true;
			grow_bg.setXYPos(2000,2000);
			mMp3mp.setVolume(0.5f, 0.5f);
		}
	}
};

//ボタン3
private OnClickListener onClickImageButtonSlideDoor3 = new OnClickListener() {
	public void onClick(View view) {
		if(mSlideFlag == false){
			String fileName = TitleActivity.workDir + "/right_s1.mp4";
			mVvSideView.setVideoURI(Uri.parse(fileName));
			mSlideFlag = true;
			mClipFlag = true;
			grow_bg.setXYPos(2000,2000);
			mMp3mp.setVolume(0.5f, 0.5f);
		}
	}
};

@Override
protected void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);
	// The menu and pause overlays are added after this layout, so they are drawn over it.
	setContentView(R.layout.panel);

	getWindow().setFormat(PixelFormat.TRANSPARENT);
	
	// Skipped on later launches of this activity because the field is static.
	if(myHandler == null){
		myHandler = new Handler();
	}
	mSideLayout = (RelativeLayout)findViewById(R.id.sv_side_layout);	
	mMovieViewLayout = (RelativeLayout)findViewById(R.id.movie_view_layout);
	mVMenu = getLayoutInflater().inflate(R.layout.menu,null);
	this.addContentView(mVMenu, new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, 
			ViewGroup.LayoutParams.MATCH_PARENT));
	// Hidden until the menu-on button shows it; the pause overlay is handled the same way.
	mVMenu.setVisibility(View.GONE);
	
	mVPause = getLayoutInflater().inflate(R.layout.slide_door_pause,null);
	this.addContentView(mVPause, new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, 
			ViewGroup.LayoutParams.MATCH_PARENT));
	mVPause.setVisibility(View.GONE);
	
	context = getApplicationContext();
	Intent intent = getIntent();
	// If the intent lacks the extra, getStringExtra yields null and the file name below becomes
	// panel_null.mp4.
	if(intent != null){
		mBodyType = intent.getStringExtra("body_type");
	}else{
		mBodyType = "aearo_ageha";
	}
	//サイドビュー動画
	mVvSideView = (VideoView) findViewById(R.id.sv_side_view_movie);
	
	// For example, body type aearo_ageha gives workDir + "/panel_aearo_ageha.mp4".
	String fileName = TitleActivity.workDir + "/panel_" + mBodyType + ".mp4";
	
	mVvSideView.setVideoURI(Uri.parse(fileName));
	
	mVvSideView.setOnPreparedListener(new OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			// Runs after every setVideoURI, so each load of a URI also starts playback; mClipFlag
			// decides whether the new source loops.
			if(mClipFlag == false){
				mp.setLooping(true); // スライドドア動画以外はループ再生
			}
			mVvSideView.start();
		}
	});
	// 動画終了
	mVvSideView.setOnCompletionListener(new OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			// When a slide-door clip ends, the panel movie is loaded again and loops. The buttons
			// stay off until animeStart clears mSlideFlag.
			mClipFlag = false;
			String fileName = TitleActivity.workDir + "/panel_" + mBodyType + ".mp4";
			mVvSideView.setVideoURI(Uri.parse(fileName));
			// The one-second delay keeps the buttons closed and the background aside while the
			// panel movie starts again.
			myHandler.postDelayed(animeStart, 1000);
			// The player is null between onPause and the next onResume, so completion can arrive
			// with no music to restore.
			if(mMp3mp != null){
				mMp3mp.setVolume(1f, 1f);
			}
		}
	});
	
	mIBPause = (ImageButton) findViewById(R.id.button_pause);
	mIBPause.setOnClickListener(onClickImageButtonPause);
	
	mIBPauseRelease = (ImageButton) findViewById(R.id.button_pause_release);
	mIBPauseRelease.setOnClickListener(onClickImageButtonPauseRelease);
	
	mIBMenuOn = (ImageButton) findViewById(R.id.button_menu_on);
	mIBMenuOn.setOnClickListener(onClickImageButtonMenuOn);
	
	mIBMenuOff = (ImageButton) findViewById(R.id.button_menu_off);
	mIBMenuOff.setOnClickListener(onClickImageButtonMenuOff);
	
	mIBArrowR = (ImageButton) findViewById(R.id.button_arrow_r);
	mIBArrowR.setOnClickListener(onClickImageButtonArrowR);
	
	mIBSlideDoor1 = (ImageButton) findViewById(R.id.button_slide_door1);
	mIBSlideDoor1.setOnClickListener(onClickImageButtonSlideDoor1);
	
	mIBSlideDoor2 = (ImageButton) findViewById(R.id.button_slide_door2);
	mIBSlideDoor2.setOnClickListener(onClickImageButtonSlideDoor2);
	
	mIBSlideDoor3 = (ImageButton) findViewById(R.id.button_slide_door3);
	mIBSlideDoor3.setOnClickListener(onClickImageButtonSlideDoor3);
	
	// MENU_RIGHT marks this screen as current: its menu button only closes the menu and shows its
	// "on" image.
	initMenu(MENU_RIGHT);
	
	SharedPreferences sp = getSharedPreferences(SP_PLAY_KEY, MODE_PRIVATE);
	SharedPreferences.Editor sp_editor = sp.edit();
	sp_editor.putInt(SP_PLAY_KEY1, 1);
	// commit writes synchronously before onCreate returns.
	sp_editor.commit();
	
}

/**
 * Loads both menu animations, wires five menu buttons and highlights the one matching view; each
 * button closes the menu if it matches mViewMode, otherwise starts its screen and finishes this
 * one.
 */
void initMenu(int view){
	mViewMode = view;
	
	mAMenuAnimOn  = AnimationUtils.loadAnimation(this, R.anim.menu_on);
	mAMenuAnimOn.setAnimationListener(animMenuListener);
	mAMenuAnimOff = AnimationUtils.loadAnimation(this, R.anim.menu_off);
	mAMenuAnimOff.setAnimationListener(animMenuListener);
	
	ImageButton button_menu_home = (ImageButton)findViewById(R.id.button_menu_home_off);
	button_menu_home.setOnClickListener(new OnClickListener() {
		public void onClick(View view) {
			if(mMenuAnimFlag == false){
				if(mViewMode == MENU_HOME){
					mVMenu.setVisibility(View.GONE);
					mVMenu.startAnimation(mAMenuAnimOff);
				}else{
					// Only the home entry starts its screen without body_type.
					Intent intent = new Intent(PanelActivity.this, TitleActivity.class);
					startActivity(intent); // タイトル画面へ遷移
					finish();
				}
			}
		}
	});
	
	ImageButton button_menu_front = (ImageButton)findViewById(R.id.button_menu_front_off);
	button_menu_front.setOnClickListener(new OnClickListener() {
		public void onClick(View view) {
			if(mMenuAnimFlag == false){
				if(mViewMode == MENU_FRONT){
					mVMenu.setVisibility(View.GONE);
					mVMenu.startAnimation(mAMenuAnimOff);
				}else{
					Intent intent = new Intent(PanelActivity.this, MainActivity.class);
					intent.putExtra("body_type", mBodyType);
					startActivity(intent); // フロント画面へ遷移
					finish();
				}
			}
		}
	});
	
	ImageButton button_menu_left = (ImageButton)findViewById(R.id.button_menu_left_off);
	button_menu_left.setOnClickListener(new OnClickListener() {
		public void onClick(View view) {
			if(mMenuAnimFlag == false){
				if(mViewMode == MENU_LEFT){
					mVMenu.setVisibility(View.GONE);
					mVMenu.startAnimation(mAMenuAnimOff);
				}else{
					Intent intent = new Intent(PanelActivity.this, SlideDoorActivity.class);
					intent.putExtra("body_type", mBodyType);
					startActivity(intent); // スライドドア画面へ遷移
					finish();
				}
			}
		}
	});
	
	ImageButton button_menu_top = (ImageButton)findViewById(R.id.button_menu_top_off);
	button_menu_top.setOnClickListener(new OnClickListener() {
		public void onClick(View view) {
			if(mMenuAnimFlag == false){
				if(mViewMode == MENU_TOP){
					mVMenu.setVisibility(View.GONE);
					mVMenu.startAnimation(mAMenuAnimOff);
				}else{
					Intent intent = new Intent(PanelActivity.this, ActivityTop.class);
					intent.putExtra("body_type", mBodyType);
					startActivity(intent); // トップ画面へ遷移
					finish();
				}
			}
		}
	});
	ImageButton button_menu_right = (ImageButton)findViewById(R.id.button_menu_right_off);
	button_menu_right.setOnClickListener(new OnClickListener() {
		public void onClick(View view) {
			if(mMenuAnimFlag == false){
				if(mViewMode == MENU_RIGHT){
					mVMenu.setVisibility(View.GONE);
					mVMenu.startAnimation(mAMenuAnimOff);
				}else{
					// Reached only if initMenu was called with a mode other than MENU_RIGHT, since
					// a match just closes the menu.
					Intent intent = new Intent(PanelActivity.this, PanelActivity.class);
					intent.putExtra("body_type", mBodyType);
					startActivity(intent); // パネル画面へ遷移
					finish();
				}
			}
		}
	});
	
	// At most one button gets its "on" image because mViewMode holds a single value.
	if(mViewMode == MENU_HOME){
		button_menu_home.setImageResource(R.drawable.menu_bt_home_on);
	}
	if(mViewMode == MENU_FRONT){
		button_menu_front.setImageResource(R.drawable.menu_bt_front_on);
	}
	if(mViewMode == MENU_LEFT){
		button_menu_left.setImageResource(R.drawable.menu_bt_left_on);
	}
	if(mViewMode == MENU_TOP){
		button_menu_top.setImageResource(R.drawable.menu_bt_top_on);
	}
	if(mViewMode == MENU_RIGHT){
		button_menu_right.setImageResource(R.drawable.menu_bt_right_on);
	}
}

//メニューのonアニメーションリスナー
private Animation.AnimationListener animMenuListener  = new Animation.AnimationListener()
{
    // Clears the flag when either menu animation ends, letting menu clicks through again.
    @Override public void onAnimationEnd(Animation animation) {
    	mMenuAnimFlag = false;
    }
    @Override public void onAnimationRepeat(Animation animation) {}
    @Override public void onAnimationStart(Animation animation) {
    	mMenuAnimFlag = true;
    }
};


@Override
public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.main, menu);
	// Returning true shows the inflated menu.
	return true;
}
@Override
public void onResume() {		
	super.onResume();
	
	// All 114 frame names go to a new WidgetAnimationBg each resume.
	bg_anim_list = GROW_ANIM_LIST;
	
	grow_bg = new WidgetAnimationBg(context, bg_anim_list, true);
	// Puts the background's surface above the side movie's surface, which is also why setXYPos is
	// used to hide it rather than visibility.
	grow_bg.setZOrderMediaOverlay(true);
	// Starts set aside; the animeStart posted below moves it to 0,0 after one second.
	grow_bg.setXYPos(2000,2000);
	mMovieViewLayout.addView(grow_bg, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
	myHandler.postDelayed(animeStart, 1000);
		
	// MP3の再生
	mMp3mp = MediaPlayer.create(context, Uri.parse(TitleActivity.workDir + "/right_bgm.mp3"));
	// Loops the music until onPause releases it; slide-door clips only change its volume.
	mMp3mp.setLooping(true);
	mMp3mp.start();	
	
	// Acquired here and released in onPause, so the screen stays bright only while the activity is
	// in the foreground.
	if(wakelock == null){
		PowerManager manager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wakelock = manager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "[Poker]");
		wakelock.acquire();
	}
	
}
@Override
public void onPause() {
	super.onPause();
	// onResume builds a new grow background each time.
	mMovieViewLayout.removeView(grow_bg);
	if(mMp3mp != null){
		mMp3mp.release();
		mMp3mp = null;
	}
	if(wakelock != null){
		wakelock.release();
		wakelock = null;
	}
}
@Override
public void onStop() {
	super.onStop();
	// Runs after onPause has already released the music player, wake lock and background view.
	System.gc();
}


}
