/*
 * Shows a modal screen that plays one audio source named by the launching intent, with play/pause
 * and done buttons, a progress bar and current/total time labels. onPostCreate reads the intent
 * extras and, with autostart, posts the first play() 550 ms later. play() builds a MediaPlayer and
 * prepares it asynchronously; onPrepared starts it together with a PlayProgress task that polls
 * the position every 100 ms. The playing and paused flags are shared by the button handlers, the
 * completion callback and that task's loop. Done, Back and onDestroy set isClosed and release the
 * player, and the messageID extra is handed back as the result code.
 */
package com.MIVEVEX.chatapp.utils;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.MyApplication;
import com.flurry.android.FlurryAgent;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * A modal audio player.
 */

public class AudioPlayer extends Activity implements View.OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

	private static final String TAG = "AudioPlayer";

	/**
	 * Created on the first play() and reused for resume and restart; released and set to null by
	 * closePlayer, by onPrepared once closed, and by onDestroy.
	 */
	private MediaPlayer player;
	/**
	 * A new task is made for every start or resume because an AsyncTask can be executed only once;
	 * its loop ends when playing turns false.
	 */
	private PlayProgress playProgress;

	private ProgressBar spinny, progressBar, loaderSpinny;
	private FrameLayout bgFrame;
	private RelativeLayout playerFrame;
	private LinearLayout progressBarContainer;
	private ImageButton playButton, pauseButton, doneButton;
	private TextView textPauseButton, textTotal, textCurrent;
    private Handler handler = new Handler();

    private FileLoader fileLoader;

	/**
	 * playing is true from play() until pause, stop or close; paused separates a resume from a
	 * fresh start; isPrepared records that onPrepared has run; isClosed stops a late onPrepared
	 * from starting playback.
	 */
	private boolean usesRecordButton = false, usesTrashButton = false, usesReplyButton = false, autostart = true, playing = false, paused = false, isPrepared, isClosed;
	private String dataSource = "";
	/**
	 * Passed to setResult as the result code; -2 remains when the intent has no messageID.
	 */
	private int messageID = -2;
	private String tStamp = "";
	/**
	 * Set once the user taps Play; onPrepared then leaves loaderSpinny visible instead of hiding
	 * it.
	 */
	private Boolean playTapped = false;
	/**
	 * Formatted from the first progress update and reused, so the total label is computed once per
	 * screen.
	 */
	private String totalDuration = null;

    
    /* *********************************** Overridden Android methods ********************************** */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, 
        		             WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        // keep the player open when the user touches outside of it
        if(MyApplication.isApiLevelSupported(Build.VERSION_CODES.HONEYCOMB))
        	setFinishOnTouchOutside(false);

        setContentView(R.layout.audio_player);
        
        playerFrame = (RelativeLayout) findViewById(R.id.audioplayer_view);
        progressBarContainer = (LinearLayout) findViewById(R.id.audioplayer_progressbar_container);
        bgFrame = (FrameLayout) findViewById(R.id.audioplayer_bgframe);
        playButton = (ImageButton) findViewById(R.id.audioplayer_buttonPlay);
        pauseButton = (ImageButton) findViewById(R.id.audioplayer_buttonPause);
        doneButton = (ImageButton) findViewById(R.id.audioplayer_buttonDone);
        spinny = (ProgressBar) findViewById(R.id.audioplayer_spinny);
        progressBar = (ProgressBar) findViewById(R.id.audioplayer_progressBar);
        loaderSpinny = (ProgressBar) findViewById(R.id.audioplayer_loader);
        textCurrent = (TextView) findViewById(R.id.audioplayer_timecurrent);
        textTotal = (TextView) findViewById(R.id.audioplayer_timetotal);

        fileLoader = new FileLoader(getApplicationContext());
    }


    @Override
    protected void onStart() {
    	super.onStart();
    	
    	/* listen for the Pause button */
    	pauseButton.setVisibility(View.INVISIBLE);
    	pauseButton.setVisibility(View.INVISIBLE);
    	pauseButton.setOnClickListener(this);
    	playButton.setOnClickListener(this);
    	doneButton.setOnClickListener(this);

        /* add pressed button highlighting to all buttons */
    	pauseButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(pauseButton));
    	playButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(playButton));
    	doneButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(doneButton));
    	
    	FlurryAgent.onStartSession(this);
    }
        
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	FlurryAgent.onEndSession(this);
    }



	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// The launching intent must carry an extras bundle, since it is read without a null check;
		// the individual keys are optional.
		super.onPostCreate(savedInstanceState);
		
		/* get data source from intent of caller */
		if(getIntent().getExtras().containsKey("dataSource"))
			dataSource = getIntent().getExtras().getString("dataSource");
		if(getIntent().getExtras().containsKey("messageID"))
			messageID = getIntent().getExtras().getInt("messageID");
		if(getIntent().getExtras().containsKey("tStamp"))
			tStamp = getIntent().getExtras().getString("tStamp");
		// Missing booleans fall back to these defaults: autostart on, the reply, record and trash
		// flags off.
		autostart = getIntent().getExtras().getBoolean("autostart", true);
		usesReplyButton = getIntent().getExtras().getBoolean("usesReplyButton", false);
		usesRecordButton = getIntent().getExtras().getBoolean("usesRecordButton", false);
		usesTrashButton = getIntent().getExtras().getBoolean("usesTrashButton", false);
		
		/* log to Flurry if this is a voice message (not ivr) */
		if(!usesReplyButton && usesRecordButton)
			FlurryAgent.logEvent("iGuys listen audio message");
		
		// The play button is hidden and the spinner shown right away, and play() runs 550 ms
		// later; if it throws, the user gets a toast and the screen closes.
		if(autostart) {
			// start the player (hide buttons and show the spinny)
			playButton.setVisibility(View.GONE);
			spinny.setVisibility(View.VISIBLE);	
			
			// Captured so the toast inside the Runnable can reach the activity.
			final AudioPlayer context = AudioPlayer.this;
			
			// show the buttons and spinny, and go play!
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						play();
					} catch(Exception e) {
						e.printStackTrace();
						Utils.toast("An error occurred while attempting to play the audio. Please try again.", context);
						closePlayer();
					}
				}
			}, 550);
		}
		
		// set result in case the user presses the back button before the MP starts
		// the result will either be -2 (default) or some valid message id
		setResult(messageID);
	}
	
	
	/**
	 * Called when user hits back button.  Essentially the same as
	 * clicking on the done button. 
	 */
	@Override
	public void onBackPressed() {
		closePlayer();
	}
	
	
	private void closePlayer() {
		// Set before the posted Runnable runs, so an onPrepared arriving in between releases the
		// player instead of starting it.
		isClosed = true;
		handler.post(new Runnable() {

			@Override
			public void run() {
				Log.d(TAG, "closing player..");
				try { 
					// If play never ran, playProgress is still null and this throws first; the
					// catch swallows it and finish is still scheduled below.
					playProgress.cancel(true);

					playing = false;
					player.stop();

					player.release();
					player = null;

					isPrepared = false;
				} catch(Exception e) {
					e.printStackTrace();
				}

				// finish() is delayed 550 ms after the player is released.
				handler.postDelayed(
						new Runnable() {

							@Override
							public void run() {	
								finish();
							}

						}, 550);
			}

		});	
	}


	/**
	 * onPostCreate overwrites usesRecordButton, usesTrashButton and autostart from the extras, and
	 * dataSource only when that key is present.
	 */
	public void setUsesRecordButton(boolean usesThem) {
		usesRecordButton = usesThem;
	}
	
	
	public void setUsesTrashButton(boolean usesThem) {
		usesTrashButton = usesThem;
	}
	
	
	public boolean usesRecordButton() {
		return usesRecordButton;
	}
	
	
	public boolean usesTrashButton() {
		return usesTrashButton;
	}


	public void setAutostart(boolean autostart) {
		this.autostart = autostart;
	}


	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}


	/* ******************* Overridden generic interface methods *********************** */

	public void onClick(View v) { 

		if(v == doneButton) {
			closePlayer();
		}
		// pause or play button
		else if(v == pauseButton || v == playButton) {

			// Play and pause share one path, and the playing flag alone decides whether a tap
			// pauses or plays.
			if (playing) {

				Log.v(TAG, "pause");
				try {
					pause();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}	
			} 
			else {
				if(usesRecordButton)
					FlurryAgent.logEvent("Play voice Greeting");
				try {
					Log.v(TAG, "play");
					// Remembered so that the delayed task in onPrepared does not hide the loader
					// spinner after a user tap.
					playTapped = true;
					play();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}


	private void pause() throws IllegalStateException, IOException {
		Log.v(TAG, "paused");
		// Flags change before player.pause(), so the PlayProgress loop exits on its next check.
		paused = true;
		playing = false; // override this, since we paused we're no longer playing

		pauseButton.setVisibility(View.GONE);
		playButton.setVisibility(View.VISIBLE);

		try {
			player.pause();
		} catch(Exception e) {
			// If pausing fails, both flags are cleared and play() runs again; with paused false it
			// takes the restart or prepare path.
			paused = false;
			playing = false;

			play();

			e.printStackTrace();
		}

	}
	
	
	/**
	 * Chooses one of three paths: resume after pause, first-time asynchronous prepare, or restart
	 * of an already prepared player. It returns early when already playing or when dataSource is
	 * blank.
	 */
	private void play() throws IllegalStateException, IOException {
		if(playing)
			return; // we're already playing
		if(StringUtils.isBlank(dataSource))
			return; // no source
		
		// user is resuming play (hit pause and now hit play)
		if(paused) {
			Log.v(TAG, "resumed");
			paused = false;
			playing = true;
			
			pauseButton.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.GONE);
			
			player.start();

			// The old task ended when playing went false, so resuming needs a fresh one.
			playProgress = new PlayProgress();
			playProgress.execute();
				
			return;
		}
		
		// if we haven't prepared the data yet, do it
		if(!isPrepared) {
			// prepare the player for the data
			Log.v(TAG, "** About to play URL: " + dataSource);

			// Listeners are registered before prepareAsync so that onPrepared, onError and
			// onCompletion reach this activity.
			player = new MediaPlayer();
			player.setOnCompletionListener(this);
			player.setOnPreparedListener(this);
			player.setOnErrorListener(this);
			player.setDataSource(dataSource);

			// prepareAsync returns at once; playback and the progress task start in onPrepared.
			player.prepareAsync();
			
			showPlayProgress(true);
		}
		// user is basically re-starting play (only go here if the thing has already "played" before)
		else {
			// Reached when isPrepared is true and paused is false, for example after onCompletion
			// called stop().
			pauseButton.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.GONE);
			
			player.start();
			
			playProgress = new PlayProgress();
			playProgress.execute();
		}
			
		// Also set on the prepare path, before onPrepared has run.
		playing = true;
	}
	
	
	public void showPlayProgress(boolean show) {
		if(show) {
			playButton.setVisibility(View.GONE);
			spinny.setVisibility(View.VISIBLE);
		} else {
			playButton.setVisibility(View.VISIBLE);
			spinny.setVisibility(View.GONE);
		}
	}	
	

	/* ************************************ Overridden MediaPlayer methods ********************************** */

	public void onCompletion(MediaPlayer mp) {
		// The player stays prepared, so the next Play takes the restart path in play().
		stop();
	}


	public void onPrepared(MediaPlayer mp) {

		Log.d(TAG, "is prepared");

		// The screen was closed while preparing, so the player is released without being started.
		if(isClosed) {
			player.release();
			player = null;
			return;
		}

		pauseButton.setVisibility(View.VISIBLE);
		playButton.setVisibility(View.GONE);		
		spinny.setVisibility(View.GONE);

		handler.postDelayed(
				new Runnable() {

					@Override
					public void run() {

						// Runs 500 ms after preparation; the spinner is hidden only if Play was
						// never tapped, and the reference is dropped either way.
						if(!playTapped)
							loaderSpinny.setVisibility(View.INVISIBLE);
						loaderSpinny = null;
					}

				}, 500);

		player.start();
		playProgress = new PlayProgress();
		playProgress.execute();

		// Sets the result again only for the messageID value -99.
		if(messageID==-99)
			setResult(messageID);

		// From now on play() reuses this player instead of preparing a new one.
		isPrepared = true;
	}


	/**
	 * Resets the bar and buttons and clears playing, which ends the PlayProgress loop, without
	 * releasing the player.
	 */
	private void stop()
	{
		try {
			playProgress.cancel(true);
			progressBar.setProgress(0);

			pauseButton.setVisibility(View.GONE);
			playButton.setVisibility(View.VISIBLE);

			playing = false;
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}


	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "onError what: " + what + " extra: " + extra);

		Utils.errorPopup("There is an error playing this audio. Please close the player and launch it again", this);

		// With false returned, MediaPlayer goes on to call onCompletion, so stop() resets the
		// buttons after the popup.
		return false; // return false because we didn't handle it
	}



	/**
	 * A screen closed without Done or Back (e.g. turned while playing) lets go of its player too;
	 * with isClosed, a player that the delayed autostart makes afterwards is released in onPrepared.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		isClosed = true;
		playing = false;
		if(player != null) {
			player.release();
			player = null;
		}
	}


	/* ************************************ Threading Class ********************************** */

	private class PlayProgress extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... params) {

			// Polls every 100 ms while playing; exceptions are logged and the loop keeps going
			// until the flag turns false.
			while(playing)
			{
				try
				{
					Thread.sleep(100);
					publishProgress(player.getCurrentPosition(), player.getDuration());
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
			
		}



		protected void onProgressUpdate(Integer... progress) {

			// Runs on the UI thread, and skips updates that arrive after a pause or stop.
			if(!playing)
				return;

			try {
				int current = progress[0];
				int total = progress[1];
				// Example: current 75000 ms and total 150000 ms give 50; a total of 0 throws, and
				// the catch skips this update.
				int percent = current*100/total;
				progressBar.setProgress(percent);

				// 150000 ms gives 150 s, minutes 2 and seconds 30, shown as "2:30".
				if(totalDuration == null) {
					totalDuration = String.format("%d:%02d",
							(int) Math.floor(total/1000/60),
							(total/1000)%60);
					
				}
				// 75000 ms gives "1:15"; %02d pads single-digit seconds, so 65000 ms gives "1:05".
				String currentTime = String.format("%d:%02d",
						(int) Math.floor(current/1000/60),
						(current/1000)%60);

				textTotal.setText(totalDuration);
				textCurrent.setText(currentTime);
			}catch(Exception e){e.printStackTrace();}			
		}
	}

}
