/*
 * Plays a video full screen, taken from the "URL" string extra, with standard media controls. The
 * activity closes when playback completes or Back is pressed.
 */
package com.zenvevel.viva;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener {

	private VideoView mVideoView;
	private String path = "";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.video_player_layout);
		mVideoView = (VideoView) findViewById(R.id.SurfaceView01);
		
		Bundle extras = getIntent().getExtras();
		// Expects the launching intent to carry extras holding "URL"; the string is parsed as a
		// URI below.
		path = extras.getString("URL");
		
		mVideoView.setVideoURI(Uri.parse(path));
		mVideoView.setMediaController(new MediaController(this));
		mVideoView.requestFocus();
		// Registered before start, so the end of playback reaches onCompletion and closes the
		// activity through GoBack.
		mVideoView.setOnCompletionListener(this);
		mVideoView.start();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

    	// Back finishes the activity and reports the key handled; every other key goes to default
    	// handling.
    	if (keyCode == KeyEvent.KEYCODE_BACK)
        {
    		GoBack();
    		result = true;
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }

        return result;

    }
	
	public void onCompletion(MediaPlayer mp) {
		GoBack();
	}
	
	private void GoBack() {
    	finish();
	}

}
