/*
 * Plays a video from a URL passed in the intent and closes when playback ends or Back is pressed.
 * onCreate picks the URL, wires a VideoView to a custom MediaController whose controls keep
 * reappearing, and starts playback. Any setup exception is logged and the screen finishes. Slide
 * animations are applied on resume and pause. getProfileVideoURL builds a media-server address
 * from the stored profile's account id and password and a file name.
 */
package com.MIVEVEX.chatapp.activities;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.utils.Utils;

public class ProfileVideoViewActivity extends Activity 
{
	private static final String TAG = "ProfileVideoViewActivity";
  private VideoViewController videoController;
  private VideoView videoView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.profile_video_view);

        Bundle extras = getIntent().getExtras();

            // prefer an explicit video url, fall back to the profile video
            String videoUrlExtra = extras.getString("videoUrl");
            // The "videoUrl" extra wins when present. Otherwise the "profile_vid" extra is used.
            String videoURL = videoUrlExtra == null ? extras.getString("profile_vid") : videoUrlExtra;
            
        try{
        
            videoView = (VideoView) findViewById(R.id.profile_video_view);
        
            videoController = new VideoViewController(this);       
            videoView.setVideoURI(Uri.parse(videoURL));
            videoView.setMediaController(videoController); 
            videoView.requestFocus();
        
            //attach an event listener when video is done
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            { 
                @Override
                public void onCompletion(MediaPlayer mediaPlayer)
                {
                    // When playback ends, the screen closes through the base Activity's back
                    // handling.
                    ProfileVideoViewActivity.super.onBackPressed();
                }
            });
        
            videoView.start();
            videoController.show();
        }
        catch ( Exception ex )
        {
        	Log.e(TAG, "exception", ex);
        	finish();
        }
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	// Uses a bottom slide on resume, while onPause uses a top slide.
    	overridePendingTransition(R.anim.slide_bottom_in, R.anim.slide_bottom_out);
    }

    @Override
    protected void onPause()
    {
    	super.onPause();
        overridePendingTransition(R.anim.slide_top_in, R.anim.slide_top_out);
    }
    
    /**
     * pass a video file name, such as 30153-2.mp4 to get the full url to load the preview from
     * 
     * TODO the main server url shouldn't be hardcoded and instead be required at initialization
     *
     */
    private String getProfileVideoURL( String videoFile ) {
    	// An empty file name yields null rather than a URL.
    	if ( Utils.isEmptyResult(videoFile) ) 
    		return null;

    	String url = "http://media1.videohost.example/_api_1-2/api.php";
    	// Example: the file "30153-2.mp4" gives url + "/gm/<account
    	// id>/<password>/profile_vid/30153-2.mp4".
    	return String.format( "%s/gm/%s/%s/profile_vid/%s", url, AppData.getInstance().userProfile.accountID(), AppData.getInstance().userProfile.password(), videoFile);
    }
    
    /**
     * Media controller that ignores callers' timeouts, shows itself again instead of hiding and
     * consumes every key event.
     */
    public class VideoViewController extends MediaController {

      Context mContext;
      
        public VideoViewController(Context context) {
        super(context);
        mContext = context;
        }

        @Override
        public void show(int timeout) {
        	try {
                // The requested timeout is ignored and each show lasts 1000 ms. When that time
                // runs out, hide() calls show again, so the controls keep coming back.
                super.show(1000);
        	}catch(Exception ex ) {
        		Log.e(TAG, "exception", ex);
        	}
        }

        // keep the controls visible instead of hiding them
        @Override
        public void hide() {
        	try {
                show(1000);
        	}catch(Exception ex ) {
        		Log.e(TAG, "exception", ex);
        	}

        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {

            // Back stops playback if it is running and finishes the owning activity, so mContext
            // must be an Activity.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (videoView.isPlaying())
                    videoView.stopPlayback();
                ((Activity)mContext).finish();
            }
            // Returning true for every key means no key event reaches the default MediaController
            // handling.
            return true;
        }
    }
}
