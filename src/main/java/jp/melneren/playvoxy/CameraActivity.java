/*
 * Runs a camera screen. On its first press, the shutter button hides the guide controls, plays a
 * sound effect, calls the camera view's shutter and lays a frame-animation view over the preview.
 * A handler check then runs once a second. On its first tick it clears the animation's pause flag
 * and starts the background music. Once the animation's exec flag reads false, it stops and
 * releases the music, opens MainActivity and finishes. The skip button and onStop both force that
 * exec flag to false, so either one ends the sequence at the next tick. The static fields below
 * are the state shared by onCreate, the anonymous listeners and the check loop.
 */
package jp.melneren.playvoxy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class CameraActivity extends Activity implements MediaPlayer.OnCompletionListener {

  private static final String LOG_TAG = "CameraActivity";
  /**
   * Static reference to the latest instance, assigned in onCreate.
   */
  public static CameraActivity camera_activity = null;

  /**
   * Set true on the first accepted shutter press. It blocks repeat presses and gates the check
   * loop's exit. onDestroy also reads it to decide whether to release the music.
   */
  public static Boolean shutterflag = false;
  /**
   * Set true on every press, including the repeat presses that shutterflag turns away. It is reset
   * only in onCreate.
   */
  public static Boolean shutterbuttonflag = false;

  /**
   * Frame names passed as-is to WidgetAnimationBg when the shutter is first pressed.
   */
  public static String []AR_ANIM_LIST = {
   "ar_00000", "ar_00001", "ar_00002", "ar_00003", "ar_00004", "ar_00005", "ar_00006", "ar_00007", "ar_00008", "ar_00009",
   "ar_00010", "ar_00011", "ar_00012", "ar_00013", "ar_00014", "ar_00015", "ar_00016", "ar_00017", "ar_00018", "ar_00019",
   "ar_00020", "ar_00021", "ar_00022", "ar_00023", "ar_00024", "ar_00025", "ar_00026", "ar_00027", "ar_00028", "ar_00029",
   "ar_00030", "ar_00031", "ar_00032", "ar_00033", "ar_00034", "ar_00035", "ar_00036", "ar_00037", "ar_00038", "ar_00039",
   "ar_00040", "ar_00041", "ar_00042", "ar_00043", "ar_00044", "ar_00045", "ar_00046", "ar_00047", "ar_00048", "ar_00049",
   "ar_00050", "ar_00051", "ar_00052", "ar_00053", "ar_00054", "ar_00055", "ar_00056", "ar_00057", "ar_00058", "ar_00059",
   "ar_00060", "ar_00061", "ar_00062", "ar_00063", "ar_00064", "ar_00065", "ar_00066", "ar_00067", "ar_00068", "ar_00069",
   "ar_00070", "ar_00071", "ar_00072", "ar_00073", "ar_00074", "ar_00075", "ar_00076", "ar_00077", "ar_00078", "ar_00079",
   "ar_00080", "ar_00081", "ar_00082", "ar_00083", "ar_00084", "ar_00085", "ar_00086", "ar_00087", "ar_00088", "ar_00089",
   "ar_00090", "ar_00091", "ar_00092", "ar_00093", "ar_00094", "ar_00095", "ar_00096", "ar_00097", "ar_00098", "ar_00099",
   "ar_00100", "ar_00101", "ar_00102", "ar_00103", "ar_00104", "ar_00105", "ar_00106", "ar_00107", "ar_00108", "ar_00109",
   "ar_00110", "ar_00111", "ar_00112", "ar_00113", "ar_00114", "ar_00115", "ar_00116", "ar_00117", "ar_00118", "ar_00119",
   "ar_00120", "ar_00121", "ar_00122", "ar_00123", "ar_00124", "ar_00125", "ar_00126", "ar_00127", "ar_00128", "ar_00129",
   "ar_00130", "ar_00131", "ar_00132", "ar_00133", "ar_00134", "ar_00135", "ar_00136", "ar_00137", "ar_00138", "ar_00139",
   "ar_00140", "ar_00141", "ar_00142", "ar_00143", "ar_00144", "ar_00145", "ar_00146", "ar_00147", "ar_00148", "ar_00149",
   "ar_00150", "ar_00151", "ar_00152", "ar_00153", "ar_00154", "ar_00155", "ar_00156", "ar_00157", "ar_00158", "ar_00159",
   "ar_00160", "ar_00161", "ar_00162", "ar_00163", "ar_00164", "ar_00165", "ar_00166", "ar_00167", "ar_00168", "ar_00169",
   "ar_00170", "ar_00171", "ar_00172", "ar_00173", "ar_00174", "ar_00175", "ar_00176", "ar_00177", "ar_00178", "ar_00179",
   "ar_00180", "ar_00181", "ar_00182", "ar_00183", "ar_00184", "ar_00185", "ar_00186", "ar_00187", "ar_00188", "ar_00189",
   "ar_00190", "ar_00191", "ar_00192", "ar_00193", "ar_00194", "ar_00195", "ar_00196", "ar_00197", "ar_00198", "ar_00199",
   "ar_00200", "ar_00201", "ar_00202", "ar_00203", "ar_00204", "ar_00205", "ar_00206", "ar_00207", "ar_00208", "ar_00209",
   "ar_00210", "ar_00211", "ar_00212", "ar_00213", "ar_00214", "ar_00215", "ar_00216", "ar_00217", "ar_00218", "ar_00219",
   "ar_00220", "ar_00221", "ar_00222", "ar_00223", "ar_00224", "ar_00225", "ar_00226", "ar_00227", "ar_00228", "ar_00229",
   "ar_00230", "ar_00231", "ar_00232", "ar_00233", "ar_00234", "ar_00235", "ar_00236", "ar_00237", "ar_00238", "ar_00239",
   "ar_00240", "ar_00241", "ar_00242", "ar_00243", "ar_00244", "ar_00245", "ar_00246", "ar_00247", "ar_00248", "ar_00249",
   "ar_00250", "ar_00251", "ar_00252", "ar_00253", "ar_00254", "ar_00255", "ar_00256", "ar_00257", "ar_00258", "ar_00259",
   "ar_00260", "ar_00261", "ar_00262", "ar_00263", "ar_00264", "ar_00265", "ar_00266", "ar_00267", "ar_00268", "ar_00269",
   "ar_00270", "ar_00271", "ar_00272", "ar_00273", "ar_00274", "ar_00275", "ar_00276", "ar_00277", "ar_00278", "ar_00279",
   "ar_00280", "ar_00281", "ar_00282", "ar_00283", "ar_00284", "ar_00285", "ar_00286", "ar_00287", "ar_00288", "ar_00289",
   "ar_00290", "ar_00291", "ar_00292", "ar_00293", "ar_00294", "ar_00295", "ar_00296", "ar_00297", "ar_00298", "ar_00299",
   "ar_00300", "ar_00301", "ar_00302", "ar_00303", "ar_00304", "ar_00305", "ar_00306", "ar_00307", "ar_00308", "ar_00309",
   "ar_00310", "ar_00311", "ar_00312", "ar_00313", "ar_00314", "ar_00315", "ar_00316", "ar_00317", "ar_00318", "ar_00319",
   "ar_00320", "ar_00321", "ar_00322", "ar_00323", "ar_00324", "ar_00325", "ar_00326", "ar_00327", "ar_00328", "ar_00329",
   "ar_00330", "ar_00331", "ar_00332", "ar_00333", "ar_00334", "ar_00335", "ar_00336", "ar_00337", "ar_00338", "ar_00339",
   "ar_00340", "ar_00341", "ar_00342", "ar_00343", "ar_00344", "ar_00345", "ar_00346", "ar_00347", "ar_00348", "ar_00349",
   "ar_00350", "ar_00351", "ar_00352", "ar_00353", "ar_00354", "ar_00355", "ar_00356", "ar_00357", "ar_00358", "ar_00359",
   "ar_00360", "ar_00361", "ar_00362", "ar_00363", "ar_00364", "ar_00365", "ar_00366", "ar_00367", "ar_00368", "ar_00369",
   "ar_00370", "ar_00371", "ar_00372", "ar_00373", "ar_00374", "ar_00375", "ar_00376", "ar_00377", "ar_00378", "ar_00379",
   "ar_00380", "ar_00381", "ar_00382", "ar_00383", "ar_00384", "ar_00385", "ar_00386", "ar_00387", "ar_00388", "ar_00389",
   "ar_00390", "ar_00391", "ar_00392", "ar_00393", "ar_00394", "ar_00395", "ar_00396", "ar_00397", "ar_00398", "ar_00399",
   "ar_00400", "ar_00401", "ar_00402", "ar_00403", "ar_00404", "ar_00405", "ar_00406", "ar_00407", "ar_00408", "ar_00409",
   "ar_00410", "ar_00411", "ar_00412", "ar_00413", "ar_00414", "ar_00415", "ar_00416", "ar_00417", "ar_00418", "ar_00419",
   "ar_00420", "ar_00421", "ar_00422", "ar_00423", "ar_00424", "ar_00425", "ar_00426", "ar_00427", "ar_00428", "ar_00429",
   "ar_00430", "ar_00431", "ar_00432", "ar_00433", "ar_00434", "ar_00435", "ar_00436", "ar_00437", "ar_00438", "ar_00439",
   "ar_00440", "ar_00441", "ar_00442", "ar_00443", "ar_00444", "ar_00445", "ar_00446", "ar_00447", "ar_00448", "ar_00449",
   "ar_00450", "ar_00451", "ar_00452", "ar_00453", "ar_00454", "ar_00455", "ar_00456", "ar_00457", "ar_00458", "ar_00459",
   "ar_00460", "ar_00461", "ar_00462", "ar_00463", "ar_00464", "ar_00465", "ar_00466", "ar_00467", "ar_00468", "ar_00469",
   "ar_00470", "ar_00471", "ar_00472", "ar_00473", "ar_00474", "ar_00475", "ar_00476", "ar_00477", "ar_00478", "ar_00479",
   "ar_00480", "ar_00481", "ar_00482", "ar_00483", "ar_00484", "ar_00485", "ar_00486", "ar_00487", "ar_00488", "ar_00489",
   "ar_00490", "ar_00491", "ar_00492", "ar_00493", "ar_00494", "ar_00495", "ar_00496", "ar_00497", "ar_00498", "ar_00499",
   "ar_00500", "ar_00501", "ar_00502", "ar_00503", "ar_00504", "ar_00505", "ar_00506", "ar_00507", "ar_00508", "ar_00509",
   "ar_00510", "ar_00511", "ar_00512", "ar_00513", "ar_00514", "ar_00515", "ar_00516", "ar_00517", "ar_00518", "ar_00519",
   "ar_00520", "ar_00521", "ar_00522", "ar_00523", "ar_00524", "ar_00525", "ar_00526", "ar_00527", "ar_00528", "ar_00529",
   "ar_00530", "ar_00531", "ar_00532", "ar_00533", "ar_00534", "ar_00535", "ar_00536", "ar_00537", "ar_00538", "ar_00539",
   "ar_00540", "ar_00541", "ar_00542", "ar_00543", "ar_00544", "ar_00545", "ar_00546", "ar_00547", "ar_00548", "ar_00549",
   "ar_00550", "ar_00551", "ar_00552", "ar_00553", "ar_00554", "ar_00555", "ar_00556", "ar_00557", "ar_00558", "ar_00559",
   "ar_00560", "ar_00561", "ar_00562", "ar_00563", "ar_00564", "ar_00565", "ar_00566", "ar_00567", "ar_00568", "ar_00569",
   "ar_00570", "ar_00571", "ar_00572", "ar_00573", "ar_00574", "ar_00575", "ar_00576", "ar_00577", "ar_00578", "ar_00579",
   "ar_00580", "ar_00581", "ar_00582", "ar_00583", "ar_00584", "ar_00585", "ar_00586", "ar_00587", "ar_00588", "ar_00589",
   "ar_00590", "ar_00591", "ar_00592", "ar_00593", "ar_00594", "ar_00595", "ar_00596", "ar_00597", "ar_00598", "ar_00599",
   "ar_00600", "ar_00601", "ar_00602", "ar_00603", "ar_00604", "ar_00605", "ar_00606", "ar_00607", "ar_00608", "ar_00609",
   "ar_00610", "ar_00611", "ar_00612", "ar_00613", "ar_00614", "ar_00615", "ar_00616", "ar_00617", "ar_00618", "ar_00619",
   "ar_00620", "ar_00621", "ar_00622", "ar_00623", "ar_00624", "ar_00625", "ar_00626", "ar_00627", "ar_00628", "ar_00629",
   "ar_00630", "ar_00631", "ar_00632", "ar_00633", "ar_00634", "ar_00635", "ar_00636", "ar_00637", "ar_00638", "ar_00639",
   "ar_00640", "ar_00641", "ar_00642", "ar_00643", "ar_00644", "ar_00645", "ar_00646", "ar_00647", "ar_00648", "ar_00649",
   "ar_00650", "ar_00651", "ar_00652", "ar_00653", "ar_00654", "ar_00655", "ar_00656", "ar_00657", "ar_00658", "ar_00659",
   "ar_00660", "ar_00661", "ar_00662", "ar_00663", "ar_00664", "ar_00665", "ar_00666", "ar_00667", "ar_00668", "ar_00669",
   "ar_00670", "ar_00671", "ar_00672", "ar_00673", "ar_00674", "ar_00675", "ar_00676", "ar_00677", "ar_00678", "ar_00679",
   "ar_00680", "ar_00681", "ar_00682", "ar_00683", "ar_00684", "ar_00685", "ar_00686", "ar_00687", "ar_00688", "ar_00689",
   "ar_00690", "ar_00691", "ar_00692", "ar_00693", "ar_00694", "ar_00695", "ar_00696", "ar_00697", "ar_00698", "ar_00699",
   "ar_00700", "ar_00701", "ar_00702", "ar_00703", "ar_00704", "ar_00705", "ar_00706", "ar_00707", "ar_00708", "ar_00709",
   "ar_00710", "ar_00711", "ar_00712", "ar_00713", "ar_00714", "ar_00715", "ar_00716", "ar_00717", "ar_00718", "ar_00719",
   "ar_00720", "ar_00721", "ar_00722", "ar_00723", "ar_00724", "ar_00725", "ar_00726", "ar_00727", "ar_00728", "ar_00728",
   "ar_00729", "ar_00730", "ar_00731", "ar_00732", "ar_00733", "ar_00734", "ar_00735", "ar_00736", "ar_00737", "ar_00738",
   "ar_00739", "ar_00740", "ar_00741", "ar_00742", "ar_00743", "ar_00744", "ar_00745", "ar_00746", "ar_00747", "ar_00748",
   "ar_00749", "ar_00750",
   };

  /**
   * Application context, used to build the animation view from inside the click listener.
   */
  public static Context context = null;
  /**
   * Background music loaded from intro_bgm.mp3 in the work directory. It is created in onCreate
   * but started only by the check loop.
   */
  private static MediaPlayer player = null;
  /**
   * Shutter sound, started once per accepted press and released in onDestroy.
   */
  private static MediaPlayer sePlayer = null;
  public static RelativeLayout camera_layout = null;
  public static RelativeLayout cameraOverlayView = null;
  public static ImageView camera_guide = null;
  public static LinearLayout linearLayout1 = null;
  public static ImageButton shutter = null;
  public static ImageButton skip = null;
  /**
   * Stays null until the first accepted shutter press. onStop therefore checks for null, while the
   * skip listener can only run after the press has made the button visible.
   */
  private static WidgetAnimationBg camera_bg = null;

  /**
   * Created in onCreate on the UI thread, so the check runnable posted to it also runs on the UI
   * thread; handleMessage only logs.
   */
  public static Handler myHandler;

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // Title removal must be requested before setContentView below, or the framework throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

	// These statics outlive the instance. Without this reset, a later launch would keep
	// shutterflag true from the previous run and ignore every shutter press.
	camera_activity = this;
    shutterflag = false;
    shutterbuttonflag = false;

    context = getApplicationContext();
    setContentView(R.layout.camera_layout);

    // MediaPlayer.create returns null when the file cannot be opened. In that case the listener
    // call on the next line throws and onCreate fails.
    player = MediaPlayer.create(
    		this,
    		Uri.parse(TitleActivity.workDir+"/intro_bgm.mp3")
    		);
    // onCompletion only logs, so the music plays through once and then stops.
    player.setOnCompletionListener(this);

    sePlayer = MediaPlayer.create(
    		this,
    		Uri.parse(TitleActivity.workDir+"/camera_se.mp3")
    		);

    myHandler = new Handler() {
        public void handleMessage(Message msg) {
          Log.d("MESSAGE", "Handler Use");
        }
    };

    cameraOverlayView = (RelativeLayout)findViewById(R.id.camera_layout1);
    // The preview fills the overlay layout. It is left out of the top and media-overlay layers so
    // that the animation view, added later with media overlay on, draws above it.
    final CameraView cameraView = new CameraView(this);
    cameraView.setZOrderMediaOverlay(false);
    cameraView.setZOrderOnTop(false);
    cameraOverlayView.addView(cameraView,
    						  new ViewGroup.LayoutParams(
    							ViewGroup.LayoutParams.MATCH_PARENT,
    							ViewGroup.LayoutParams.MATCH_PARENT)
    			               );
   	// 初期化
    cameraView.setOwner(this);

	linearLayout1 = (LinearLayout)findViewById(R.id.linearLayout1);
	camera_guide = (ImageView)findViewById(R.id.camera_guide);

    shutter = (ImageButton)findViewById(R.id.camera_btn);
    shutter.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
        	Log.d("CameraActivity", "onClick");
            CameraActivity.shutterbuttonflag = true;

            // Only the first press does the work below; later presses just set shutterbuttonflag.
            if (!CameraActivity.shutterflag) {
            	CameraActivity.shutterflag = true;
            	CameraActivity.shutter.setVisibility(View.INVISIBLE);
            	CameraActivity.linearLayout1.setVisibility(View.INVISIBLE);
            	CameraActivity.camera_guide.setVisibility(View.INVISIBLE);
            	// The skip button appears only now, because its listener needs camera_bg, which is
            	// created a few lines down.
            	CameraActivity.skip.setVisibility(View.VISIBLE);
            	CameraActivity.sePlayer.start();
                cameraView.shutter();

	    		camera_bg = new WidgetAnimationBg(
		                          CameraActivity.context,
		                          CameraActivity.AR_ANIM_LIST,
		                          false);
	    		camera_bg.setZOrderMediaOverlay(true);
		     	cameraOverlayView.addView(camera_bg,
		                                  new RelativeLayout.LayoutParams(
		                                		  RelativeLayout.LayoutParams.MATCH_PARENT,
		                                		  RelativeLayout.LayoutParams.MATCH_PARENT
		                                		  ));
		                // Leaving the pause flag true lets the check loop's first tick start the
		                // music rather than this listener.
		                camera_bg.setPauseFlag(true);

				// 1秒ごとに再生開始とアニメーション終了を確認する
				Runnable check = new Runnable(){
					public void run(){
						// Nothing in this file sets the pause flag back to true, so this branch
						// runs on the first tick only.
						if(camera_bg.getPauseFlag()) {
							camera_bg.setPauseFlag(false);
						    try {
						    	CameraActivity.player.start();
						    }
						    catch(Exception e) {
						    	Log.d("CameraActivity", "MediaPlayer#start() error :: " + e);
						    	e.printStackTrace();
						    }
						}
						// shutterflag is already true whenever this loop runs, so the exit depends
						// on the animation's exec flag alone. Skip, onStop and, presumably, the
						// animation reaching its end all drive that flag to false.
						if(CameraActivity.shutterflag && !camera_bg.getExecFlag()) {
							CameraActivity.player.stop();
							try {
								// The completion listener is cleared before release so no callback
								// reaches this activity for a released player.
								CameraActivity.player.setOnCompletionListener(null);
								CameraActivity.player.release();
							}
							catch(Exception e) {
			   				 	Log.d("CameraActivity", "MediaPlayerError");
							}

							Intent i = new Intent(CameraActivity.this, MainActivity.class);
							CameraActivity.this.startActivity(i);
							CameraActivity.this.finish();
						}
						else {
							// Reposting itself keeps the check running every second until the exit
							// branch is taken.
							myHandler.postDelayed(this, 1000);
						}
					    }
				};
				// The first check runs one second after the accepted press.
				myHandler.postDelayed(check, 1000);
            }
        }
    });


    skip = (ImageButton)findViewById(R.id.skip_btn);
    skip.setVisibility(View.INVISIBLE);
    skip.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
        	Log.d("CameraActivity", "onClick");
	    	// This does not leave directly. The check loop sees the flag on its next tick, so the
	    	// switch to MainActivity can take up to a second.
	    	camera_bg.setExecFlag(false);
        }
    });
}

  public static void animStart() {
  }

  /**
   * Only logs. Once the shutter is pressed the check loop clears this listener, so it can fire
   * only if the music ends before that happens.
   */
  public void onCompletion(MediaPlayer mp) {
    Log.d(LOG_TAG, "onCompletion(" + mp + ")");
  }

  public void onResume() {
    super.onResume();
  }

  public void onPause() {
    super.onPause();
  }

  public void onStop() {
    super.onStop();
    // camera_bg is null if the shutter was never pressed. Otherwise clearing the exec flag makes
    // the pending check leave for MainActivity on its next tick, even while this screen is
    // stopped.
    if (camera_bg != null) {
      camera_bg.setExecFlag(false);
    }
	System.gc();
  }

  public void onDestroy() {
    super.onDestroy();
    // The check loop releases the music once the shutter was pressed; without a press it never ran.
    if (!shutterflag) {
      player.release();
    }
    // The sound-effect player is released on every destroy, whether or not the shutter was
    // pressed.
    sePlayer.release();
  }
}
