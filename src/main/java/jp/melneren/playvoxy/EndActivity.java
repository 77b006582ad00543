/*
 * Plays ending.mp4 from the work directory in a VideoView, starting it once it is prepared, then
 * opens MainActivity and finishes when playback completes. During onCreate it also writes zero to
 * three integer keys in the VoxySharedPreferences store.
 */
package jp.melneren.playvoxy;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

public class EndActivity extends Activity {

  // 動画再生用VideoView
  private VideoView mVvSideView;
  /**
   * Name of the preference file; the three keys below are all written as 0 in onCreate.
   */
  private static String SP_PLAY_KEY = "VoxySharedPreferences";
  private static String SP_PLAY_KEY1 = "PanelMode";
  private static String SP_PLAY_KEY2 = "SlideDoorMode";
  private static String SP_PLAY_KEY3 = "TopMode";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_end);

    // 透過を設定
    getWindow().setFormat(PixelFormat.TRANSPARENT);

    // 再生用VideoView
    mVvSideView = (VideoView) findViewById(R.id.sv_side_view_movie);
    String fileName = TitleActivity.workDir+"/ending.mp4";
    mVvSideView.setVideoURI(Uri.parse(fileName));

    // Preparedイベントにセット
    mVvSideView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      // Starting waits for the prepared callback, so playback begins only after the URI has
      // loaded.
      public void onPrepared(MediaPlayer mp) {
        // 再生
        mVvSideView.start();
      }
    });

    mVvSideView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      public void onCompletion(MediaPlayer mp) {

        Intent i = new Intent(EndActivity.this, MainActivity.class);
        EndActivity.this.startActivity(i);
        EndActivity.this.finish();
      }
    });

    // The reset runs on every onCreate, whether or not the video plays. commit writes
    // synchronously, so the zeros are stored before the next screen reads them.
    SharedPreferences sp = getSharedPreferences(SP_PLAY_KEY, MODE_PRIVATE);
    SharedPreferences.Editor sp_editor = sp.edit();
    sp_editor.putInt(SP_PLAY_KEY1, 0);
    sp_editor.putInt(SP_PLAY_KEY2, 0);
    sp_editor.putInt(SP_PLAY_KEY3, 0);
    sp_editor.commit();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }
}
