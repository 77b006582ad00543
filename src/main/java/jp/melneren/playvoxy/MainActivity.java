/*
 * Runs the front-view screen: a looping background movie and music, an animated meter widget, and
 * two pickers for body type and color, with the choice held in the static type_id and model_id.
 * onCreate reads saved preferences, creates the players, maps an incoming body_type extra to the
 * two ids, wires the pickers and the slide-in menu, and posts a two-second loop that can pick
 * random colors. onStart sets up the meter, syncs it with chkUpdateAnime and then sets execflag to
 * 1, which keeps the loop reposting. Both picker taps and the loop turn the selection into the
 * index model_id + type_id*7 into CAR_LIST for the meter, and move the chosen name to the end of
 * its reordered name array. The top, left and right buttons and the menu clear the static flags,
 * pass the selection on as body_type to another activity and finish this one. The picker views,
 * name arrays and flags are static, so chkUpdateAnime, setBodyType and any later instance all
 * share them.
 */
package jp.melneren.playvoxy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Random;

/**
 * Both callback interfaces are handled here: surfaceCreated attaches the movie player once its
 * surface exists, and onCompletion only logs, because onResume sets both players to loop.
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener{
	/**
	 * DATA_CLEAR and DATA_SOUND are indexes into data, which has DATA_MAX slots; onCreate starts
	 * the clear slot at CLEAR_NONE and the sound slot at 0.
	 */
	public static final int DATA_CLEAR = 0;
	public static final int DATA_SOUND = 1;
	public static final int DATA_MAX = 2;
	public static final int CLEAR_NONE = 0;
	public static final int CLEAR_OK = 1;
	/**
	 * The body picker uses the first two of the seven picker slots and the color picker uses all
	 * seven; six entry animations are loaded because the color picker animates only the first six
	 * slots.
	 */
	private static final int MAXIMUM_NUMBER_BODY_SELECTED_LAYOUT = 2;
	private static final int MAXIMUM_NUMBER_COLOR_SELECTED_LAYOUT = 7;
	private static final int MAXIMUM_NUMBER_ANIMATION = 6;
	/**
	 * Values of mSelectMode, telling which picker is open; MODE_NOT_SELECTED means neither is, and
	 * only then will a tap open a picker or chkUpdateAnime reorder a name array.
	 */
	private static final int MODE_NOT_SELECTED = 0;
	static final int MODE_SELECT_BODY_TYPE = 1;
	static final int MODE_SELECT_COLOR_TYPE = 2;
	private static final String LOG_TAG = "MainActivity";
	private View mVMenu;
	private ImageButton mIBMenuOff;
	private Animation mAMenuAnimOn;
	private Animation mAMenuAnimOff;
	private ImageButton mIBPause;
	private View mVPause;
	private ImageButton mIBPauseRelease;
	/**
	 * True from the start to the end of a menu slide animation, as set by animMenuListener; the
	 * menu buttons ignore taps while it is set, so a second slide can't start over a running one.
	 */
	private boolean mMenuAnimFlag = false;
	private ImageButton mIBMenuOn;
	/**
	 * Static so the static setBodyType and chkUpdateAnime can reach them; each instance's
	 * initColorMenu overwrites them with that instance's views.
	 */
	private static RelativeLayout mRLBodyType;
	private static RelativeLayout mRLColorType;
	private static ImageView mIVBodyType;
	private static ImageView mIVColorType;
	/**
	 * The seven picker slots; in body mode slot i shows mSBodyTypeName[i] and in color mode
	 * mSColorTypeName[i], and tapping slot i passes i to setBodyType, which reads the same array,
	 * so slot and name stay matched.
	 */
	private static RelativeLayout[] mRLBodyMenu;
	private ImageView[] mIVBodyMenu;
	/**
	 * Entry animations for the first six slots of the color picker; only element 0 carries
	 * animBodyTypeMenuListener, so the tap lock follows that slot's animation alone.
	 */
	private Animation[] mAColorTypeOn;
	private Animation mABodyTypeOn;
	/**
	 * Set by animBodyTypeMenuListener while a picker entry animation runs; the picker and slot
	 * taps return at once while it is true.
	 */
	private boolean mColorMenuAnimFlag = false;
	/**
	 * Name list handed to t16a_bg.init2 in onStart; onStart copies only the reference into
	 * bg_anim_list16a, so any change to this public static array is seen there.
	 */
	public static String[] T16A_ANIM_LIST = { "t16_ring_00001","t16_ring_00002","t16_ring_00003","t16_ring_00004","t16_ring_00005",
		"t16_ring_00006","t16_ring_00007","t16_ring_00008","t16_ring_00009","t16_ring_00010",
		"t16_ring_00011","t16_ring_00012","t16_ring_00013","t16_ring_00014","t16_ring_00015",
		"t16_ring_00016","t16_ring_00017","t16_ring_00018","t16_ring_00019","t16_ring_00020",
		"t16_ring_00021","t16_ring_00022","t16_ring_00023","t16_ring_00024","t16_ring_00025",
		"t16_ring_00026","t16_ring_00027","t16_ring_00028","t16_ring_00029","t16_ring_00030",
		"t16_ring_00031","t16_ring_00032","t16_ring_00033","t16_ring_00034","t16_ring_00035",
		"t16_ring_00036","t16_ring_00037","t16_ring_00038","t16_ring_00039","t16_ring_00040",
		"t16_ring_00041","t16_ring_00042","t16_ring_00043","t16_ring_00044","t16_ring_00045",
		"t16_ring_00046","t16_ring_00047","t16_ring_00048","t16_ring_00049","t16_ring_00050",
		"t16_ring_00051","t16_ring_00052","t16_ring_00053","t16_ring_00054","t16_ring_00055",
		"t16_ring_00056","t16_ring_00057","t16_ring_00058","t16_ring_00059","t16_ring_00060",
		"t16_ring_00061","t16_ring_00062","t16_ring_00063","t16_ring_00064","t16_ring_00065",
		"t16_ring_00066","t16_ring_00067","t16_ring_00068","t16_ring_00069","t16_ring_00070",
		"t16_ring_00071","t16_ring_00072","t16_ring_00073","t16_ring_00074","t16_ring_00075",
		"t16_ring_00076","t16_ring_00077","t16_ring_00078","t16_ring_00079","t16_ring_00080",
		"t16_ring_00081","t16_ring_00082","t16_ring_00083","t16_ring_00084","t16_ring_00085",
		"t16_ring_00086","t16_ring_00087","t16_ring_00088","t16_ring_00089","t16_ring_00090",
		"t16_ring_00091","t16_ring_00092","t16_ring_00093","t16_ring_00094","t16_ring_00095",
		"t16_ring_00096","t16_ring_00097","t16_ring_00098","t16_ring_00099","t16_ring_00100",
		"t16_ring_00100","t16_ring_00101","t16_ring_00102","t16_ring_00103","t16_ring_00104",
		"t16_ring_00105","t16_ring_00106","t16_ring_00107","t16_ring_00108","t16_ring_00109",
		"t16_ring_00110","t16_ring_00111","t16_ring_00112","t16_ring_00113","t16_ring_00114",
		"t16_ring_00115","t16_ring_00116","t16_ring_00117","t16_ring_00118","t16_ring_00119",
		"t16_ring_00120","t16_ring_00121","t16_ring_00122","t16_ring_00123","t16_ring_00124",
		"t16_ring_00125","t16_ring_00126","t16_ring_00127","t16_ring_00128","t16_ring_00129",
		"t16_ring_00130","t16_ring_00131","t16_ring_00132","t16_ring_00133","t16_ring_00134",
		"t16_ring_00135","t16_ring_00136","t16_ring_00137","t16_ring_00138","t16_ring_00139",
		"t16_ring_00140","t16_ring_00141","t16_ring_00142","t16_ring_00143","t16_ring_00144",
		"t16_ring_00145","t16_ring_00146","t16_ring_00147","t16_ring_00148","t16_ring_00149",
		"t16_ring_00150","t16_ring_00151","t16_ring_00152","t16_ring_00153","t16_ring_00154",
		"t16_ring_00155","t16_ring_00156","t16_ring_00157","t16_ring_00158","t16_ring_00159",
		"t16_ring_00160","t16_ring_00161","t16_ring_00162","t16_ring_00163","t16_ring_00164",
		"t16_ring_00165","t16_ring_00166","t16_ring_00167","t16_ring_00168","t16_ring_00169",
		"t16_ring_00170","t16_ring_00171","t16_ring_00172","t16_ring_00173","t16_ring_00174",
		"t16_ring_00175","t16_ring_00176","t16_ring_00177","t16_ring_00178","t16_ring_00179",
		"t16_ring_00180","t16_ring_00181","t16_ring_00182","t16_ring_00183","t16_ring_00184",
		"t16_ring_00185","t16_ring_00186","t16_ring_00187","t16_ring_00188","t16_ring_00189",
		"t16_ring_00190","t16_ring_00191","t16_ring_00192","t16_ring_00193","t16_ring_00194",
		"t16_ring_00195","t16_ring_00196","t16_ring_00197","t16_ring_00198","t16_ring_00199",
		"t16_ring_00200","t16_ring_00200","t16_ring_00201","t16_ring_00202","t16_ring_00203",
		"t16_ring_00204","t16_ring_00205","t16_ring_00206","t16_ring_00207","t16_ring_00208",
		"t16_ring_00209","t16_ring_00210","t16_ring_00211","t16_ring_00212","t16_ring_00213",
		"t16_ring_00214","t16_ring_00215","t16_ring_00216","t16_ring_00217","t16_ring_00218",
		"t16_ring_00219","t16_ring_00220","t16_ring_00221","t16_ring_00222","t16_ring_00223",
		"t16_ring_00224","t16_ring_00225","t16_ring_00226","t16_ring_00227","t16_ring_00228",
		"t16_ring_00229","t16_ring_00230","t16_ring_00231","t16_ring_00232","t16_ring_00233",
		"t16_ring_00234","t16_ring_00235","t16_ring_00236","t16_ring_00237","t16_ring_00238",
		"t16_ring_00239","t16_ring_00240","t16_ring_00241","t16_ring_00242","t16_ring_00243",
		"t16_ring_00244","t16_ring_00245","t16_ring_00246","t16_ring_00247","t16_ring_00248",
		"t16_ring_00249","t16_ring_00250","t16_ring_00251","t16_ring_00252","t16_ring_00253",
		"t16_ring_00254","t16_ring_00255","t16_ring_00256","t16_ring_00257","t16_ring_00258",
		"t16_ring_00259","t16_ring_00260","t16_ring_00261","t16_ring_00262","t16_ring_00263",
		"t16_ring_00264","t16_ring_00265","t16_ring_00266","t16_ring_00267","t16_ring_00268",
		"t16_ring_00269","t16_ring_00270","t16_ring_00271","t16_ring_00272","t16_ring_00273",
		"t16_ring_00274","t16_ring_00275","t16_ring_00276","t16_ring_00277","t16_ring_00278",
		"t16_ring_00279","t16_ring_00280","t16_ring_00281","t16_ring_00282","t16_ring_00283",
		"t16_ring_00284","t16_ring_00285","t16_ring_00286","t16_ring_00287","t16_ring_00288",
		"t16_ring_00289","t16_ring_00290","t16_ring_00291","t16_ring_00292","t16_ring_00293",
		"t16_ring_00294","t16_ring_00295","t16_ring_00296","t16_ring_00297","t16_ring_00298",
		"t16_ring_00299","t16_ring_00300","t16_ring_00300","t16_ring_00301","t16_ring_00302",
		"t16_ring_00303","t16_ring_00304","t16_ring_00305","t16_ring_00306","t16_ring_00307",
		"t16_ring_00308","t16_ring_00309","t16_ring_00310","t16_ring_00311","t16_ring_00312",
		"t16_ring_00313","t16_ring_00314","t16_ring_00315","t16_ring_00316","t16_ring_00317",
		"t16_ring_00318","t16_ring_00319","t16_ring_00320","t16_ring_00321","t16_ring_00322",
		"t16_ring_00323","t16_ring_00324","t16_ring_00325","t16_ring_00326","t16_ring_00327",
		"t16_ring_00328","t16_ring_00329","t16_ring_00330","t16_ring_00331","t16_ring_00332",
		"t16_ring_00333","t16_ring_00334","t16_ring_00335","t16_ring_00336","t16_ring_00337",
		"t16_ring_00338","t16_ring_00339","t16_ring_00340","t16_ring_00341","t16_ring_00342",
		"t16_ring_00343","t16_ring_00344","t16_ring_00345","t16_ring_00346","t16_ring_00347",
		"t16_ring_00348","t16_ring_00349","t16_ring_00350","t16_ring_00351","t16_ring_00352",
		"t16_ring_00353","t16_ring_00354","t16_ring_00355","t16_ring_00356","t16_ring_00357",
		"t16_ring_00358","t16_ring_00359","t16_ring_00360","t16_ring_00361","t16_ring_00362",
		"t16_ring_00363","t16_ring_00364","t16_ring_00365","t16_ring_00366","t16_ring_00367",
		"t16_ring_00368","t16_ring_00369","t16_ring_00370","t16_ring_00371","t16_ring_00372",
		"t16_ring_00373","t16_ring_00374","t16_ring_00375","t16_ring_00376","t16_ring_00377",
		"t16_ring_00378","t16_ring_00379","t16_ring_00380","t16_ring_00381","t16_ring_00382",
		"t16_ring_00383","t16_ring_00384","t16_ring_00385","t16_ring_00386","t16_ring_00387",
		"t16_ring_00388","t16_ring_00389","t16_ring_00390","t16_ring_00391","t16_ring_00392",
		"t16_ring_00393","t16_ring_00394","t16_ring_00395","t16_ring_00396","t16_ring_00397",
		"t16_ring_00398","t16_ring_00399","t16_ring_00400","t16_ring_00401","t16_ring_00402",
		"t16_ring_00403","t16_ring_00404","t16_ring_00405","t16_ring_00406","t16_ring_00407",
		"t16_ring_00408","t16_ring_00409","t16_ring_00410","t16_ring_00411","t16_ring_00412",
		"t16_ring_00413","t16_ring_00414","t16_ring_00415","t16_ring_00416","t16_ring_00417",
		"t16_ring_00418","t16_ring_00419","t16_ring_00420","t16_ring_00421","t16_ring_00422",
		"t16_ring_00423","t16_ring_00424","t16_ring_00425","t16_ring_00426","t16_ring_00427",
		"t16_ring_00428","t16_ring_00429","t16_ring_00430","t16_ring_00431","t16_ring_00432",
		"t16_ring_00433","t16_ring_00434","t16_ring_00435","t16_ring_00436","t16_ring_00437",
		"t16_ring_00438","t16_ring_00439","t16_ring_00440","t16_ring_00441","t16_ring_00442",
		"t16_ring_00443","t16_ring_00444","t16_ring_00445","t16_ring_00446","t16_ring_00447",
		"t16_ring_00448","t16_ring_00449","t16_ring_00450","t16_ring_00451","t16_ring_00452",
		"t16_ring_00453","t16_ring_00454","t16_ring_00455","t16_ring_00456","t16_ring_00457",
		"t16_ring_00458","t16_ring_00459","t16_ring_00460","t16_ring_00461","t16_ring_00462",
		"t16_ring_00463","t16_ring_00464","t16_ring_00465","t16_ring_00466","t16_ring_00467",
		"t16_ring_00468","t16_ring_00469","t16_ring_00470","t16_ring_00471","t16_ring_00472",
		"t16_ring_00473","t16_ring_00474","t16_ring_00475","t16_ring_00476","t16_ring_00477",
		"t16_ring_00478","t16_ring_00479","t16_ring_00480","t16_ring_00481","t16_ring_00482",
		"t16_ring_00483","t16_ring_00484","t16_ring_00485","t16_ring_00486","t16_ring_00487",
		"t16_ring_00488","t16_ring_00489","t16_ring_00490","t16_ring_00491","t16_ring_00492",
		"t16_ring_00493","t16_ring_00494","t16_ring_00495","t16_ring_00496","t16_ring_00497",
		"t16_ring_00498","t16_ring_00499","t16_ring_00500","t16_ring_00501","t16_ring_00502",
		"t16_ring_00503","t16_ring_00504","t16_ring_00505","t16_ring_00506","t16_ring_00507",
		"t16_ring_00508","t16_ring_00509","t16_ring_00510","t16_ring_00511","t16_ring_00512",
		"t16_ring_00513" };

	/**
	 * Handed to init2 as the argument after T16A_ANIM_LIST, by way of bg_anim_list23a.
	 */
	public static String[] T23A_ANIM_LIST = { "t23_ring_00001","t23_ring_00002","t23_ring_00003","t23_ring_00004","t23_ring_00005",
		"t23_ring_00006","t23_ring_00007","t23_ring_00008","t23_ring_00009","t23_ring_00010",
		"t23_ring_00011","t23_ring_00012","t23_ring_00013","t23_ring_00014","t23_ring_00015",
		"t23_ring_00016","t23_ring_00017","t23_ring_00018","t23_ring_00019","t23_ring_00020",
		"t23_ring_00021","t23_ring_00022","t23_ring_00023","t23_ring_00024","t23_ring_00025",
		"t23_ring_00026","t23_ring_00027","t23_ring_00028","t23_ring_00029","t23_ring_00030",
		"t23_ring_00031","t23_ring_00032","t23_ring_00033","t23_ring_00034","t23_ring_00035",
		"t23_ring_00036","t23_ring_00037","t23_ring_00038","t23_ring_00039","t23_ring_00040",
		"t23_ring_00041","t23_ring_00042","t23_ring_00043","t23_ring_00044","t23_ring_00045",
		"t23_ring_00046","t23_ring_00047","t23_ring_00048","t23_ring_00049","t23_ring_00050",
		"t23_ring_00051","t23_ring_00052","t23_ring_00053","t23_ring_00054","t23_ring_00055",
		"t23_ring_00056","t23_ring_00057","t23_ring_00058","t23_ring_00059","t23_ring_00060",
		"t23_ring_00061","t23_ring_00062","t23_ring_00063","t23_ring_00064","t23_ring_00065",
		"t23_ring_00066","t23_ring_00067","t23_ring_00068","t23_ring_00069","t23_ring_00070",
		"t23_ring_00071","t23_ring_00072","t23_ring_00073","t23_ring_00074","t23_ring_00075",
		"t23_ring_00076","t23_ring_00077","t23_ring_00078","t23_ring_00079","t23_ring_00080",
		"t23_ring_00081","t23_ring_00082","t23_ring_00083","t23_ring_00084","t23_ring_00085",
		"t23_ring_00086","t23_ring_00087","t23_ring_00088","t23_ring_00089","t23_ring_00090",
		"t23_ring_00091","t23_ring_00092","t23_ring_00093","t23_ring_00094","t23_ring_00095",
		"t23_ring_00096","t23_ring_00097","t23_ring_00098","t23_ring_00099","t23_ring_00100",
		"t23_ring_00100","t23_ring_00101","t23_ring_00102","t23_ring_00103","t23_ring_00104",
		"t23_ring_00105","t23_ring_00106","t23_ring_00107","t23_ring_00108","t23_ring_00109",
		"t23_ring_00110","t23_ring_00111","t23_ring_00112","t23_ring_00113","t23_ring_00114",
		"t23_ring_00115","t23_ring_00116","t23_ring_00117","t23_ring_00118","t23_ring_00119",
		"t23_ring_00120","t23_ring_00121","t23_ring_00122","t23_ring_00123","t23_ring_00124",
		"t23_ring_00125","t23_ring_00126","t23_ring_00127","t23_ring_00128","t23_ring_00129",
		"t23_ring_00130","t23_ring_00131","t23_ring_00132","t23_ring_00133","t23_ring_00134",
		"t23_ring_00135","t23_ring_00136","t23_ring_00137","t23_ring_00138","t23_ring_00139",
		"t23_ring_00140","t23_ring_00141","t23_ring_00142","t23_ring_00143","t23_ring_00144",
		"t23_ring_00145","t23_ring_00146","t23_ring_00147","t23_ring_00148","t23_ring_00149",
		"t23_ring_00150","t23_ring_00151","t23_ring_00152","t23_ring_00153","t23_ring_00154",
		"t23_ring_00155","t23_ring_00156","t23_ring_00157","t23_ring_00158","t23_ring_00159",
		"t23_ring_00160","t23_ring_00161","t23_ring_00162","t23_ring_00163","t23_ring_00164",
		"t23_ring_00165","t23_ring_00166","t23_ring_00167","t23_ring_00168","t23_ring_00169",
		"t23_ring_00170","t23_ring_00171","t23_ring_00172","t23_ring_00173","t23_ring_00174",
		"t23_ring_00175","t23_ring_00176","t23_ring_00177","t23_ring_00178","t23_ring_00179",
		"t23_ring_00180","t23_ring_00181","t23_ring_00182","t23_ring_00183","t23_ring_00184",
		"t23_ring_00185","t23_ring_00186","t23_ring_00187","t23_ring_00188","t23_ring_00189",
		"t23_ring_00190","t23_ring_00191","t23_ring_00192","t23_ring_00193","t23_ring_00194",
		"t23_ring_00195","t23_ring_00196","t23_ring_00197","t23_ring_00198","t23_ring_00199",
		"t23_ring_00200","t23_ring_00200","t23_ring_00201","t23_ring_00202","t23_ring_00203",
		"t23_ring_00204","t23_ring_00205","t23_ring_00206","t23_ring_00207","t23_ring_00208",
		"t23_ring_00209","t23_ring_00210","t23_ring_00211","t23_ring_00212","t23_ring_00213",
		"t23_ring_00214","t23_ring_00215","t23_ring_00216","t23_ring_00217","t23_ring_00218",
		"t23_ring_00219","t23_ring_00220","t23_ring_00221","t23_ring_00222","t23_ring_00223",
		"t23_ring_00224","t23_ring_00225","t23_ring_00226","t23_ring_00227","t23_ring_00228",
		"t23_ring_00229","t23_ring_00230","t23_ring_00231","t23_ring_00232","t23_ring_00233",
		"t23_ring_00234","t23_ring_00235","t23_ring_00236","t23_ring_00237","t23_ring_00238",
		"t23_ring_00239","t23_ring_00240","t23_ring_00241","t23_ring_00242","t23_ring_00243",
		"t23_ring_00244","t23_ring_00245","t23_ring_00246","t23_ring_00247","t23_ring_00248",
		"t23_ring_00249","t23_ring_00250","t23_ring_00251","t23_ring_00252","t23_ring_00253",
		"t23_ring_00254","t23_ring_00255","t23_ring_00256","t23_ring_00257","t23_ring_00258",
		"t23_ring_00259","t23_ring_00260","t23_ring_00261","t23_ring_00262","t23_ring_00263",
		"t23_ring_00264","t23_ring_00265","t23_ring_00266","t23_ring_00267","t23_ring_00268",
		"t23_ring_00269","t23_ring_00270","t23_ring_00271","t23_ring_00272","t23_ring_00273",
		"t23_ring_00274","t23_ring_00275","t23_ring_00276","t23_ring_00277","t23_ring_00278",
		"t23_ring_00279","t23_ring_00280","t23_ring_00281","t23_ring_00282","t23_ring_00283",
		"t23_ring_00284","t23_ring_00285","t23_ring_00286","t23_ring_00287","t23_ring_00288",
		"t23_ring_00289","t23_ring_00290","t23_ring_00291","t23_ring_00292","t23_ring_00293",
		"t23_ring_00294","t23_ring_00295","t23_ring_00296","t23_ring_00297","t23_ring_00298",
		"t23_ring_00299","t23_ring_00300","t23_ring_00300","t23_ring_00301","t23_ring_00302",
		"t23_ring_00303","t23_ring_00304","t23_ring_00305","t23_ring_00306","t23_ring_00307",
		"t23_ring_00308","t23_ring_00309","t23_ring_00310","t23_ring_00311","t23_ring_00312",
		"t23_ring_00313","t23_ring_00314","t23_ring_00315","t23_ring_00316","t23_ring_00317",
		"t23_ring_00318","t23_ring_00319","t23_ring_00320","t23_ring_00321","t23_ring_00322",
		"t23_ring_00323","t23_ring_00324","t23_ring_00325","t23_ring_00326","t23_ring_00327",
		"t23_ring_00328","t23_ring_00329","t23_ring_00330","t23_ring_00331","t23_ring_00332",
		"t23_ring_00333","t23_ring_00334","t23_ring_00335","t23_ring_00336","t23_ring_00337",
		"t23_ring_00338","t23_ring_00339","t23_ring_00340","t23_ring_00341","t23_ring_00342",
		"t23_ring_00343","t23_ring_00344","t23_ring_00345","t23_ring_00346","t23_ring_00347",
		"t23_ring_00348","t23_ring_00349","t23_ring_00350","t23_ring_00351","t23_ring_00352",
		"t23_ring_00353","t23_ring_00354","t23_ring_00355","t23_ring_00356","t23_ring_00357",
		"t23_ring_00358","t23_ring_00359","t23_ring_00360","t23_ring_00361","t23_ring_00362",
		"t23_ring_00363","t23_ring_00364","t23_ring_00365","t23_ring_00366","t23_ring_00367",
		"t23_ring_00368","t23_ring_00369","t23_ring_00370","t23_ring_00371","t23_ring_00372",
		"t23_ring_00373","t23_ring_00374","t23_ring_00375","t23_ring_00376","t23_ring_00377",
		"t23_ring_00378","t23_ring_00379","t23_ring_00380","t23_ring_00381","t23_ring_00382",
		"t23_ring_00383","t23_ring_00384","t23_ring_00385","t23_ring_00386","t23_ring_00387",
		"t23_ring_00388","t23_ring_00389","t23_ring_00390","t23_ring_00391","t23_ring_00392",
		"t23_ring_00393","t23_ring_00394","t23_ring_00395","t23_ring_00396","t23_ring_00397",
		"t23_ring_00398","t23_ring_00399","t23_ring_00400","t23_ring_00401","t23_ring_00402",
		"t23_ring_00403","t23_ring_00404","t23_ring_00405","t23_ring_00406","t23_ring_00407",
		"t23_ring_00408","t23_ring_00409","t23_ring_00410","t23_ring_00411","t23_ring_00412",
		"t23_ring_00413","t23_ring_00414","t23_ring_00415","t23_ring_00416","t23_ring_00417",
		"t23_ring_00418","t23_ring_00419","t23_ring_00420","t23_ring_00421","t23_ring_00422",
		"t23_ring_00423","t23_ring_00424","t23_ring_00425","t23_ring_00426","t23_ring_00427",
		"t23_ring_00428","t23_ring_00429","t23_ring_00430","t23_ring_00431","t23_ring_00432",
		"t23_ring_00433","t23_ring_00434","t23_ring_00435","t23_ring_00436","t23_ring_00437",
		"t23_ring_00438","t23_ring_00439","t23_ring_00440","t23_ring_00441","t23_ring_00442",
		"t23_ring_00443","t23_ring_00444","t23_ring_00445","t23_ring_00446","t23_ring_00447",
		"t23_ring_00448","t23_ring_00449","t23_ring_00450","t23_ring_00451","t23_ring_00452",
		"t23_ring_00453","t23_ring_00454","t23_ring_00455","t23_ring_00456","t23_ring_00457",
		"t23_ring_00458","t23_ring_00459","t23_ring_00460","t23_ring_00461","t23_ring_00462",
		"t23_ring_00463","t23_ring_00464","t23_ring_00465","t23_ring_00466","t23_ring_00467",
		"t23_ring_00468","t23_ring_00469","t23_ring_00470","t23_ring_00471","t23_ring_00472",
		"t23_ring_00473","t23_ring_00474","t23_ring_00475","t23_ring_00476","t23_ring_00477",
		"t23_ring_00478","t23_ring_00479","t23_ring_00480","t23_ring_00481","t23_ring_00482",
		"t23_ring_00483","t23_ring_00484","t23_ring_00485","t23_ring_00486","t23_ring_00487",
		"t23_ring_00488","t23_ring_00489","t23_ring_00490","t23_ring_00491","t23_ring_00492",
		"t23_ring_00493","t23_ring_00494","t23_ring_00495","t23_ring_00496","t23_ring_00497",
		"t23_ring_00498","t23_ring_00499","t23_ring_00500","t23_ring_00501","t23_ring_00502",
		"t23_ring_00503","t23_ring_00504","t23_ring_00505","t23_ring_00506","t23_ring_00507",
		"t23_ring_00508","t23_ring_00509","t23_ring_00510","t23_ring_00511","t23_ring_00512",
		"t23_ring_00513","t23_ring_00514","t23_ring_00515","t23_ring_00516","t23_ring_00517",
		"t23_ring_00518","t23_ring_00519","t23_ring_00520","t23_ring_00521","t23_ring_00522",
		"t23_ring_00523","t23_ring_00524","t23_ring_00525","t23_ring_00526","t23_ring_00527",
		"t23_ring_00528","t23_ring_00529","t23_ring_00530","t23_ring_00531","t23_ring_00532",
		"t23_ring_00533","t23_ring_00534","t23_ring_00535","t23_ring_00536","t23_ring_00537",
		"t23_ring_00538","t23_ring_00539","t23_ring_00540","t23_ring_00541","t23_ring_00542",
		"t23_ring_00543","t23_ring_00544","t23_ring_00545","t23_ring_00546","t23_ring_00547",
		"t23_ring_00548","t23_ring_00549","t23_ring_00550","t23_ring_00551","t23_ring_00552",
		"t23_ring_00553","t23_ring_00554","t23_ring_00555","t23_ring_00556","t23_ring_00557",
		"t23_ring_00558","t23_ring_00559","t23_ring_00560","t23_ring_00561","t23_ring_00562",
		"t23_ring_00563","t23_ring_00564","t23_ring_00565","t23_ring_00566","t23_ring_00567",
		"t23_ring_00568","t23_ring_00569","t23_ring_00570","t23_ring_00571","t23_ring_00572",
		"t23_ring_00573","t23_ring_00574","t23_ring_00575","t23_ring_00576","t23_ring_00577",
		"t23_ring_00578","t23_ring_00579","t23_ring_00580","t23_ring_00581","t23_ring_00582",
		"t23_ring_00583","t23_ring_00584","t23_ring_00585","t23_ring_00586","t23_ring_00587",
		"t23_ring_00588","t23_ring_00589","t23_ring_00590","t23_ring_00591","t23_ring_00592",
		"t23_ring_00593","t23_ring_00594","t23_ring_00595","t23_ring_00596","t23_ring_00597",
		"t23_ring_00598","t23_ring_00599","t23_ring_00600","t23_ring_00601","t23_ring_00602",
		"t23_ring_00603","t23_ring_00604","t23_ring_00605","t23_ring_00606","t23_ring_00607",
		"t23_ring_00608","t23_ring_00609","t23_ring_00610","t23_ring_00611","t23_ring_00612",
		"t23_ring_00613","t23_ring_00614","t23_ring_00615","t23_ring_00616","t23_ring_00617",
		"t23_ring_00618","t23_ring_00619","t23_ring_00620","t23_ring_00621","t23_ring_00622",
		"t23_ring_00623","t23_ring_00624","t23_ring_00625","t23_ring_00626","t23_ring_00627",
		"t23_ring_00628","t23_ring_00629","t23_ring_00630","t23_ring_00631","t23_ring_00632",
		"t23_ring_00633","t23_ring_00634","t23_ring_00635","t23_ring_00636","t23_ring_00637",
		"t23_ring_00638","t23_ring_00639","t23_ring_00640","t23_ring_00641","t23_ring_00642",
		"t23_ring_00643","t23_ring_00644","t23_ring_00645","t23_ring_00646","t23_ring_00647",
		"t23_ring_00648","t23_ring_00649","t23_ring_00650","t23_ring_00651","t23_ring_00652",
		"t23_ring_00653","t23_ring_00654","t23_ring_00655","t23_ring_00656","t23_ring_00657",
		"t23_ring_00658","t23_ring_00659","t23_ring_00660","t23_ring_00661","t23_ring_00662",
		"t23_ring_00663","t23_ring_00664","t23_ring_00665","t23_ring_00666","t23_ring_00667",
		"t23_ring_00668","t23_ring_00669","t23_ring_00670","t23_ring_00671","t23_ring_00672",
		"t23_ring_00673","t23_ring_00674","t23_ring_00675","t23_ring_00676","t23_ring_00677",
		"t23_ring_00678","t23_ring_00679","t23_ring_00680","t23_ring_00681","t23_ring_00682",
		"t23_ring_00683","t23_ring_00684","t23_ring_00685","t23_ring_00686","t23_ring_00687",
		"t23_ring_00688","t23_ring_00689","t23_ring_00690","t23_ring_00691","t23_ring_00692",
		"t23_ring_00693","t23_ring_00694","t23_ring_00695","t23_ring_00696","t23_ring_00697",
		"t23_ring_00698","t23_ring_00699","t23_ring_00700","t23_ring_00701","t23_ring_00702",
		"t23_ring_00703","t23_ring_00704","t23_ring_00705","t23_ring_00706","t23_ring_00707",
		"t23_ring_00708","t23_ring_00709","t23_ring_00710","t23_ring_00711","t23_ring_00712",
		"t23_ring_00713","t23_ring_00714","t23_ring_00715","t23_ring_00716","t23_ring_00717",
		"t23_ring_00718","t23_ring_00719","t23_ring_00720","t23_ring_00721","t23_ring_00722",
		"t23_ring_00723","t23_ring_00724","t23_ring_00725","t23_ring_00726","t23_ring_00727",
		"t23_ring_00728","t23_ring_00729","t23_ring_00730","t23_ring_00731","t23_ring_00732",
		"t23_ring_00733","t23_ring_00734","t23_ring_00735","t23_ring_00736","t23_ring_00737",
		"t23_ring_00738","t23_ring_00739","t23_ring_00740","t23_ring_00741","t23_ring_00742",
		"t23_ring_00743","t23_ring_00744","t23_ring_00745","t23_ring_00746","t23_ring_00747",
		"t23_ring_00748","t23_ring_00749","t23_ring_00750","t23_ring_00751","t23_ring_00752",
		"t23_ring_00753","t23_ring_00754","t23_ring_00755","t23_ring_00756","t23_ring_00757",
		"t23_ring_00758","t23_ring_00759","t23_ring_00760","t23_ring_00761","t23_ring_00762" };

	/**
	 * Handed to init2 after CAR_LIST, by way of bg_anim_list.
	 */
	public static String[] RF_ANIM_LIST = { "rf_00000",
										 "rf_00001","rf_00002","rf_00003","rf_00004","rf_00005",
		"rf_00006","rf_00007","rf_00008","rf_00009","rf_00010",
		"rf_00011","rf_00012","rf_00013","rf_00014","rf_00015",
		"rf_00016","rf_00017","rf_00018","rf_00019","rf_00020",
		"rf_00021","rf_00022","rf_00023","rf_00024","rf_00025",
		"rf_00026","rf_00027","rf_00028","rf_00029","rf_00030",
		"rf_00031","rf_00032","rf_00033","rf_00034","rf_00035",
		"rf_00036","rf_00037","rf_00038","rf_00039","rf_00040",
		"rf_00041","rf_00042","rf_00043","rf_00044","rf_00045",
		"rf_00046","rf_00047","rf_00048","rf_00049","rf_00050",
		"rf_00051","rf_00052","rf_00053","rf_00054","rf_00055",
		"rf_00056","rf_00057","rf_00058","rf_00059","rf_00060",
		"rf_00061","rf_00062","rf_00063","rf_00064","rf_00065",
		"rf_00066","rf_00067","rf_00068","rf_00069","rf_00070",
		"rf_00071","rf_00072","rf_00073","rf_00074","rf_00075",
		"rf_00076","rf_00077","rf_00078","rf_00079","rf_00080",
		"rf_00081","rf_00082","rf_00083","rf_00084","rf_00085",
		"rf_00086","rf_00087","rf_00088","rf_00089","rf_00090",
		"rf_00091","rf_00092","rf_00093","rf_00094","rf_00095",
		"rf_00096","rf_00097","rf_00098","rf_00099","rf_00100",
		"rf_00101","rf_00102","rf_00103","rf_00104","rf_00105",
		"rf_00106","rf_00107","rf_00108","rf_00109","rf_00110",
		"rf_00111","rf_00112","rf_00113","rf_00114","rf_00115",
		"rf_00116","rf_00117","rf_00118","rf_00119" };

	/**
	 * Seven aearo names then seven hv names, each block in the color order ageha, black, bordeaux,
	 * mint, white, silver, violet, so model_id + type_id*7 is the index of the current choice; for
	 * example hv with silver is type_id 1, model_id 5, giving 12, and CAR_LIST[12] is "hv_silver".
	 */
	public static String[] CAR_LIST = { "aearo_ageha","aearo_black","aearo_bordeaux","aearo_mint","aearo_white","aearo_silver","aearo_violet",
							 	 "hv_ageha","hv_black","hv_bordeaux","hv_mint","hv_white","hv_silver","hv_violet" };
	/**
	 * type_id is 0 or 1 for the body type and model_id 0 to 6 for the color; both are static so
	 * the static picker methods can change them and the navigation code can read them to build
	 * body_type.
	 */
	public static int model_id = 0;
	public static int type_id = 0;
	/**
	 * Gate the two-second loop: it reposts only while execflag is 1 and changes the color only
	 * while updateflag is 0 and randomflag is 1; every navigation path in this class sets all
	 * three to 0.
	 */
	public static int updateflag = 0;
	public static int randomflag = 0;
	public static int execflag = 0;
	public static MainActivity main_activity = null;
	public static SurfaceView surface = null;
	public static SurfaceView movieSurfaceView;
	public static Context context = null;
	/**
	 * Assigned in onStart; chkUpdateAnime, the loop and every picker tap call into it, so none of
	 * them can run before the first onStart.
	 */
	private static WidgetAnimationMeter t16a_bg = null;
	private SurfaceHolder holder;
	public static String prev_task = null;
    /**
     * Created once on the main thread by the first onCreate and then reused, so the loop runnable
     * of every later instance posts to the same main-thread queue.
     */
    public static Handler myHandler = null;
	/**
	 * Preference file name and the three keys that onCreate reads; this class only reads them and
	 * never writes them.
	 */
	private static String SP_PLAY_KEY = "VoxySharedPreferences";
	private static String SP_PLAY_KEY1 = "PanelMode";
	private static String SP_PLAY_KEY2 = "SlideDoorMode";
	private static String SP_PLAY_KEY3 = "TopMode";


	private ViewGroup front_layout = null;
	private ViewGroup back_layout = null;
	private ViewGroup menu_layout = null;
	/**
	 * onCreate replaces play_data with an array of PLAY_MODE_MAX slots, each set to SETTING_ON.
	 */
	public int[] data = null;
	public int[] play_data = new int[2];
	/**
	 * Non-null only while held: onResume acquires it when null and onPause releases it and sets it
	 * back to null, so each resume and pause pair takes and drops it once.
	 */
	private PowerManager.WakeLock wakelock = null;
	private MediaPlayer mMoviePlayer = null;
	private MediaPlayer mAudioPlayer = null;
	private String[] bg_car_list = null;
	private String[] bg_anim_list = null;
	private String[] bg_anim_list16a = null;
	private String[] bg_anim_list23a = null;
	/**
	 * The null check in onStart makes these three lookups and their listeners happen once per
	 * instance, though onStart runs on every return to the screen.
	 */
	private ImageButton topbtn = null;
	private ImageButton leftbtn = null;
	private ImageButton rightbtn = null;
	
	static int mSelectMode = MODE_NOT_SELECTED;
	
	public static MainActivity mMainActivity = null;
	/**
	 * Slot order of the two pickers; sortNameArray replaces each array with a copy whose chosen
	 * name is moved to the end, and because they are static the order carries over into later
	 * instances.
	 */
	private static String[] mSBodyTypeName = { "front_aerobody","front_hybrid"};
	private static String[] mSColorTypeName = {"front_colorpallet_ageha","front_colorpallet_black","front_colorpallet_bordeaux",
												"front_colorpallet_mint","front_colorpallet_shine","front_colorpallet_silvermetalic",
												"front_colorpallet_violet"};
	/**
	 * Set by initMenu to one of the MENU_ codes; the menu button with the same code only closes
	 * the menu instead of leaving.
	 */
	private int mViewMode = 0;
	/**
	 * SETTING_OFF in all three saved preferences sends onCreate to EndActivity; play_data slots
	 * start at SETTING_ON.
	 */
	public static final int SETTING_ON = 0;
	public static final int SETTING_OFF = 1;
	/**
	 * Indexed by model_id to build the body_type extra for other activities; onCreate maps each
	 * string in both arrays back to the same pair of ids, so for example hv_model[4], "hv_whilte",
	 * comes back as type_id 1, model_id 4.
	 */
	final String[] aearo_model = { "aearo_ageha","aearo_black","aearo_bordeaux","aearo_mint","aearo_white","aearo_silver","aearo_violet" };
	final String[] hv_model = { "hv_ageha","hv_black","hv_bordeaux","hv_mint","hv_whilte","hv_silver","hv_violet" };
	private String mBodyType = null;
	/**
	 * Indexes into play_data, which has PLAY_MODE_MAX slots.
	 */
	public static final int PLAY_MODE_FRONT = 0;
	public static final int PLAY_MODE_RIGHT = 1;
	public static final int PLAY_MODE_LEFT = 2;
	public static final int PLAY_MODE_MAX = 3;

	/**
	 * Codes for initMenu; the button whose code matches mViewMode is shown with its "on" image and
	 * only closes the menu.
	 */
	private static final int MENU_HOME = 0;
	private static final int MENU_FRONT = 1;
	private static final int MENU_LEFT = 2;
	private static final int MENU_TOP = 3;
	private static final int MENU_RIGHT = 4;

	/**
	 * Sets up the window, players, views, pickers and menu, and starts the two-second loop; views
	 * are looked up only after setContentView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView, or the platform throws when
		// content has already been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Keeps the screen on for as long as this window is shown; onResume also takes a wake
		// lock.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.setFormat(PixelFormat.TRANSPARENT);

	    if (myHandler == null){
	        myHandler = new Handler ();
	    }
	    // The application context is stored statically and used for the players and for the window
	    // service in onStart, so these don't keep a reference to this activity.
	    MainActivity.context = this.getApplicationContext();
		mMainActivity = this;
		// Each key reads as 0, which equals SETTING_ON, when it was never saved, so a fresh
		// install stays on this screen.
		SharedPreferences prefs = getSharedPreferences(SP_PLAY_KEY, MODE_PRIVATE);
		int flag1 = prefs.getInt(SP_PLAY_KEY1, 0);
		int flag2 = prefs.getInt(SP_PLAY_KEY2, 0);
		int flag3 = prefs.getInt(SP_PLAY_KEY3, 0);
		// All three views have been completed: go to the end screen
		if(flag1 == SETTING_OFF && flag2 == SETTING_OFF && flag3 == SETTING_OFF ){
			execflag = 0;
			randomflag = 0;
			updateflag = 0;
			Intent intent = new Intent(this, EndActivity.class);
			startActivity(intent);
			finish();
		}
	    // Both players load files under TitleActivity.workDir; their completion listeners only
	    // log, and looping is turned on in onResume, after start.
	    mAudioPlayer = MediaPlayer.create(MainActivity.context, Uri.parse(TitleActivity.workDir+"/front_bgm.mp3"));
	    mAudioPlayer.setOnCompletionListener(this);

	    mMoviePlayer = MediaPlayer.create(MainActivity.context, Uri.parse(TitleActivity.workDir+"/front_back.mp4"));
	    mMoviePlayer.setOnCompletionListener(this);

		// The clear slot starts at CLEAR_NONE and the sound slot at 0.
		data = new int[DATA_MAX];
		data[DATA_CLEAR] = CLEAR_NONE;
		data[DATA_SOUND] = 0;
		play_data = new int[PLAY_MODE_MAX];
		play_data[PLAY_MODE_FRONT] = SETTING_ON;
		play_data[PLAY_MODE_RIGHT] = SETTING_ON;
		play_data[PLAY_MODE_LEFT] = SETTING_ON;

		// Must come before every findViewById below, which would find nothing without the layout.
		setContentView(R.layout.activity_main);

		back_layout = (ViewGroup)findViewById(R.id.play_back_layout);
		front_layout = (ViewGroup)findViewById(R.id.play_front_layout);
		menu_layout = (ViewGroup)findViewById(R.id.play_menu_layout);
		movieSurfaceView = (SurfaceView)findViewById(R.id.play_movie_layout);
		// The callback registered here makes surfaceCreated run once the surface exists, and only
		// then can the movie be shown on it.
		holder = movieSurfaceView.getHolder();
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder.addCallback(this);

		// Both false keep the movie surface in its default place beneath the window content and
		// beneath the meter, which onStart puts in media-overlay order.
		movieSurfaceView.setZOrderMediaOverlay(false);
		movieSurfaceView.setZOrderOnTop(false);

		Intent intent = getIntent();
		// The ids are reset before the extra is read, so a missing extra or an unknown name ends
		// at type_id 0, model_id 0 instead of keeping static values left by an earlier instance.
		type_id = 0;
		model_id = 0;
		if(intent != null){
			mBodyType = intent.getStringExtra("body_type");
			if(mBodyType != null){
				// Maps the received name to the two ids, each pair matching its slot in CAR_LIST;
				// for example "aearo_white" gives type_id 0, model_id 4, index 4, and "hv_mint"
				// gives 1 and 3, index 10.
				if(mBodyType.equals("aearo_ageha")){
					type_id = 0;
					model_id = 0;
				}else if(mBodyType.equals("aearo_black")){
					type_id = 0;
					model_id = 1;
				}else if(mBodyType.equals("aearo_bordeaux")){
					type_id = 0;
					model_id = 2;
				}else if(mBodyType.equals("aearo_mint")){
					type_id = 0;
					model_id = 3;
				}else if(mBodyType.equals("aearo_silver")){
					type_id = 0;
					model_id = 5;
				}else if(mBodyType.equals("aearo_violet")){
					type_id = 0;
					model_id = 6;
				}else if(mBodyType.equals("aearo_white")){
					type_id = 0;
					model_id = 4;
				}else if(mBodyType.equals("hv_ageha")){
					type_id = 1;
					model_id = 0;
				}else if(mBodyType.equals("hv_black")){
					type_id = 1;
					model_id = 1;
				}else if(mBodyType.equals("hv_bordeaux")){
					type_id = 1;
					model_id = 2;
				}else if(mBodyType.equals("hv_mint")){
					type_id = 1;
					model_id = 3;
				}else if(mBodyType.equals("hv_silver")){
					type_id = 1;
					model_id = 5;
				}else if(mBodyType.equals("hv_violet")){
					type_id = 1;
					model_id = 6;
				}else if(mBodyType.equals("hv_whilte")){
					type_id = 1;
					model_id = 4;
				}else{
					// Any name not listed here falls back to the first aearo color.
					type_id = 0;
					model_id = 0;
				}
			}
		}

		// Must run after setContentView because it looks up its views by id. mSelectMode is static,
		// so a new front view starts with no picker open.
		mSelectMode = MODE_NOT_SELECTED;
		initColorMenu();

        // Menu and pause overlays are added to menu_layout over the whole area and stay hidden
        // until their buttons are pressed.
        mVMenu = getLayoutInflater().inflate(R.layout.menu, null);
        menu_layout.addView(mVMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        mVMenu.setVisibility(View.GONE);

        mVPause = getLayoutInflater().inflate(R.layout.slide_door_pause, null);
        menu_layout.addView(mVPause, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        mVPause.setVisibility(View.GONE);

        // findViewById searches the whole window, so these lookups and those in initMenu also find
        // views inside the layouts just added to menu_layout.
        mIBPause = (ImageButton)findViewById(R.id.button_pause);
		mIBPause.setOnClickListener(onClickImageButtonPause);
        mIBPauseRelease = (ImageButton)findViewById(R.id.button_pause_release);
		mIBPauseRelease.setOnClickListener(onClickImageButtonPauseRelease);
        mIBMenuOn = (ImageButton)findViewById(R.id.button_menu_on);
		mIBMenuOn.setOnClickListener(onClickImageButtonMenuOn);

        mIBMenuOff = (ImageButton)findViewById(R.id.button_menu_off);
		mIBMenuOff.setOnClickListener(onClickImageButtonMenuOff);

		// The only call in this class, so mViewMode is always MENU_FRONT here and the front menu
		// button only closes the menu.
		initMenu(MENU_FRONT);

    	// Runs on the main thread every two seconds. While execflag is 1, updateflag is 0,
    	// randomflag is 1 and no selector menu is open, it picks a random color for the current
    	// body type, so a menu's slots keep the order they show. A tap in the
    	// selector menu clears randomflag and stops the changes; onStart and chkUpdateAnime turn
    	// them back on.
    	Runnable checkAnime=new Runnable() {
        	public void run() {
        		if(execflag == 1 && !isFinishing()){
        			if(updateflag == 0){
        				// A picker that is open keeps its current image and order; the color
        				// changes again once setBodyType closes the picker and chkUpdateAnime or
        				// onStart sets randomflag back to 1.
        				if(randomflag == 1 && mSelectMode == MODE_NOT_SELECTED){
		        	    	Random rnd = new Random();
		        	    	// nextInt(7) gives 0 to 6, one of the seven colors; type_id is kept,
		        	    	// so only the color changes.
		        	    	model_id = rnd.nextInt(7);
		    	    		int select_color = 0;
		    	    		// Finds the slot that now holds the color name for model_id; for
		    	    		// example with model_id 3 and the array still in its first order, the
		    	    		// match is at j = 3. select_color stays 0 if nothing matches.
		    	    		for(int j = 0;j < MAXIMUM_NUMBER_COLOR_SELECTED_LAYOUT;++j){
		    	    			switch(model_id){
			    	    		case 0:
		    	    				if(mSColorTypeName[j].equals("front_colorpallet_ageha")){
		    	    					select_color = j;
		    	    				}
		    	    				break;
			    	    		case 1:
		    	    				if(mSColorTypeName[j].equals("front_colorpallet_black")){
		    	    					select_color = j;
		    	    				}
		    	    				break;
			    	    		case 2:
		    	    				if(mSColorTypeName[j].equals("front_colorpallet_bordeaux")){
		    	    					select_color = j;
		    	    				}
		    	    				break;
			    	    		case 3:
		    	    				if(mSColorTypeName[j].equals("front_colorpallet_mint")){
		    	    					select_color = j;
		    	    				}
			    	    			break;
			    	    		case 4:
		    	    				if(mSColorTypeName[j].equals("front_colorpallet_shine")){
		    	    					select_color = j;
		    	    				}
		    	    				break;
			    	    		case 5:
		    	    				if(mSColorTypeName[j].equals("front_colorpallet_silvermetalic")){
		    	    					select_color = j;
		    	    				}
		    	    				break;
			    	    		case 6:
		    	    				if(mSColorTypeName[j].equals("front_colorpallet_violet")){
		    	    					select_color = j;
		    	    				}
			    	    			break;
			    	    		default:
			    	    			break;
		    	    			}
		    	    		}
		    	    		int resIDColor = MainActivity.mMainActivity.getResources().getIdentifier(mSColorTypeName[select_color], "drawable", MainActivity.mMainActivity.getPackageName());
		    				mIVColorType.setImageResource(resIDColor);
		    				// Moving the shown color to the end keeps it out of the six animated
		    				// slots the next time the color picker opens.
		    				mSColorTypeName = sortNameArray(mSColorTypeName, select_color);
		    	        	// Passes the CAR_LIST index of the new choice, using setNowCount2,
		    	        	// while picker taps and chkUpdateAnime use setNowCount.
		    	        	t16a_bg.setNowCount2(model_id+(type_id*7));
        				}
    	    		}
    	    		// Reposts only while execflag is 1 and this instance isn't finishing (Back, or a
    	    		// navigation path, which also sets execflag to 0), so the next tick after that
    	    		// calls finish() and the loop ends without posting again.
    	    		myHandler.postDelayed(this, 2000);
        		}else{
        			finish();
        		}
        	}
    	};
    	// Pick a random color every 2 seconds while running
    	myHandler.postDelayed(checkAnime, 2000);
	}
	/**
	 * Brings both selectors in line with the static type_id and model_id. It finds where the
	 * matching name now sits in each reordered name array, shows that image, moves it to the end
	 * (while no menu is open) and sets the meter. It uses t16a_bg and mMainActivity, so it can
	 * only run after onStart has looked up the meter. It leaves randomflag at 1, so the two-second loop resumes changing the
	 * color.
	 */
	public static void chkUpdateAnime(){
    	int resIDBody = 0;
    	int select_type = 0;
    	// Finds the slot now holding the body name for type_id; select_type stays 0 if none
    	// matches.
    	for(int j = 0;j < MAXIMUM_NUMBER_BODY_SELECTED_LAYOUT;++j){
			switch(type_id){
    		case 0:
				if(mSBodyTypeName[j].equals("front_aerobody")){
    				select_type = j;
				}
				break;
    		case 1:
				if(mSBodyTypeName[j].equals("front_hybrid")){
    				select_type = j;
				}
	    		break;
    		default:
    			break;
			}
		}
    	resIDBody = mMainActivity.getResources().getIdentifier(mSBodyTypeName[select_type], "drawable", mMainActivity.getPackageName());
		mIVBodyType.setImageResource(resIDBody);
		// An open menu keeps the order its slots show, so a tap picks what it shows.
		if(mSelectMode == MODE_NOT_SELECTED) mSBodyTypeName = sortNameArray(mSBodyTypeName, select_type);
		int select_color = 0;
		// Same search as in the loop, for the color name of model_id.
		for(int j = 0;j < MAXIMUM_NUMBER_COLOR_SELECTED_LAYOUT;++j){
			switch(model_id){
    		case 0:
				if(mSColorTypeName[j].equals("front_colorpallet_ageha")){
					select_color = j;
				}
				break;
    		case 1:
				if(mSColorTypeName[j].equals("front_colorpallet_black")){
					select_color = j;
				}
				break;
    		case 2:
				if(mSColorTypeName[j].equals("front_colorpallet_bordeaux")){
					select_color = j;
				}
				break;
    		case 3:
				if(mSColorTypeName[j].equals("front_colorpallet_mint")){
					select_color = j;
				}
    			break;
    		case 4:
				if(mSColorTypeName[j].equals("front_colorpallet_shine")){
					select_color = j;
				}
				break;
    		case 5:
				if(mSColorTypeName[j].equals("front_colorpallet_silvermetalic")){
					select_color = j;
				}
				break;
    		case 6:
				if(mSColorTypeName[j].equals("front_colorpallet_violet")){
					select_color = j;
				}
    			break;
    		default:
    			break;
			}
		}
		int resIDColor = MainActivity.mMainActivity.getResources().getIdentifier(mSColorTypeName[select_color], "drawable", MainActivity.mMainActivity.getPackageName());
		mIVColorType.setImageResource(resIDColor);
		if(mSelectMode == MODE_NOT_SELECTED) mSColorTypeName = sortNameArray(mSColorTypeName, select_color);
    	// Sets the meter to the CAR_LIST index of the current choice; for example type_id 0 and
    	// model_id 2 give index 2, "aearo_bordeaux".
    	t16a_bg.setNowCount(model_id+(type_id*7));
		// updateflag 0 lets the loop's color changes run.
		updateflag = 0;
		randomflag = 1;
	}
	/**
	 * Records which view is current, loads the menu slide animations and wires the five menu
	 * buttons; each tap is ignored while a slide animation runs.
	 */
	void initMenu(int view){
		mViewMode = view;
        // mAMenuAnimOn and mAMenuAnimOff share animMenuListener, which keeps mMenuAnimFlag true
        // while either runs.
        mAMenuAnimOn = AnimationUtils.loadAnimation(this, R.anim.menu_on);
		mAMenuAnimOn.setAnimationListener(animMenuListener);
        mAMenuAnimOff = AnimationUtils.loadAnimation(this, R.anim.menu_off);
		mAMenuAnimOff.setAnimationListener(animMenuListener);

		final ImageButton button_menu_home = (ImageButton)findViewById(R.id.button_menu_home_off);
		// mViewMode is never MENU_HOME in this class, so this button always goes to TitleActivity,
		// which gets no body_type extra.
		button_menu_home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mMenuAnimFlag == false){
					if(mViewMode == MENU_HOME){
				        mVMenu.setVisibility(View.GONE);
				        mVMenu.startAnimation(mAMenuAnimOff);
					}else{
						// Clearing the flags makes the loop's next tick find execflag 0 and end,
						// since finish() has by then marked this instance as finishing.
						execflag = 0;
						randomflag = 0;
						updateflag = 0;
						Intent intent = new Intent(MainActivity.this, TitleActivity.class);
						startActivity(intent);
						finish();
					}
				}
			}
		});
		final ImageButton button_menu_front = (ImageButton)findViewById(R.id.button_menu_front_off);
		// With mViewMode set to MENU_FRONT this button only closes the menu; starting MainActivity
		// again with no extra would reset the selection to type_id 0, model_id 0.
		button_menu_front.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mMenuAnimFlag == false){
					if(mViewMode == MENU_FRONT){
				        mVMenu.setVisibility(View.GONE);
				        mVMenu.startAnimation(mAMenuAnimOff);
					}else{
						execflag = 0;
						randomflag = 0;
						updateflag = 0;
						Intent intent = new Intent(MainActivity.this, MainActivity.class);
						startActivity(intent);
						finish();
					}
				}
			}
		});
		final ImageButton button_menu_left = (ImageButton)findViewById(R.id.button_menu_left_off);
		// Opens SlideDoorActivity with the current choice as body_type, taken from aearo_model or
		// hv_model by model_id.
		button_menu_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mMenuAnimFlag == false){
					if(mViewMode == MENU_LEFT){
				        mVMenu.setVisibility(View.GONE);
				        mVMenu.startAnimation(mAMenuAnimOff);
					}else{
						execflag = 0;
						randomflag = 0;
						updateflag = 0;
						Intent intent = new Intent(MainActivity.this, SlideDoorActivity.class);
						if(type_id == 0){
							intent.putExtra("body_type",aearo_model[model_id]);
						}else{
							intent.putExtra("body_type",hv_model[model_id]);
						}
						startActivity(intent);
						finish();
					}
				}
			}
		});
		final ImageButton button_menu_top= (ImageButton)findViewById(R.id.button_menu_top_off);
		// Opens ActivityTop with the current choice, built the same way as in the other buttons.
		button_menu_top.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mMenuAnimFlag == false){
					if(mViewMode == MENU_TOP){
				        mVMenu.setVisibility(View.GONE);
				        mVMenu.startAnimation(mAMenuAnimOff);
					}else{
						execflag = 0;
						randomflag = 0;
						updateflag = 0;
						Intent intent = new Intent(MainActivity.this, ActivityTop.class);
						intent.putExtra("body_type", type_id == 0 ? aearo_model[model_id] : hv_model[model_id]);
						startActivity(intent);
						finish();
					}
				}
			}
    	});
		final ImageButton button_menu_right = (ImageButton)findViewById(R.id.button_menu_right_off);
		// Opens PanelActivity with the current choice as body_type.
		button_menu_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mMenuAnimFlag == false){
					if(mViewMode == MENU_RIGHT){
				        mVMenu.setVisibility(View.GONE);
				        mVMenu.startAnimation(mAMenuAnimOff);
					}else{
						execflag = 0;
						randomflag = 0;
						updateflag = 0;
						Intent intent = new Intent(MainActivity.this, PanelActivity.class);
						if(type_id == 0){
							intent.putExtra("body_type",aearo_model[model_id]);
						}else{
							intent.putExtra("body_type",hv_model[model_id]);
						}
						startActivity(intent);
						finish();
					}
				}
			}
		});
		// Only the button for the current view gets its "on" image; the others keep the images set
		// in the layout.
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Runs on each start or return: sets up the meter in the lower-right area of the screen, wires
	 * the three direction buttons once, syncs pickers and meter with the current ids and turns the
	 * loop back on.
	 */
	@Override
	public void onStart() {
		Log.d(LOG_TAG, "onStart");
	    super.onStart();
	    WindowManager wm = (WindowManager)MainActivity.context.getSystemService(Context.WINDOW_SERVICE);
	    Display disp = wm.getDefaultDisplay();
	    // Places a box of 210/960 of the width and 240/540 of the height at the bottom-right
	    // corner, multiplying before dividing to keep integer precision; on a 1920 by 1080 display
	    // twidth is 420, tx is 1500, theight is 480 and ty is 600.
	    int tx =  disp.getWidth()-(disp.getWidth()*210/960);
	    int ty =  disp.getHeight()-(disp.getHeight()*240/540);
	    int twidth =  (disp.getWidth()*210/960);
	    int theight =  (disp.getHeight()*240/540);
	    Log.d(LOG_TAG, disp.getWidth()+":"+disp.getHeight()+" x:"+tx+"y:"+ty+" width:"+twidth+" height:"+theight);

	    // Only array references are copied; the public static lists themselves are shared.
	    this.bg_anim_list = RF_ANIM_LIST;
	    this.bg_car_list = CAR_LIST;
	    this.bg_anim_list16a = T16A_ANIM_LIST;
	    this.bg_anim_list23a = T23A_ANIM_LIST;

	    // Looked up and set up again on every onStart, and the static reference is replaced with
	    // this instance's view.
	    t16a_bg = (WidgetAnimationMeter)findViewById(R.id.anime_meter);

	    // The position and size arguments repeat the expressions for tx, ty, twidth and theight
	    // computed above.
	    t16a_bg.init2(MainActivity.context, 0, null,bg_anim_list16a,bg_anim_list23a, bg_car_list, bg_anim_list,
                disp.getWidth()-(disp.getWidth()*210/960),
                disp.getHeight()-(disp.getHeight()*240/540),
                2, true, disp.getWidth()*210/960,
                disp.getHeight()*240/540);
	    t16a_bg.setZOrderMediaOverlay(true);

        // topbtn stays null only until the first onStart of this instance, so the listeners are
        // not attached twice.
        if(this.topbtn == null){
			this.topbtn = (ImageButton)findViewById(R.id.top_btn);
			this.topbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(LOG_TAG, "topbtn");
					topNextTask();
				}
			});
			this.leftbtn = (ImageButton)findViewById(R.id.left_btn);
			this.leftbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(LOG_TAG, "leftbtn");
					leftNextTask();
				}
			});
			this.rightbtn = (ImageButton)findViewById(R.id.right_btn);
			this.rightbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(LOG_TAG, "rightbtn");
					rightNextTask();
				}
			});
		}
	    // Must follow init2, because chkUpdateAnime uses t16a_bg; it already sets randomflag to 1,
	    // and execflag 1 here keeps the loop reposting.
	    chkUpdateAnime();
		randomflag = 1;
		execflag = 1;
	}

	/**
	 * Restarts both players with looping and takes a screen wake lock; each player is in its own
	 * try, so a failure in one is logged and does not stop the other or the wake lock.
	 */
	@Override
	public void onResume() {
	    super.onResume();
	    Log.d(LOG_TAG, "onResume");
	    try {
	        mMoviePlayer.start();
	        mMoviePlayer.setLooping(true);
	    } catch(Exception e) {
	        Log.d(LOG_TAG, "MediaPlayer#start() error :: " + e);
	        e.printStackTrace();
	    }
	    try {
		    mAudioPlayer.start();
		    mAudioPlayer.setLooping(true);
	    } catch(Exception e) {
	        Log.d(LOG_TAG, "MediaPlayer#start() error :: " + e);
            e.printStackTrace();
	    }
	    // The null check keeps the lock from being acquired twice without a release between.
	    if(wakelock == null){
			wakelock = ((PowerManager)getSystemService(Context.POWER_SERVICE )).newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "[Poker]");
			wakelock.acquire();
	    }
	}

	/**
	 * Pauses both players and releases the wake lock, so nothing plays or keeps the screen bright
	 * while this screen is hidden; onResume starts them again.
	 */
	@Override
	public void onPause() {
	    super.onPause();
	    Log.d(LOG_TAG, "onPause");
	    mAudioPlayer.pause();
	    mMoviePlayer.pause();
	    if(wakelock != null){
			wakelock.release();
			wakelock = null;
	    }
	}

	@Override
	public void onStop() {
	    super.onStop();
	    Log.d(LOG_TAG, "onStop");
		// Only asks the runtime to collect garbage; when and whether it runs is up to the runtime.
		System.gc();
	}

	/**
	 * Stops and releases both players, removing their listeners first, and then empties and drops
	 * the three layout containers.
	 */
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    Log.d(LOG_TAG, "onDestroy");
	    mAudioPlayer.stop();
	    try{
	    	mAudioPlayer.setOnCompletionListener(null);
		    mAudioPlayer.release();
	    }catch(Exception e){
	    	Log.d(LOG_TAG, "MediaPlayerError");
	    }
	    mMoviePlayer.stop();
	    try{
	    	mMoviePlayer.setOnCompletionListener(null);
		    mMoviePlayer.release();
	    }catch(Exception e){
	    	Log.d(LOG_TAG, "MediaPlayerError");
	    }
		if(menu_layout != null){
			menu_layout.removeAllViews();
			menu_layout = null;
		}
		if(back_layout != null){
			back_layout.removeAllViews();
			back_layout = null;
		}
		if(front_layout != null){
			front_layout.removeAllViews();
			front_layout = null;
	    }
	}
	/**
	 * Called from topbtn; calls t16a_bg.setExecFlag(false), clears the static flags so the loop
	 * ends on its next tick, and opens ActivityTop with the current choice, for example type_id 1
	 * and model_id 3 giving "hv_mint".
	 */
	public void topNextTask(){
		Log.d(LOG_TAG, "topNextTask");
		t16a_bg.setExecFlag(false);
		execflag = 0;
		randomflag = 0;
		updateflag = 0;
		Intent intent = new Intent(this, ActivityTop.class);
		if(type_id == 0){
			intent.putExtra("body_type",aearo_model[model_id]);
		}else{
			intent.putExtra("body_type",hv_model[model_id]);
		}
		startActivity(intent);
		finish();
	}
	/**
	 * Called from leftbtn; same steps as topNextTask, opening SlideDoorActivity.
	 */
	public void leftNextTask(){
		Log.d(LOG_TAG, "leftNextTask");
		t16a_bg.setExecFlag(false);
		execflag = 0;
		randomflag = 0;
		updateflag = 0;
		Intent intent = new Intent(this, SlideDoorActivity.class);
		if(type_id == 0){
			intent.putExtra("body_type",aearo_model[model_id]);
		}else{
			intent.putExtra("body_type",hv_model[model_id]);
		}
		startActivity(intent);
		finish();
	}
	/**
	 * Called from rightbtn; same steps as topNextTask, opening PanelActivity.
	 */
	public void rightNextTask(){
		Log.d(LOG_TAG, "rightNextTask");
		t16a_bg.setExecFlag(false);
		execflag = 0;
		randomflag = 0;
		updateflag = 0;
		Intent intent = new Intent(this, PanelActivity.class);
		if(type_id == 0){
			intent.putExtra("body_type",aearo_model[model_id]);
		}else{
			intent.putExtra("body_type",hv_model[model_id]);
		}
		startActivity(intent);
		finish();
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(LOG_TAG, "surfaceChanged");
	}

	/**
	 * The player can show video only on an existing surface, so the display is attached here and
	 * not in onCreate, where the surface is not ready yet.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(LOG_TAG, "surfaceCreated");
		mMoviePlayer.setDisplay(movieSurfaceView.getHolder());
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(LOG_TAG, "surfaceDestroyed");
	}

	/**
	 * Both players loop, so this logs only.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d(LOG_TAG, "onCompletion");
	}
	/**
	 * A view whose touch handling only logs and passes on, and whose onDraw logs without drawing
	 * anything.
	 */
	private class MainView extends View {
		
		public MainView(Context context){
			super(context);
			Log.d(LOG_TAG, "MainView");
		}
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			Log.d(LOG_TAG, "onTouchEvent");
			return super.onTouchEvent(event);
		}
		
		@Override
		public void onDraw(Canvas canvas) {
			Log.d(LOG_TAG, "onDraw");
		}
	}

	/**
	 * Loads the picker animations, looks up the seven slot layouts and images by the generated ids
	 * rl_body_menu1 to 7 and iv_body_menu1 to 7, and wires the two pickers and the slot taps; it
	 * needs the layout set, so it runs after setContentView.
	 */
	private void initColorMenu() {
		mAColorTypeOn = new Animation[MAXIMUM_NUMBER_ANIMATION] ;

		// Loads menu_color_type_on1 to menu_color_type_on6 by name, one for each of the first six
		// slots.
		for(int i = 0; i < MAXIMUM_NUMBER_ANIMATION; i++) {
			int resId =
					getResources().getIdentifier(
							"menu_color_type_on" + (i + 1) ,
							"anim",
							 getPackageName());
			mAColorTypeOn[i] = AnimationUtils.loadAnimation(this, resId);
		}
		// Only this animation and mABodyTypeOn report to animBodyTypeMenuListener, so the tap lock
		// follows slot 0 in both pickers.
		mAColorTypeOn[0].setAnimationListener(animBodyTypeMenuListener);

		mABodyTypeOn = AnimationUtils.loadAnimation(this, R.anim.menu_body_type_on1);
		mABodyTypeOn.setAnimationListener(animBodyTypeMenuListener);

		mRLBodyMenu = new RelativeLayout[MAXIMUM_NUMBER_COLOR_SELECTED_LAYOUT];
		for(int i = 0;i < MAXIMUM_NUMBER_COLOR_SELECTED_LAYOUT; i++){

			int resid = 
					getResources().getIdentifier(
							"rl_body_menu" + (i + 1),
							"id",
							getPackageName());
			mRLBodyMenu[i] = (RelativeLayout) findViewById(resid);
			// A slot tap applies the choice of the open picker through setBodyType, stops random
			// changes and updates the meter.
			mRLBodyMenu[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mColorMenuAnimFlag != false){
						return;
					}
					int select = -1;
		        	// Finds the tapped slot by identity against the seven slot layouts.
		        	for(int i = 0;i < MAXIMUM_NUMBER_COLOR_SELECTED_LAYOUT; i++){
		        		if(v == mRLBodyMenu[i]){
		        			select = i;
		        		}
		        	}
		        	// Clearing randomflag stops the loop from overriding a color the user has just
		        	// chosen.
		        	randomflag = 0;
		        	setBodyType(select);
		        	// Meter index of the new choice; for example choosing hybrid while model_id is
		        	// 6 gives type_id 1 and index 13, "hv_violet".
		        	t16a_bg.setNowCount(model_id+(type_id*7));
		    		if(type_id == 0){
		    			mBodyType = aearo_model[model_id];
		    		}else{
		    			mBodyType = hv_model[model_id];
		    		}
				}
			});
		}
		mIVBodyMenu = new ImageView[MAXIMUM_NUMBER_COLOR_SELECTED_LAYOUT];
		for(int i = 0;i < MAXIMUM_NUMBER_COLOR_SELECTED_LAYOUT; i++){
			int resid = 
					getResources().getIdentifier(
							"iv_body_menu" + (i + 1),
							"id",
							getPackageName());
			mIVBodyMenu[i] = (ImageView)findViewById(resid);
		}

		mRLBodyType = (RelativeLayout) findViewById(R.id.rl_body_type);
		mRLColorType = (RelativeLayout) findViewById(R.id.rl_color_type);

		mIVBodyType = (ImageView) findViewById(R.id.iv_body_type);
		mIVColorType = (ImageView) findViewById(R.id.iv_color_type);
		// Opens the body picker only while no picker is open and no entry animation runs; setting
		// mSelectMode first also blocks the color picker and the loop's color changes.
		mRLBodyType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mColorMenuAnimFlag != false){
					return;
				}
				if(mSelectMode != MODE_NOT_SELECTED){
					return;
				}else{
					mSelectMode = MODE_SELECT_BODY_TYPE;
				}
				touchBodyTypeSelect();
				mRLBodyMenu[0].startAnimation(mABodyTypeOn);
				
			}
		});
		// Opens the color picker under the same guards; only the first six slots animate, and the
		// seventh holds the current color once a sort has moved it to the end.
		mRLColorType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mColorMenuAnimFlag != false){
					return;
				}
				if(mSelectMode != MODE_NOT_SELECTED){
					return;
				}else{
					mSelectMode = MODE_SELECT_COLOR_TYPE;
				}
				touchColorTypeSelect();
				for(int i = 0;i < MAXIMUM_NUMBER_COLOR_SELECTED_LAYOUT - 1; i++){
					mRLBodyMenu[i].startAnimation(mAColorTypeOn[i]);
				}
			}
		});
		mRLBodyType.setVisibility(View.VISIBLE);
		mRLColorType.setVisibility(View.VISIBLE);
	}
	/**
	 * Applies a slot tap for the open picker: reads the name at slot select, sets type_id or
	 * model_id from it, shows its image, moves it to the end of its array, hides all slots and
	 * closes the picker. With no picker open it only restores the two summary views and hides the
	 * slots.
	 */
	public static void setBodyType(int select) {
		  Log.d(LOG_TAG, "setBodyType:" + mSelectMode + ":" + select);
		mRLBodyType.setVisibility(View.VISIBLE);
		mRLColorType.setVisibility(View.VISIBLE);
		if(mSelectMode == MODE_SELECT_BODY_TYPE){
			int resIDBody = mMainActivity.getResources().getIdentifier(mSBodyTypeName[select], "drawable", mMainActivity.getPackageName());
			// Any name other than "front_aerobody" counts as hybrid, type_id 1.
			if(mSBodyTypeName[select].equals("front_aerobody")){
			    type_id = 0;
			}else{
			    type_id = 1;
			}
			mIVBodyType.setImageResource(resIDBody);
			mSBodyTypeName = sortNameArray(mSBodyTypeName, select);
		}else if(mSelectMode == MODE_SELECT_COLOR_TYPE){

			int resIDColor = mMainActivity.getResources().getIdentifier(mSColorTypeName[select], "drawable", mMainActivity.getPackageName());
			// For example a tap on slot 2 while that slot holds "front_colorpallet_mint" sets
			// model_id 3, the mint position in CAR_LIST; a name not listed leaves model_id
			// unchanged.
			if(mSColorTypeName[select].equals("front_colorpallet_ageha")){
				model_id = 0;
			}else if(mSColorTypeName[select].equals("front_colorpallet_black")){
				model_id = 1;
			}else if(mSColorTypeName[select].equals("front_colorpallet_bordeaux")){
				model_id = 2;
			}
			else if(mSColorTypeName[select].equals("front_colorpallet_mint")){
				model_id = 3;
			}else if(mSColorTypeName[select].equals("front_colorpallet_shine")){
				model_id = 4;
			}
			else if(mSColorTypeName[select].equals("front_colorpallet_silvermetalic")){
				model_id = 5;
			}
			else if(mSColorTypeName[select].equals("front_colorpallet_violet")){
				model_id = 6;
			}
			mIVColorType.setImageResource(resIDColor);
			mSColorTypeName = sortNameArray(mSColorTypeName, select);
		}
		// Hides all seven slots, including the five the body picker never shows.
		for(int i = 0;i < MAXIMUM_NUMBER_COLOR_SELECTED_LAYOUT; i++){
			mRLBodyMenu[i].setVisibility(View.GONE);
		}
		// Closing the picker here lets the loop, the chkUpdateAnime reordering and the picker
		// buttons act again.
		mSelectMode = MODE_NOT_SELECTED;
	}
	// Returns the names with the selected entry moved to the end
	private static String[] sortNameArray(String[] name,int select) {
		int last = name.length;
		String[] sort = new String[last];
		// When the chosen name is already last, the same array is returned without copying.
		if(last - 1 == select){
			return name;
		}
		int j = 0;
		// Copies every name but the chosen one in order, skipping it by bumping i; for example
		// ["A","B","C"] with select 0 copies B then C, and the line below puts A last, giving
		// ["B","C","A"].
		for(int i = 0;i < last;i++, j++){
			if(i == select){
				i++;
			}
			sort[j] = name[i];
		}
		// The chosen name goes into the last slot, which the loop above left empty.
		sort[last - 1] = name[select];
		return sort;
	}

	/**
	 * Keeps mMenuAnimFlag true while a menu slide runs, so the menu buttons can ignore taps until
	 * it ends.
	 */
	private Animation.AnimationListener animMenuListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation anim) {
			mMenuAnimFlag = true;
		}

		@Override
		public void onAnimationEnd(Animation anim) {
			mMenuAnimFlag = false;
		}

		@Override
		public void onAnimationRepeat(Animation anim) {
		}
	};
	/**
	 * Shared by mABodyTypeOn and mAColorTypeOn[0]; keeps mColorMenuAnimFlag true while a picker
	 * entry animation runs.
	 */
	private Animation.AnimationListener animBodyTypeMenuListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation anim) {
			mColorMenuAnimFlag = true;
		}

		@Override
		public void onAnimationEnd(Animation anim) {
			mColorMenuAnimFlag = false;
		}

		@Override
		public void onAnimationRepeat(Animation anim) {
		}
	};
	/**
	 * Hides both summary views and shows all seven slots with colors in the current array order,
	 * so slot i matches mSColorTypeName[i] as read by setBodyType.
	 */
	private void touchColorTypeSelect() {
		mRLBodyType.setVisibility(View.GONE);
		mRLColorType.setVisibility(View.GONE);
		for(int i = 0;i < MAXIMUM_NUMBER_COLOR_SELECTED_LAYOUT; i++){
			mRLBodyMenu[i].setVisibility(View.VISIBLE);
		}
		for(int i = 0;i < MAXIMUM_NUMBER_COLOR_SELECTED_LAYOUT; i++){
			int resID = getResources().getIdentifier(mSColorTypeName[i], "drawable", getPackageName());
			mIVBodyMenu[i].setImageResource(resID);
		}
	}
	/**
	 * Hides only the body summary, keeping the color summary visible, and shows the first two
	 * slots with body names in the current order.
	 */
	private void touchBodyTypeSelect() {
		mRLBodyType.setVisibility(View.GONE);
		mRLColorType.setVisibility(View.VISIBLE);
		for(int i = 0;i < MAXIMUM_NUMBER_BODY_SELECTED_LAYOUT; i++){
			mRLBodyMenu[i].setVisibility(View.VISIBLE);
		}
		for(int i = 0;i < MAXIMUM_NUMBER_BODY_SELECTED_LAYOUT; i++){
			int resID = getResources().getIdentifier(mSBodyTypeName[i], "drawable", getPackageName());
			mIVBodyMenu[i].setImageResource(resID);
		}
	}

	/**
	 * Pauses both players and the meter and shows the pause overlay, whose release button undoes
	 * each of these steps.
	 */
	private View.OnClickListener onClickImageButtonPause = new View.OnClickListener() {
        @Override
		public void onClick(View v) {
    		mAudioPlayer.pause();
    	    mMoviePlayer.pause();
    	    t16a_bg.setPauseFlag(true);
    	    mVPause.setVisibility(View.VISIBLE);
    	}
    };
	/**
	 * Restarts both players and the meter and hides the pause overlay.
	 */
	private View.OnClickListener onClickImageButtonPauseRelease = new View.OnClickListener() {
        @Override
		public void onClick(View v) {
    	    mAudioPlayer.start();
    	    mMoviePlayer.start();
    	    t16a_bg.setPauseFlag(false);
    	    mVPause.setVisibility(View.GONE);
    	}
    };

	/**
	 * Shows the menu and slides it in, unless a menu slide is already running.
	 */
	private View.OnClickListener onClickImageButtonMenuOn = new View.OnClickListener() {
        @Override
		public void onClick(View v) {
            if(mMenuAnimFlag != true) {
				mVMenu.setVisibility(View.VISIBLE);
		        mVMenu.startAnimation(mAMenuAnimOn);
            }
    	}
    };
	/**
	 * Hides the menu and runs the slide-out, unless a menu slide is already running.
	 */
	private View.OnClickListener onClickImageButtonMenuOff = new View.OnClickListener() {
        @Override
		public void onClick(View v) {
            if(mMenuAnimFlag != true) {
		        mVMenu.setVisibility(View.GONE);
		        mVMenu.startAnimation(mAMenuAnimOff);
            }
    	}
    };

}
