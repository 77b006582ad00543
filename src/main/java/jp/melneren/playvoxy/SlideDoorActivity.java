/*
 * A side-view screen that loops a video clip for the chosen body type over looping background
 * music. One second after start it flashes a door image that the user can tap. A tap swaps in a
 * one-shot touched clip, halves the music volume and plays a door sound. When that clip ends, the
 * body clip is reloaded, full volume comes back and the flash is scheduled again. A menu overlay
 * and a pause overlay sit above the layout. The audio players and the wake lock are made in
 * onResume and freed in onPause.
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
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

public class SlideDoorActivity extends Activity {
    /**
     * Name of the preference file; onCreate writes 1 under the SP_PLAY_KEY2 key in it.
     */
    private static String SP_PLAY_KEY = "VoxySharedPreferences";
    private static String SP_PLAY_KEY1 = "PanelMode";
    private static String SP_PLAY_KEY2 = "SlideDoorMode";
    private static String SP_PLAY_KEY3 = "TopMode";

    private VideoView mVvSideView = null;
    private ImageButton mIBPause = null;
    private ImageButton mIBPauseRelease = null;
    private ImageButton mIBMenuOn = null;
    private ImageButton mIBMenuOff = null;
    private ImageButton mIBArrowR = null;
    private ImageButton mIBSlideDoor = null;
    private Animation mAMenuAnimOn = null;
    private Animation mAMenuAnimOff = null;
    private ImageView mIVSlideDoor = null;
    private Animation mASlideDoorFlash = null;
    private Animation mASlideDoorFlashEnd = null;
    private View mVMenu = null;
    private View mVPause = null;

    private PowerManager.WakeLock wakelock = null;
    private MediaPlayer mBGMMp3mp = null;
    private MediaPlayer mDoorMp3mp = null;

    /**
     * Comes from the "body_type" extra. It builds the video path workDir/<body_type>.mp4 and is
     * passed on as the same extra to the screens the menu opens.
     */
    private String mBodyType = null;
    /**
     * Holds one of the MENU_* constants; initMenu sets it. The menu button whose constant matches
     * only closes the menu instead of leaving the screen.
     */
    private int mViewMode = 0; //menu
    /**
     * Set by a door tap and cleared only when animeStart runs, so a door tap is accepted at most
     * once per flash cycle.
     */
    private boolean mSlideFlag = false;
    /**
     * Read in onPrepared to pick between a one-shot clip and a looping one, so it must be set
     * before the new clip finishes preparing.
     */
    private boolean mTouchedFlag = false; // the touched clip is set on the movie view
    /**
     * True while a menu on or off animation runs; every menu button checks it and ignores taps
     * during the animation.
     */
    private boolean mMenuAnimFlag = false;

    /**
     * Static and created only when null, so every instance shares the handler made by the first
     * onCreate on the main thread; the delayed door flashes are posted to it.
     */
    public static Handler myHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.slide_door);

        this.getWindow().setFormat(PixelFormat.TRANSPARENT);

		/* handler */
        if (SlideDoorActivity.myHandler == null) {
            SlideDoorActivity.myHandler = new Handler();
        }

		/* menu */
        mVMenu = getLayoutInflater().inflate(R.layout.menu, null);
        // The menu overlay is added above the slide_door layout and starts hidden; the menu-on
        // button shows it.
        addContentView(mVMenu, 
        		new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mVMenu.setVisibility(View.GONE);

		/* pause */
        mVPause = getLayoutInflater().inflate(R.layout.slide_door_pause, null);
        addContentView(mVPause, 
        		new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mVPause.setVisibility(View.GONE);

		/* arg */
        Intent intent = this.getIntent();
        // The fallback name is used only when there is no intent. An intent without the extra
        // leaves mBodyType null.
        if (intent != null) {
            mBodyType = intent.getStringExtra("body_type");
        } else {
            mBodyType = "aearo_ageha";
        }

		/* view */

        final Runnable animeStart = new Runnable() {
            public void run() {
                mSlideFlag = false;
                mIVSlideDoor.setVisibility(View.VISIBLE);
                mIVSlideDoor.startAnimation(mASlideDoorFlash);
            }
        };

        // The post runs only after onCreate returns on the main looper, so mIVSlideDoor and
        // mASlideDoorFlash, which are assigned further down, are set by then.
        SlideDoorActivity.myHandler.postDelayed(animeStart, 1000);

        mVvSideView = (VideoView) this.findViewById(R.id.sv_side_view_movie);

        // For example, workDir "/w" with body type "abc" gives "/w/abc.mp4".
        String fileName = TitleActivity.workDir + "/" + mBodyType + ".mp4";
        mVvSideView.setVideoURI(Uri.parse(fileName));
        mVvSideView.setOnPreparedListener(new OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // Looping is decided when the clip is prepared. The touched clip is loaded with
                // mTouchedFlag true, so it plays once and triggers onCompletion. The body clip
                // loops.
                if (mTouchedFlag == false) {
                    mp.setLooping(true);
                }
                mVvSideView.start();
            }
        });
        // Clears mTouchedFlag before setting the body clip again, so onPrepared makes it loop. It
        // then restores the music volume that the door tap halved.
        mVvSideView.setOnCompletionListener(new OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mTouchedFlag = false;
                String fileName = TitleActivity.workDir + "/" + mBodyType + ".mp4";
                mVvSideView.setVideoURI(Uri.parse(fileName));

                // mSlideFlag stays true during this one-second gap, so the hidden door cannot be
                // tapped until animeStart shows it again.
                SlideDoorActivity.myHandler.postDelayed(animeStart, 1000);

                if (mBGMMp3mp != null) {
                    mBGMMp3mp.setVolume(1.0f, 1.0f);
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

        mIVSlideDoor = (ImageView) findViewById(R.id.image_slide_door);

        mIBSlideDoor = (ImageButton) findViewById(R.id.button_slide_door);
        mIBSlideDoor.setOnClickListener(onClickImageButtonSlideDoor);

        mASlideDoorFlash = AnimationUtils.loadAnimation(this, R.anim.slide_door_flash);
        mASlideDoorFlashEnd = AnimationUtils.loadAnimation(this, R.anim.slide_door_flash_end);

        // Kept invisible until animeStart first shows it.
        mIVSlideDoor.setVisibility(View.INVISIBLE);


		/* menu */
        initMenu(MENU_LEFT);


		/* save shared preferences */
        SharedPreferences sp = getSharedPreferences(SP_PLAY_KEY, Activity.MODE_PRIVATE);
        SharedPreferences.Editor sp_editor = sp.edit();

        // commit writes to storage at once, before onCreate returns.
        sp_editor.putInt(SP_PLAY_KEY2, 1);
        sp_editor.commit();

    }

    /**
     * Stores the mode and loads both menu animations with the shared listener. It then wires five
     * buttons. A button whose mode matches mViewMode hides the menu with the off animation. Any
     * other button starts its own screen and finishes this one. Last, it highlights the button of
     * the current mode.
     */
    void initMenu(int view) {
        mViewMode = view;

        mAMenuAnimOn = AnimationUtils.loadAnimation(this, R.anim.menu_on);
        mAMenuAnimOn.setAnimationListener(animMenuListener);

        mAMenuAnimOff = AnimationUtils.loadAnimation(this, R.anim.menu_off);
        mAMenuAnimOff.setAnimationListener(animMenuListener);

        ImageButton button_menu_home = (ImageButton) findViewById(R.id.button_menu_home_off);
        button_menu_home.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMenuAnimFlag == false) {
                    if (mViewMode == MENU_HOME) { /* home */
                        mVMenu.setVisibility(View.GONE);
                        mVMenu.startAnimation(mAMenuAnimOff);
                    } else {
                        // Home is the one target started without the body_type extra.
                        Intent i = new Intent(SlideDoorActivity.this, TitleActivity.class);
                        startActivity(i);
                        finish();
                    }
                }
            }
        });

        ImageButton button_menu_front = (ImageButton) findViewById(R.id.button_menu_front_off);
        button_menu_front.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMenuAnimFlag == false) {
                    if (mViewMode == MENU_FRONT) { /* front */
                        mVMenu.setVisibility(View.GONE);
                        mVMenu.startAnimation(mAMenuAnimOff);
                    } else {
                        Intent i = new Intent(SlideDoorActivity.this, MainActivity.class);
                        i.putExtra("body_type", mBodyType);
                        startActivity(i);
                        finish();
                    }
                }
            }
        });

        ImageButton button_menu_left = (ImageButton) findViewById(R.id.button_menu_left_off);
        button_menu_left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMenuAnimFlag == false) {
                    if (mViewMode == MENU_LEFT) { /* left */
                        mVMenu.setVisibility(View.GONE);
                        mVMenu.startAnimation(mAMenuAnimOff);
                    } else {
                        Intent i = new Intent(SlideDoorActivity.this, SlideDoorActivity.class);
                        i.putExtra("body_type", mBodyType);
                        startActivity(i);
                        finish();
                    }
                }
            }
        });

        ImageButton button_menu_top = (ImageButton) findViewById(R.id.button_menu_top_off);
        button_menu_top.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMenuAnimFlag == false) {
                    if (mViewMode == MENU_TOP) { /* top */
                        mVMenu.setVisibility(View.GONE);
                        mVMenu.startAnimation(mAMenuAnimOff);
                    } else {
                        Intent i = new Intent(SlideDoorActivity.this, ActivityTop.class);
                        i.putExtra("body_type", mBodyType);
                        startActivity(i);
                        finish();
                    }
                }
            }
        });

        ImageButton button_menu_right = (ImageButton) findViewById(R.id.button_menu_right_off);
        button_menu_right.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMenuAnimFlag == false) {
                    if (mViewMode == MENU_RIGHT) { /* right */
                        mVMenu.setVisibility(View.GONE);
                        mVMenu.startAnimation(mAMenuAnimOff);
                    } else {
                        Intent i = new Intent(SlideDoorActivity.this, PanelActivity.class);
                        i.putExtra("body_type", mBodyType);
                        startActivity(i);
                        finish();
                    }
                }
            }
        });

        // Only the button matching mViewMode gets its "on" image; the rest keep the images set in
        // the layout.
        if (mViewMode == MENU_HOME) { /* home */
            button_menu_home.setImageResource(R.drawable.menu_bt_home_on);
        }

        if (mViewMode == MENU_FRONT) { /* front */
            button_menu_front.setImageResource(R.drawable.menu_bt_front_on);
        }
        if (mViewMode == MENU_LEFT) { /* left */
            button_menu_left.setImageResource(R.drawable.menu_bt_left_on);
        }
        if (mViewMode == MENU_TOP) { /* top */
            button_menu_top.setImageResource(R.drawable.menu_bt_top_on);
        }
        if (mViewMode == MENU_RIGHT) { /* right */
            button_menu_right.setImageResource(R.drawable.menu_bt_right_on);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Made fresh on each resume and freed in onPause, so after a pause and resume the music
        // restarts from the beginning. MediaPlayer.create returns a player that is already
        // prepared, so start can follow at once.
        mBGMMp3mp = MediaPlayer.create(this,
                Uri.parse(TitleActivity.workDir + "/" + "left_bgm.mp3"));
        mBGMMp3mp.setLooping(true);
        mBGMMp3mp.start();

        // Prepared here so a door tap can start the sound without waiting.
        mDoorMp3mp = MediaPlayer.create(this,
                Uri.parse(TitleActivity.workDir + "/" + "door.mp3"));

        // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on and bright while this screen is in the
        // foreground. It is nulled in onPause so the next resume gets a new lock.
        if (wakelock == null) {
            PowerManager pmgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakelock = pmgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "[Poker]");
            wakelock.acquire();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Setting the field to null after release lets the completion listener's null check skip
        // the volume reset while paused.
        if (mBGMMp3mp != null) {
            mBGMMp3mp.release();
            mBGMMp3mp = null;
        }

        if (mDoorMp3mp != null) {
            mDoorMp3mp.release();
            mDoorMp3mp = null;
        }

        if (wakelock != null) {
            wakelock.release();
            wakelock = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only asks the VM to collect garbage once the screen is no longer visible; the VM may
        // ignore the request.
        System.gc();
    }

    /**
     * Mode values compared with mViewMode in initMenu: home 0, front 1, left 2, top 3, right 4.
     */
    private final static int MENU_HOME = 0;
    private final static int MENU_FRONT = 1;
    private final static int MENU_LEFT = 2;
    private final static int MENU_TOP = 3;
    private final static int MENU_RIGHT = 4;

    private View.OnClickListener onClickImageButtonPause = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Pauses the music and the video together and shows the pause overlay; the release
            // button undoes all three.
            mBGMMp3mp.pause();
            mVvSideView.pause();
            mVPause.setVisibility(View.VISIBLE);
        }
    };

    private View.OnClickListener onClickImageButtonPauseRelease = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mBGMMp3mp.start();
            mVvSideView.start();
            mVPause.setVisibility(View.GONE);
        }
    };

    private View.OnClickListener onClickImageButtonMenuOn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shown before the animation starts; the listener then sets mMenuAnimFlag until the
            // animation ends.
            if (mMenuAnimFlag == false) {
                mVMenu.setVisibility(View.VISIBLE);
                mVMenu.startAnimation(mAMenuAnimOn);
            }
        }
    };

    private View.OnClickListener onClickImageButtonMenuOff = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mMenuAnimFlag == false) {
                mVMenu.setVisibility(View.GONE);
                mVMenu.startAnimation(mAMenuAnimOff);
            }
        }
    };

    private View.OnClickListener onClickImageButtonArrowR = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same target and extra as the front menu button: it leaves for MainActivity with the
            // current body type.
            Intent i = new Intent(SlideDoorActivity.this, MainActivity.class);
            i.putExtra("body_type", mBodyType);
            startActivity(i);
            finish();
        }
    };

    private View.OnClickListener onClickImageButtonSlideDoor = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Loads the touched clip, then sets both flags. Preparation runs on its own, so
            // mTouchedFlag is already true when onPrepared runs, and the clip plays once. The door
            // flash ends and the door hides, the music drops to half, 0.5 on each channel, and the
            // door sound plays.
            if (mSlideFlag == false) {
                String fileName = TitleActivity.workDir + "/left_touched.mp4";
                mVvSideView.setVideoURI(Uri.parse(fileName));
                mSlideFlag = true;
                mTouchedFlag = true;

                mIVSlideDoor.startAnimation(mASlideDoorFlashEnd);
                mIVSlideDoor.setVisibility(View.GONE);

                mBGMMp3mp.setVolume(0.5f, 0.5f);
                // The same door player is reused on each tap. Once its last play has ended, start
                // plays it again from the beginning.
                mDoorMp3mp.start();
            }
        }
    };

    /**
     * Shared by the menu on and off animations: mMenuAnimFlag is true from the start of either
     * animation until its end.
     */
    private Animation.AnimationListener animMenuListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            mMenuAnimFlag = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mMenuAnimFlag = false;
        }
    };
}
