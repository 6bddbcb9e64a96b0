/*
 * Records a voice clip from the microphone into a temporary cache file, lets the user play it
 * back, and uploads it through JSONLoaderImpl to one of three destinations chosen by the
 * recordingMode extra. The recording and playing flags gate each step: record() and play() set
 * them, the stop methods act only while they are set, and two background tasks loop while their
 * flag is true, feeding the level meter and the counter. Play and Send start disabled and are
 * turned on when a recording is stopped, and Record and Send are disabled during playback. Cancel,
 * Back and onDestroy stop both recorder and player; cancelling or dismissing an error returns
 * RESULT_CANCELED, and a successful upload returns RESULT_OK.
 */
package com.MIVEVEX.chatapp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.helpers.HomeScreenListItem;
import com.MIVEVEX.chatapp.helpers.JMSButton;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class AudioRecorder extends Activity implements View.OnClickListener, MediaPlayer.OnCompletionListener {

    private static final String TAG = "AudioRecorder";
    
    private static final int MODE_DEFAULT = 0;
    public static final int MODE_PROFILE_GREETING = 1;
    public static final int MODE_IVR_MESSAGE = 2;

    /**
     * Read from the recordingMode extra; send() uses it to pick the greeting, IVR or default
     * voice-message upload.
     */
    private int recordingMode = MODE_DEFAULT;

    /**
     * A new recorder is made by each record() call and released in stopRecording.
     */
    private MediaRecorder recorder;
    private RecordAmplitude recordAmplitude;
    private PlayProgress playProgress;
    private MediaPlayer player;

    /**
     * Holds the most recent recording; play() and send() both read this file.
     */
    private File audioFile;
    private Button cancelButton;
	private JMSButton recordButton, playButton, sendButton;
    private TextView counter;
    private ProgressBar meter;
    
    /**
     * Each flag is set when its action starts and cleared by the matching stop method, which also
     * ends the polling task that loops on it.
     */
    private boolean recording = false, playing = false;
    /**
     * Smoothed meter level carried between amplitude updates, so the meter drops gradually instead
     * of snapping to silence.
     */
    private int lastAmplitude = 0;
    private long startTime;
    /**
     * A field, so keys put by an earlier send() stay in the map for a later one.
     */
    private HashMap<String,String> params = new HashMap<String, String>();
	/**
	 * Needed only in the default mode, where its acct becomes the toAcct parameter.
	 */
	private HomeScreenListItem profileData = null;
	/**
	 * Used only to build the IVR upload URL.
	 */
	private String id = "", tStamp = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_recorder);
        
        // get data from calling intent
        try {
	        // Extras are optional; any failure while reading them is ignored and the defaults
	        // above stay.
	        Bundle extras = getIntent().getExtras();
	        if(extras != null) {
	        	if(extras.containsKey("recordingMode"))
	        		recordingMode = extras.getInt("recordingMode");
	        	if(extras.containsKey("profileData"))
	        		profileData = (HomeScreenListItem) extras.getSerializable("profileData");
	        	if(extras.containsKey("id"))
	        		id = extras.getString("id");
	        	if(extras.containsKey("tStamp"))
	        		tStamp = extras.getString("tStamp");
	        }
        } catch(Exception ignore) {}
        
        cancelButton = (Button) findViewById(R.id.audiorec_buttonCancel);
        cancelButton.setOnClickListener(this);
        recordButton = (JMSButton) findViewById(R.id.audiorec_buttonRecord);
		recordButton.setOnClickListener(this);
        playButton = (JMSButton) findViewById(R.id.audiorec_buttonPlay);
        playButton.setOnClickListener(this);
        // Play and Send stay disabled until a recording has been stopped in recordOrStop.
        playButton.setEnabled(false);
        sendButton = (JMSButton) findViewById(R.id.audiorec_buttonSend);
        sendButton.setOnClickListener(this);
        sendButton.setEnabled(false);
        counter = (TextView) findViewById(R.id.audiorec_counter);
        meter = (ProgressBar) findViewById(R.id.audiorec_meter);
        
    }

    @Override
    public void onBackPressed() {
    	// Both stop methods check their own flags, so calling them here is harmless when nothing
    	// is running.
    	stopRecording();
    	stopPlaying();
    	super.onBackPressed();
    }

    @Override
	public void onStart() {
    	super.onStart();
		FlurryAgent.onStartSession(this);
    }

    @Override
    public void onStop() {
    	super.onStop();
		FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
    	// closed without Cancel or Back (e.g. turned), the screen lets go of its recorder and player too
    	stopRecording();
    	stopPlaying();
    	super.onDestroy();
    }

	public void onClick(View v) {
		if(v == cancelButton) {
			cancel();
		} else if(v == recordButton) {    			
			recordOrStop();
		} else if(v == playButton) {
			playOrStop();
		} else if(v == sendButton) {
			send();
		}
	}
	
	
	/**
	 * Stops any activity, returns RESULT_CANCELED with an empty intent and closes; errorPopup's
	 * Dismiss also ends here.
	 */
	private void cancel() {
		stopRecording();
		stopPlaying();
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}
	
	
	private void recordOrStop() {
		// Stopping makes the clip available to Play and Send; starting a new one disables both
		// until it is stopped.
		if(recording) {
			stopRecording();
			playButton.setEnabled(true);
			sendButton.setEnabled(true);
		} else {
			record();
			playButton.setEnabled(false);
			sendButton.setEnabled(false);
		}
	}
	
	
	private void playOrStop() {
		// Only the stop branch re-enables the buttons here; play() disables Record and Send
		// itself.
		if(playing) {
			stopPlaying();
			playButton.setEnabled(true);
			sendButton.setEnabled(true);
		} else {
			play();
		}
	}
	
	
	private void stopRecording() {
		// Does nothing unless a recording is running, so it is a no-op on a second call.
		if(recording && recorder != null) {
			// Cancelling the task and clearing recording below both end the amplitude loop.
			recordAmplitude.cancel(true);

            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stop throws when no audio was captured yet; release still follows
            }
            // Release runs even when stop threw, so the recorder is always freed here.
            recorder.release();
            recording = false;
            meter.setProgress(0);
            recordButton.setDrawable(getResources().getDrawable(R.drawable.but_record_big));
        }
	}
	
	
	private void stopPlaying() {
		// The playing guard keeps a second call from touching the player once it has been
		// released.
		if(playing && player != null) {
			playProgress.cancel(true);
			playButton.setDrawable(getResources().getDrawable(R.drawable.but_play_big));
			sendButton.setEnabled(true);
			recordButton.setEnabled(true);
			playing = false;

			player.stop();
            player.release();
            playing = false;
            meter.setProgress(0);

            recordButton.setDrawable(getResources().getDrawable(R.drawable.but_record_big));
        }
	}
	
	
	private void record() {
    	try {
            // Set before setup; if any step throws, the catch clears it again and no recording is
            // considered active.
            recording = true;
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // Each recording gets a new uniquely named file in the cache directory, and its path
            // is also stored in MyApplication.myVoiceGreetingPath.
            audioFile = File.createTempFile("recording", ".mp4", getCacheDir());
            MyApplication.myVoiceGreetingPath = audioFile.getAbsolutePath();
            recorder.setOutputFile(audioFile.getAbsolutePath());
            Log.v(TAG, "saving file as: " + audioFile.getAbsolutePath());
            // 120000 ms caps a recording at two minutes.
            recorder.setMaxDuration(120000); // 2 minute maximum

            recorder.prepare();
            recorder.start();   // Recording is now started
            // The amplitude task starts only after start(), so getMaxAmplitude is polled on a
            // running recorder.
            recordAmplitude = new RecordAmplitude();
            recordAmplitude.execute();
            // Reference point for the elapsed time shown by RecordAmplitude.
            startTime = System.currentTimeMillis();
            recordButton.setDrawable(getResources().getDrawable(R.drawable.but_stop_big));
        } catch (Exception e) {
        	Log.e(TAG, "Error in AudioRecorder.record()", e);
        	recording = false;
        }
	}
	
	
	private void play() {
		// prepare the player
		player = new MediaPlayer();
		player.setOnCompletionListener(this);

		try {
			// Set before preparation so the PlayProgress loop runs; the catch clears it if any
			// step fails.
			playing = true;

			Log.v(TAG, "About to play file: " + audioFile.getAbsolutePath());
			FileInputStream fis = new FileInputStream(audioFile);
			FileDescriptor fd = fis.getFD();
			player.setDataSource(fd);
			// A synchronous prepare on a local file descriptor, so start() can follow immediately.
			player.prepare();

			player.start();

			playProgress = new PlayProgress();
			playProgress.execute();

			// update the button image
			playButton.setDrawable(getResources().getDrawable(R.drawable.but_stop_big));

			// disable buttons
			recordButton.setEnabled(false);
			sendButton.setEnabled(false);

		} catch (Exception e) {
			Log.v(TAG, "Exception in AudioRecorder.play", e);
			playing = false;
		}
	}
	
	
	private void send() {
		try {    
		    final AudioRecorder context = this;
		    JSONLoaderImpl impl;
		    
		    impl = new JSONLoaderImpl(this) {
		    	public void onLoadFinished(JSONObject result) {
		    		Log.v(AudioRecorder.TAG, "onLoadFinished: " + result.toString());
		    		// Success means the reply has a "success" key; any other reply shows the error
		    		// popup, whose Dismiss cancels the screen.
		    		if(result.has("success")) {
		        		Utils.toast("Your recording has been sent", context);
		        		
		    			Intent data = new Intent();
		    			AudioRecorder.this.setResult(RESULT_OK, data);
		    			FlurryAgent.logEvent("Audio messages sent from iGuys to Phone guys");
		    			AudioRecorder.this.finish();
		        	} else {
		        		AudioRecorder.this.errorPopup("There was a problem while submitting your recording, please try again.");
		        	}
		    	}
		    	
		    	public void onError(Throwable error) {
		    		Log.e(AudioRecorder.TAG, "onError: ", error);
		    		AudioRecorder.this.errorPopup("There was a problem while submitting your recording, please try again.");
		    	}
		    };
		    
		    // The upload file name is the current time in milliseconds with an .mp4 suffix.
		    String filename = System.currentTimeMillis() + ".mp4";
		    byte[] data = Utils.getBytesFromFile(audioFile);
		    // "d" = "A" is sent in every mode, and the loader shows a wait message while
		    // uploading.
		    params.put("d", "A");
    		impl.setShowsLoadingMessage(true);
    		impl.setMessage("Sending, please wait...");
		    
		    // this is a greeting they're uploading
		    if(recordingMode == MODE_PROFILE_GREETING)
		    {
		    	impl.performUpload("pig", filename, "application/octet-stream", "uploaded", data, params);
		    }
		    // uploading an IVR message
		    else if(recordingMode == MODE_IVR_MESSAGE){
		    	try {
		    		// The URL combines the greeting server host and port, the account id, and this
		    		// screen's id and tStamp; failures here are only printed, with no popup.
		    		String dataURL = String.format("https://%s/_hl_is_api/is_api.php/is_sm/%s/0/%s/%s/json//A",AppData.getInstance().getGreetServerIP()+":"+AppData.getInstance().getGreetServerPort(),AppData.getInstance().userProfile.accountID(),id,tStamp);
		        	impl.performUpload(dataURL, filename, "application/octet-stream", "uploaded", data, params, true);
		        } catch(Exception e) {
		        	e.printStackTrace();
		        }
		    	
		    } else { // this is a voice message they're uploading
        		// A null profileData throws here, and the outer catch shows the error popup.
        		params.put("type", "VOICE");
        		params.put("toAcct", String.valueOf(profileData.acct));
        		params.put("caption", "");
        		
        		impl.performUpload("apta", filename, "application/octet-stream", "uploaded", data, params);
		    }
            
        } catch(Exception e) {
        	errorPopup("There was a problem while submitting your recording, please try again.");
        	Log.e(TAG, "", e);
        }
        
	}
	
	
	/**
	 * The end of the clip goes through stopPlaying, which re-enables Record and Send.
	 */
	public void onCompletion(MediaPlayer mp) {
		stopPlaying();
	}
	
	
	private void errorPopup(String message)
    {
    	// Not cancelable, so the only way out is Dismiss, which also cancels the screen.
    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    	alertDialog.setTitle("Sorry!");
    	alertDialog.setMessage(message);
    	alertDialog.setCancelable(false);
    	alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
    	alertDialog.setButton("Dismiss", new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		          dialog.dismiss();
		          cancel();
		    }});
    	try { alertDialog.show(); } catch(Exception e) { Log.d(TAG, "Exception", e); } // just in case the activity feels like closing immediately

    }		
	
	
	private class PlayProgress extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... params) {

			// Publishes first and then sleeps 100 ms, looping until playing turns false.
			while(playing)
			{
				try
				{
					publishProgress(player.getCurrentPosition(), player.getDuration());
					Thread.sleep(100);
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// reset the meter to be sure
			meter.setProgress(0);
			
			return null;
			
		}
		
		
		protected void onProgressUpdate(Integer... progress) {

			if(!playing)
				return;

			try {
				int current = progress[0];
				int total = progress[1];
				// Example: 30000 ms of a 60000 ms clip sets the meter to 50; a total of 0 throws,
				// and the catch skips the update.
				int percent = current*100/total;
				meter.setProgress(percent);

				// The counter shows only the current position, for example 65000 ms as "1:05".
				String currentTime = String.format("%d:%02d",
						(int) Math.floor(current/1000/60),
						(current/1000)%60);

				counter.setText(currentTime);
			}catch(Exception e){e.printStackTrace();}			
		}
	}	
	
	private class RecordAmplitude extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... params) {

			// Samples the recorder every 20 ms while recording is true.
			while(recording) {
				try {
					publishProgress(recorder.getMaxAmplitude());
					Thread.sleep(20);
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// reset the meter to be sure
			meter.setProgress(0);
			
			return null;
		}
		
		
		protected void onProgressUpdate(Integer... progress) {

			if(!recording)
				return;

			// Example: a reading of 16380 gives 1638000 / 32761 = 49 in integer division.
			int amp = progress[0]*100/32761;
			// When the level falls to 3 or less after a louder reading, the meter decays by 3 per
			// update: 10, then 7, 4, 1.
			if(amp <= 3 && lastAmplitude > 3) {
				lastAmplitude -= 3;
			} else {
				lastAmplitude = amp;
			}
			// Keeps the decayed value from going below zero.
			if(lastAmplitude < 0) lastAmplitude = 0;
			meter.setProgress(lastAmplitude);
			
			long elapsed = System.currentTimeMillis() - startTime;
			// The counter is left unchanged for the first 900 ms; after that it shows the elapsed
			// time in the m:ss pattern.
			if(elapsed >= 900) {
				Date date = new Date(elapsed);
				DateFormat formatter = new SimpleDateFormat("m:ss");
				counter.setText(formatter.format(date));
			}
		}
	}

}
