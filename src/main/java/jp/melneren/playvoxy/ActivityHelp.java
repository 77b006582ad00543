/*
 * Shows a seven-page help screen as swipeable images in a ViewPager, with prev/next arrows, a
 * radio-button page indicator and an exit button that goes to TitleActivity. onCreate builds one
 * ImageView per drawable up front. The adapter then adds and removes those same instances in the
 * pager's container, so pages are reused rather than recreated. The page-change listener and the
 * closing block of onCreate apply the same rule: arrows are hidden at either end and the radio
 * button matches the page. A screen-bright wake lock is held only between onResume and onPause.
 */
package jp.melneren.playvoxy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

public class ActivityHelp extends Activity {

	
	// +-------------------------------------------------------------------------+
	// | private (定数)
	// +-------------------------------------------------------------------------+
	private static final String CLASS_NAME = ActivityHelp.class.getName();	// クラス名
	
	
	// +-------------------------------------------------------------------------+
	// | private (静的変数)
	// +-------------------------------------------------------------------------+
	private static final int[] PageId = {									// PageID
			R.drawable.help_01,
			R.drawable.help_02,
			R.drawable.help_03,
			R.drawable.help_04,
			R.drawable.help_05,
			R.drawable.help_06,
			R.drawable.help_07,
	};
	/**
	 * Parallel to PageId by index: radio i marks page i. Each array is bounds-checked separately,
	 * so a shorter RadioId leaves later pages with no radio checked rather than failing.
	 */
	private static final int[] RadioId = {									// RadioID
			R.id.help_radio_1,
			R.id.help_radio_2,
			R.id.help_radio_3,
			R.id.help_radio_4,
			R.id.help_radio_5,
			R.id.help_radio_6,
			R.id.help_radio_7,
	};
	
	
	// +-------------------------------------------------------------------------+
	// | protected (共通)
	// +-------------------------------------------------------------------------+
	protected Handler handler = null;										// ハンドラ
	/**
	 * Non-null only while the activity is resumed; onResume acquires it only when null, so a
	 * second resume cannot acquire it twice.
	 */
	protected PowerManager.WakeLock wakelock = null;						// ウェイクロック
	
	
	// +-------------------------------------------------------------------------+
	// | protected (固有)
	// +-------------------------------------------------------------------------+
	protected LinearLayout layout = null;									// layout
	protected ImageView button_prev = null;									// Prevボタン
	protected ImageView button_next = null;									// Nextボタン
	protected ImageView button_exit = null;									// Exitボタン
	protected ViewPager view_pager = null;									// ViewPager
	protected RadioGroup radio_group = null;								// ラジオグループ
	/**
	 * One view per PageId entry, created once in onCreate; the adapter hands out these exact
	 * instances instead of inflating new ones.
	 */
	protected ImageView[] image_page = null;								// ページ
	
	
	/// ---------------------------------------------------------------------------------
	/// @fn			onCreate
	/// @brief		アクティビティ作成
	/// @param		savedInstanceState	(I) 保存データ
	/// @return		none
	/// ---------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		// The application context, not the activity, is what the page ImageViews are built with.
		Context context = this.getApplicationContext();
		
		// 共通変数初期化
		this.handler = new Handler();										// ハンドラ
		
		// 各種初期化
		this.layout = (LinearLayout)this.findViewById(R.id.activity_help_layout);
		this.button_prev = (ImageView)this.layout.findViewById(R.id.help_button_prev);
		this.button_next = (ImageView)this.layout.findViewById(R.id.help_button_next);
		this.button_exit = (ImageView)this.layout.findViewById(R.id.help_button_exit);
		this.view_pager = (ViewPager)this.layout.findViewById(R.id.help_view_pager);
		this.radio_group = (RadioGroup)this.layout.findViewById(R.id.help_radio_group);
		
		// ページ生成
		this.image_page = new ImageView[PageId.length];
		// Every page is built eagerly. Adding an entry to PageId (and a matching RadioId) is
		// enough to add a page, because the page count and all bounds checks read PageId.length.
		for (int i = 0; i < PageId.length; i ++) {
			this.image_page[i] = new ImageView(context);
			this.image_page[i].setImageResource(PageId[i]);
		}
		
		// リスナ登録
		this.button_prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Prevボタンクリック
				int page = view_pager.getCurrentItem();
				// On the first page the click does nothing. Otherwise the page change fires
				// onPageSelected, which updates the arrows and radio button.
				if (page > 0) {
					page --;
					view_pager.setCurrentItem(page);
				}
			}
		});
		this.button_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Nextボタンクリック
				int page = view_pager.getCurrentItem();
				// The upper bound is the last index; with seven pages, a click on page 6 does
				// nothing.
				if (page < PageId.length - 1) {
					page ++;
					view_pager.setCurrentItem(page);
				}
			}
		});
		this.button_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Exitボタンクリック
				Intent intent = new Intent(ActivityHelp.this, TitleActivity.class);
				// TitleActivity is started and then this activity finishes, so the help screen is
				// not left behind it on the back stack.
				startActivity(intent);
				finish();
			}
		});
		this.view_pager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				//タッチ
				int act = event.getAction();
				switch(act) {
				case MotionEvent.ACTION_DOWN:		// タッチ開始
				case MotionEvent.ACTION_MOVE:		// タッチ移動
					// Swaps the pager's frame drawable while a finger is down or moving; other
					// actions leave the background as it is.
					view_pager.setBackgroundResource(R.drawable.waku2);
					break;
				case MotionEvent.ACTION_UP:			// タッチ終了
					view_pager.setBackgroundResource(R.drawable.waku1);
					break;
				default:
					break;
				}
				// Returning false leaves the event unconsumed, so the ViewPager still receives it
				// and can swipe; returning true would stop paging by touch.
				return false;
			}
		});
		this.view_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
			@Override
			public void onPageScrolled(int pos, float pos_offs, int pos_offs_pix) {
				
			}
			@Override
			public void onPageSelected(int pos) {
				
				// ページ変化
				if (pos >= 0 && pos < PageId.length) {
					// INVISIBLE rather than GONE keeps the arrows' layout space. For example, pos
					// 0 hides prev and shows next, and pos 6 shows prev and hides next.
					button_prev.setVisibility(pos <= 0 ? ImageView.INVISIBLE : ImageView.VISIBLE);
					button_next.setVisibility(pos < PageId.length - 1 ? ImageView.VISIBLE : ImageView.INVISIBLE);
				}
				if (pos >= 0 && pos < RadioId.length) {
					radio_group.check(RadioId[pos]);
				}
			}
		});
		this.view_pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				
				// ページ数取得
				return PageId.length;
			}
			@Override
			public boolean isViewFromObject(View v, Object obj) {
				
				// 判定
				if (v.equals(obj)) {
					return true;
				} else {
					return false;
				}
			}
			@Override
			public Object instantiateItem(ViewGroup container, int pos) {
				
				// ページ追加
				ImageView iv = null;
				// Out-of-range positions add nothing and return null as the key.
				if (pos >= 0 && pos < PageId.length) {
					// A view can have only one parent, so this prebuilt instance must have been
					// removed by destroyItem before the pager asks for the same position again;
					// otherwise addView throws.
					container.addView(image_page[pos]);
					iv = image_page[pos];
				}
				return iv;
			}
			@Override
			public void destroyItem(ViewGroup container, int pos, Object obj) {
				
				// ページ削除
				container.removeView((View)obj);
			}
		});
		
		// 初期化
		int pos = this.view_pager.getCurrentItem();
		if (pos >= 0 && pos < PageId.length) {
			this.button_prev.setVisibility(pos <= 0 ? ImageView.INVISIBLE : ImageView.VISIBLE);
			this.button_next.setVisibility(pos < PageId.length - 1 ? ImageView.VISIBLE : ImageView.INVISIBLE);
		}
		if (pos >= 0 && pos < RadioId.length) {
			this.radio_group.check(RadioId[pos]);
		}
	}
	
	
	/// ---------------------------------------------------------------------------------
	/// @fn			onStart
	/// @brief		アクティビティ開始
	/// @param		none
	/// @return		none
	/// ---------------------------------------------------------------------------------
	@Override
	public void onStart() {
		super.onStart();
	}
	
	
	/// ---------------------------------------------------------------------------------
	/// @fn			onResume
	/// @brief		アクティビティレジューム
	/// @param		none
	/// @return		none
	/// ---------------------------------------------------------------------------------
	@Override
	public void onResume() {
		super.onResume();
		
		// 各種初期化
		if (this.wakelock == null) {
			PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
			// SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while the help is
			// visible; the class name is the lock's tag.
			this.wakelock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, CLASS_NAME);
			this.wakelock.acquire();
		}
	}
	
	
	/// ---------------------------------------------------------------------------------
	/// @fn			onPause
	/// @brief		アクティビティ一時停止
	/// @param		none
	/// @return		none
	/// ---------------------------------------------------------------------------------
	@Override
	public void onPause() {
		super.onPause();
		
		// 各種初期化
		if (this.wakelock != null) {
			// Pairs with the acquire in onResume. Setting the field to null lets the next onResume
			// create and acquire a fresh lock.
			this.wakelock.release();
			this.wakelock = null;
		}
	}
	
	
	/// ---------------------------------------------------------------------------------
	/// @fn			onStop
	/// @brief		アクティビティ停止
	/// @param		none
	/// @return		none
	/// ---------------------------------------------------------------------------------
	@Override
	public void onStop() {
		super.onStop();
	}
	
	
	/// ---------------------------------------------------------------------------------
	/// @fn			onDestroy
	/// @brief		アクティビティ破棄
	/// @param		none
	/// @return		none
	/// ---------------------------------------------------------------------------------
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	
	/// ---------------------------------------------------------------------------------
	/// @fn			onUserLeaveHint
	/// @brief		ホームキー
	/// @param		none
	/// @return		none
	/// ---------------------------------------------------------------------------------
	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
	}
	
	
	/// ---------------------------------------------------------------------------------
	/// @fn			dispatchKeyEvent
	/// @brief		キーイベント
	/// @param		event	(I) イベント
	/// @return		true = キー消費、false = キー未消費
	/// ---------------------------------------------------------------------------------
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:				// BACKキー
			// Finishes on key-down only, then still passes the event on to the superclass. Unlike
			// the exit button, Back does not start TitleActivity.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				
				// BACKキー押下
				finish();
			}
			break;
		default:
			break;
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	
	/// ---------------------------------------------------------------------------------
	/// @fn			onPrepareOptionsMenu
	/// @brief		オプションメニュー展開許可判定
	/// @param		menu	(I/O) メニュー
	/// @return		true = 展開許可、false = 展開不許可
	/// ---------------------------------------------------------------------------------
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Always allows the menu to open, even though no items are ever added to it.
		return true;
	}
	
	
	/// ---------------------------------------------------------------------------------
	/// @fn			onCreateOptionsMenu
	/// @brief		オプションメニュー
	/// @param		menu	(I/O) メニュー
	/// @return		true = 成功、false = 失敗
	/// ---------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Reports success without adding any items.
		return true;
	}
}
