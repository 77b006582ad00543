/*
 * Shows the title screen, makes sure a media bundle is on external storage, and sends three image
 * buttons to other screens. onCreate creates the working folder, adds an empty drawing view and
 * sets three mode keys in shared preferences to 0. onStart then calls downloadZipFile. When a
 * marker file is missing, that method fetches a zip on a background task, unpacks it into workDir
 * through zipExtract, and posts back to the main thread to close the progress dialog or show an
 * error dialog. onResume wires the buttons through setTitleMode and takes a screen wake lock,
 * which onPause releases.
 */
package jp.melneren.playvoxy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class TitleActivity extends Activity {

	private static final String LOG_TAG = "TitleActivity";

	public static final int RELEASE = 1;
	private static File myDownloadWorkingDir;
	/**
	 * Full path of the downloaded archive. Every downloadZipFile call sets it to workDir plus
	 * raw.zip.
	 */
	public static String zipFileName;

	// 設定アプリ選択情報 SP系
	private static String SP_PLAY_KEY = "VoxySharedPreferences";
	/**
	 * Key names in the preferences file named by SP_PLAY_KEY. onCreate writes 0 to all three each
	 * time this screen is created.
	 */
	private static String SP_PLAY_KEY1 = "PanelMode";
	private static String SP_PLAY_KEY2 = "SlideDoorMode";
	private static String SP_PLAY_KEY3 = "TopMode";

	/**
	 * Source of the archive that downloadWithSaveFile fetches.
	 */
	public static String zipUri = "http://downloads.example/overlay_android.zip";

	// 動画などlocal先
	public static String workDir = "";

	/**
	 * Created once in onCreate. downloadZipFile makes and uses its own local Handler instead of
	 * this one.
	 */
	Handler handler = null;

	// Set once this title screen has started the download: onStart runs again on each return.
	private boolean downloading = false;

	// ============================================================
	// レイアウト

	private ViewGroup title_layout = null;

	// ============================================================
	// クラス

	private TitleView title_view = null;

	// ============================================================
	// ライフサイクル

	private PowerManager.WakeLock wakelock = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "onCreate");

		// Windowに対するsetting☆
		// タイトル非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// フルスクリーン
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 画面を点灯したままにする
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// こいつでファイルを作成☆
		workDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getPackageName();
		Log.d(LOG_TAG, workDir);
		// workDir is the package name under the external storage root, and every downloaded and
		// extracted file goes there. mkdir creates only the last path segment, so the storage root
		// must already exist.
		myDownloadWorkingDir = new File(workDir);
		if(!myDownloadWorkingDir.exists()) {
			myDownloadWorkingDir.mkdir();
		}

		if(handler == null) {
			handler = new Handler();
		}

		setContentView(R.layout.title_layout);
		title_layout = (ViewGroup)findViewById(R.id.title_layout);

		if (title_view == null) {
			// The view's onDraw paints nothing, so what is visible comes from the title_layout
			// resource, including the buttons that setTitleMode looks up.
			title_view = new TitleView(getApplicationContext());
		}
		title_layout.addView(title_view);

		// ここで settingを作っていく☆
		SharedPreferences sp = getSharedPreferences(SP_PLAY_KEY, Activity.MODE_PRIVATE);
		SharedPreferences.Editor sp_editor = sp.edit();

		// 各モードを初期化
		sp_editor.putInt(SP_PLAY_KEY1, 0);
		sp_editor.putInt(SP_PLAY_KEY2, 0);
		sp_editor.putInt(SP_PLAY_KEY3, 0);
		// commit writes synchronously, so the reset values are stored before onCreate returns.
		sp_editor.commit();

	}
	@Override
	public void onStart() {
		super.onStart();

		// Runs each time the activity becomes visible. downloadZipFile itself does nothing when
		// the marker file exists or a download was already started by this instance.
		downloadZipFile();

		Log.d(LOG_TAG, "onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(LOG_TAG, "onResume");

		// Listeners are set again on every resume. Setting one replaces the previous listener, so
		// each button keeps exactly one.
		setTitleMode();

		// スクリーンロックを解除
		if (wakelock == null) {
			// A lock is taken only when none is held, and onPause releases it and nulls the field,
			// so each resume/pause pair holds at most one lock and the screen stays bright in
			// between.
			wakelock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "[Poker]");
			wakelock.acquire();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(LOG_TAG, "onPause");
		// スクリーンロック解除中を解除
		if (wakelock != null) {
			wakelock.release();
			wakelock = null;
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(LOG_TAG, "onStop");

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(LOG_TAG, "onDestroy");
		if (title_layout != null) {
			title_layout.removeAllViews();
			title_layout = null;
		}
		if (title_view != null) {
			title_view = null;
		}

	}

	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		Log.d(LOG_TAG, "onUserLeaveHint");

	}

	/*
	 * ハードキーが押されたときの処理.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch(event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			// Only ACTION_DOWN calls finish, so the key-up of the same press does not call it
			// again. The event is still passed on to super.
			if(event.getAction()==KeyEvent.ACTION_DOWN) {
				finish();
			}
			break;
		}
		return super.dispatchKeyEvent(event);
	}

	/*** ===== ===== Inner Class ===== ===== ***/

	/***
	 * クラス名 View ***/

	private class TitleView extends View {

		/* ========== ********** constructor ********** ========== */

		public TitleView(Context context) {
			super(context);
			Log.d("TitleActivity", "TitleView");
		}

		/* ========== ********** onTouchEvent ********** ========== */

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			Log.d("TitleActivity", "onTouchEvent");
			return super.onTouchEvent(event);
		}

		/* ========== ********** onDraw ********** ========== */

		@Override
		public void onDraw(Canvas canvas) {
			Log.d("TitleActivity", "onDraw");
		}

	}

	/**
	 * ===== ===== OptionMenu ===== ===== *
	 */

	/* ========== ********** onPrepareOptionsMenu ********** ========== */

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.d("TitleActivity", "onPrepareOptionsMenu");
		// Returning true lets the menu be displayed; this method adds nothing to it.
		return true;
	}


	/**
	 * ===== ===== nextTask ===== ===== *
	 */

	/* ========== ********** nextTask() ********** ========== */

	/**
	 * title settargetT3のカメラを上面パネルモード
	 */
	public void nextTask1() {
		Log.d("TitleActivity", "nextTask1");
		Intent i = new Intent(this, CameraActivity.class);
		startActivity(i);
		// finish takes the title screen off the back stack, so BACK from the next screen does not
		// come back here. nextTask2 and nextTask3 do the same.
		finish();
	}

	/**
	 * title settargetT3の運転席側パネルと助手席側パネルモード
	 */
	public void nextTask2() {
		Log.d("TitleActivity", "nextTask2");
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		finish();
	}

	/**
	 * title settargetT3のHelp
	 */
	public void nextTask3() {
		Log.d("TitleActivity", "nextTask3");
		Intent i = new Intent(this, ActivityHelp.class);
		startActivity(i);
		finish();
	}

	/**
	 * zipファイルの展開
	 */
	// === === ===
	// zip系
	// === === ===

	public void zipExtract(String filename) {
		// Unpacks each entry of the archive at filename into workDir, copying the bytes of the
		// current entry until read returns -1.
		FileInputStream fis = null;
		ZipInputStream zis = null;
		ZipEntry ze = null;

		try	{
			fis = new FileInputStream(filename);
			zis = new ZipInputStream(fis);
			while ((ze = zis.getNextEntry()) != null) {
				// Only the last path segment of each entry name is kept. Files from subfolders of
				// the archive therefore land directly in workDir, and entries with the same base
				// name overwrite each other.
				File newfile = new File(ze.getName());
				Log.d(LOG_TAG, workDir + "/" + newfile.getName());
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(workDir + "/" + newfile.getName()));
				try {
					byte[] buffer = new byte[1024];
					int len;
					while ((len = zis.read(buffer)) != -1) {
						bos.write(buffer, 0, len);
					}
					zis.closeEntry();
				} finally {
					bos.close();
				}
			}
		} catch (FileNotFoundException e) {
			// Errors are only printed. Anything extracted before the failure stays on disk, and
			// the caller checks for left_bgm.mp3 afterwards to find out whether the bundle
			// arrived.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (zis != null) {
				try {
					// Closing the zip stream also closes the FileInputStream it wraps.
					zis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}


	protected void downloadZipFile() {
		Log.d(LOG_TAG, "downloadZipFile()");

		final Context context = getApplicationContext();
		zipFileName = workDir + "/" + "raw.zip";

		// touched.mp3 serves as the marker that the bundle was already unpacked. When it exists,
		// no dialog or task is started.
		String chkFileName = workDir + "/" + "touched.mp3";

		File tmpfile = new File(chkFileName);
		if (!tmpfile.exists() && !downloading){
			downloading = true;
			// Created here on the main thread, so Runnables posted from doInBackground run on the
			// main thread, where the dialogs may be touched.
			final Handler handler = new Handler();
			final ProgressDialog progress = ProgressDialog.show(TitleActivity.this, "", context.getString(R.string.download_progress));

			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// ＤＬ
					try {
						// A failure is only logged. downloadWithSaveFile deletes raw.zip on error,
						// so zipExtract then gets FileNotFoundException, nothing is unpacked, and
						// the left_bgm.mp3 check below shows the error dialog.
						TitleActivity.downloadWithSaveFile(context, zipFileName, zipUri);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// 解凍
					zipExtract(zipFileName);

					// 後続処理
					handler.post(new Runnable(){
						public void run() {
							// A closed title screen has no window left for its dialogs.
							if (isFinishing()) {
								return;
							}
							progress.cancel();
							// left_bgm.mp3 is the success check after extraction. If it is
							// missing, an error dialog appears, and dismissing that dialog
							// finishes the activity.
							String fileName = workDir + "/" + "left_bgm.mp3";
							File tmpfile = new File(fileName);
							// ＤＬできていなかったらダイアログだすようにする
							if (!tmpfile.exists()){
								createThemeRetryDialog();
							}
						}
					});
					return null;
				}
			};
			task.execute();
		}
	}

	/**
	 * Streams the body of a GET on url into file_path, first deleting any earlier file there. On
	 * any failure the partial file is deleted and an Exception carrying only "http error" is
	 * thrown. The only return statement returns true, so the result never signals failure.
	 */
	private static boolean downloadWithSaveFile(Context context, String file_path, String url) throws Exception {
		Log.d(LOG_TAG, "downloadWithSaveFile()");
		Log.d(LOG_TAG, "file_path[" + file_path + "]");
		Log.d(LOG_TAG, "url[" + url + "]");

		HttpURLConnection con = null;
		InputStream is = null;
		// output
		if (UtilFile.existExternalFile(file_path)) {
			UtilFile.deleteExternalFile(file_path);
		}
		FileOutputStream fos = UtilFile.getExternalFileOutputStream(file_path);
		try {
			// basic auth
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication("USERNAME", "PASSWORD".toCharArray());
				}
			});
			// connect
			URL http_url = new URL(url);
			con = (HttpURLConnection)http_url.openConnection();
			con.setRequestMethod("GET");
			// 15 seconds for the connection and 15 seconds for each read wait.
			con.setConnectTimeout(15000);
			con.setReadTimeout(15000);
			con.connect();
			// response
			is = con.getInputStream();
			Log.d(LOG_TAG, "res_code[" + con.getResponseCode() + "]");
			byte[] buff = new byte[65535];
			int size = 0;
			while((size = is.read(buff)) > 0) {
				fos.write(buff, 0, size);
			}
		}
		catch (Exception e1) {
			e1.printStackTrace();
			// Removes the partly written file so no truncated archive is left at file_path.
			UtilFile.deleteExternalFile(file_path);
			throw new Exception("http error");
		} finally {
			try {
				con.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				is.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				fos.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		Log.d(LOG_TAG, "exist[" + UtilFile.existExternalFile(file_path) + "]");
		return true;
	}

	/**
	 * Non-null while the download error dialog exists. While it is set, createThemeRetryDialog
	 * builds nothing new.
	 */
	private AlertDialog theme_retry_dialog = null;

	private void createThemeRetryDialog() {
		Log.d(LOG_TAG, "createThemeRetryDialog()");
		if (theme_retry_dialog == null) {
			// builder
			AlertDialog.Builder builder = new AlertDialog.Builder(TitleActivity.this);
			// icon
			builder.setIcon(0);
			// title
			builder.setTitle(R.string.download_error);
			// message
			builder.setMessage(R.string.download_error_mess);
			// cancel
			builder.setNeutralButton(R.string.common_stop, null);
			theme_retry_dialog = builder.create();

			// Dismissing the dialog, whether by its single button or otherwise, clears the field
			// and closes the title screen.
			theme_retry_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					theme_retry_dialog = null;
					finish();
				}
			});

			// show
			theme_retry_dialog.show();
		}
	}

	/**
	 * ===== ===== setTitleMode ===== ===== *
	 */

	private void setTitleMode() {
		Log.d(LOG_TAG, "setTitleMode");

		// 上面パネルモード
		ImageButton imgbtn1 = (ImageButton)title_layout.findViewById(R.id.imgbtn1);
		// The lookups go through title_layout, so this must run after onCreate has set the content
		// view. Each button opens its screen and finishes this one.
		imgbtn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(LOG_TAG, "imgbtn1");
				nextTask1();
			}
		});

		// 運転席側パネルと助手席側パネルモード
		ImageButton imgbtn2 = (ImageButton)title_layout.findViewById(R.id.imgbtn2);
		imgbtn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(LOG_TAG, "imgbtn2");
				nextTask2();
			}
		});

		// Help
		ImageButton imgbtn3 = (ImageButton)title_layout.findViewById(R.id.imgbtn3);
		imgbtn3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(LOG_TAG, "imgbtn3");
				nextTask3();
			}
		});
	}

}
