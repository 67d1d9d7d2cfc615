/*
 * Plays a bundled help video full-screen, then closes when playback completes. The back button is
 * disabled, so the video plays through to the end unless something else ends the activity. Before
 * playback starts, onCreate records in the user preferences that the video has been viewed.
 */
package com.drarerex.android.idchecker;

import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.drarerex.android.idchecker.preference.UserPreferences;

public class HelpVideoActivity extends BaseActivity {
	
	protected VideoView mVideoHelp;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A transparent pixel format on the window lets the VideoView surface show through.
        getWindow().setFormat(PixelFormat.TRANSPARENT);
 
        initVideoView();
        
        UserPreferences userPreferences = new UserPreferences(this);
        // The viewed flag is written at creation, before playback ends, so it is stored even if
        // the video is cut short.
        userPreferences.setHasViewedHelpVideo(true);
        userPreferences.write();
        userPreferences.destroy();
    }

    @Override
    public void onBackPressed() {
        // Do Nothing!
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    // Private methods
    
    private void initVideoView() {
    	
        mVideoHelp = new VideoView(this);
         
        Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.videohelp);
        mVideoHelp.setVideoURI(video);
         
        mVideoHelp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				// Closing on completion is the only exit this class provides, since back presses
				// are ignored.
				finish();
			}
		});
        
        setContentView(mVideoHelp);
         
        mVideoHelp.start();
    }
	
}
