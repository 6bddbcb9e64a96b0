/*
 * Provides a dialog-styled screen for recording, playing back, uploading or deleting the user's
 * voice greeting. onCreate reads the mode from the intent extras, finds the buttons and hands them
 * to the nested VoiceGreeting controller. That controller drives the shared AudioRecorder and
 * AudioPlayer instances and two two-minute timers that write into the timer text. In RECORD mode,
 * stopping a recording enables play and save, and save posts the recorded file; in PLAY mode, play
 * uses the greeting stored in the user profile, delete removes it after confirmation, and
 * gotoRecord reopens the screen in RECORD mode. onDestroy stops the player, recorder and timers
 * whichever way the screen is closed.
 */
package com.MIVEVEX.chatapp.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.liveChatActivity.AudioPlayer;
import com.MIVEVEX.chatapp.activities.liveChatActivity.AudioRecorder;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.serverUtilities.BaseTask;
import com.MIVEVEX.chatapp.serverUtilities.DeleteMediaTask;
import com.MIVEVEX.chatapp.serverUtilities.PostMediaTask;
import com.MIVEVEX.chatapp.utils.ButtonHighlighterOnTouchListener;
import com.MIVEVEX.chatapp.utils.Utils;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * A dialog that is meant to record/play and/or delete voice greeting
 * */
public class VoiceGreetingActivity extends Activity {

	private static final String TAG = "VoiceGreetingActivity";
	/**
	 * Created near the end of onCreate, after the views it wraps are found; the cancel handler and
	 * onDestroy dereference it.
	 */
	private VoiceGreeting	voiceGreeting;
	private String		title;
	/**
	 * With no extras bundle this stays 0, which matches neither PLAY nor RECORD, so the
	 * controller's switch leaves the buttons' visibility as the layout sets it.
	 */
	private int			mode;
	private TextView    timerText;
	private Button      cancel;
	private Button      save;
	private Button      gotoRecord;
	private ImageButton record;
	private ImageButton play;
	private ImageButton delete;
	private AccountParcelable accountParcelable;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Outside touches are reported to the window, but setFinishOnTouchOutside(false) keeps
		// them from closing the screen; that method exists only from Honeycomb, hence the guard.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		if (MyApplication.isApiLevelSupported(Build.VERSION_CODES.HONEYCOMB))
			setFinishOnTouchOutside(false);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			accountParcelable = bundle.getParcelable("accountParcelable");
			mode	= bundle.getInt(VoiceGreeting.MODE, VoiceGreeting.RECORD);
			// Bundle.getString with a default value needs API 12; on older devices a missing title
			// comes back null.
			if (MyApplication.isApiLevelSupported(Build.VERSION_CODES.HONEYCOMB_MR1))
				title	= bundle.getString(VoiceGreeting.TITLE, "Voice Greeting");
			else
				title = bundle.getString(VoiceGreeting.TITLE);
		}
		setContentView(R.layout.voice_greeting);

		cancel		= (Button)      findViewById(R.id.button_cancel);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// Playback and recording are both stopped before the player is reset and
				// destroyed, whichever one was active.
				voiceGreeting.audioPlayer.stop();
				voiceGreeting.audioRecorder.stop();
				voiceGreeting.audioPlayer.reset();
				voiceGreeting.audioPlayer.destroy();
				finish();
			}
		});
		save		= (Button)      findViewById(R.id.button_save);
		gotoRecord	= (Button)      findViewById(R.id.button_goto_record);
		record		= (ImageButton) findViewById(R.id.button_record_or_stop);
		play		= (ImageButton) findViewById(R.id.button_play);
		delete		= (ImageButton) findViewById(R.id.button_delete);
		timerText	= (TextView)    findViewById(R.id.audio_recorder_timer);

		// Save and play stay disabled until a recording stops (postStop enables them); in PLAY
		// mode the controller built below enables play itself.
		save.setEnabled(false);
		play.setEnabled(false);

		delete.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// A new confirmation dialog is built on every tap.
				deleteGreetingDialog().show();
			}
		});

		record.setOnTouchListener(new ButtonHighlighterOnTouchListener(record));
		play.setOnTouchListener(new ButtonHighlighterOnTouchListener(play));
		delete.setOnTouchListener(new ButtonHighlighterOnTouchListener(delete));

		// The controller needs every view already found, and setTimerText must follow to create
		// the timers; until then countDown and countUp are null, which every caller checks.
		voiceGreeting = new VoiceGreeting(mode, this, AudioRecorder.getInstance(), AudioPlayer.getInstance(), record, play, save, cancel, delete, gotoRecord);
		voiceGreeting.setTimerText(timerText);
		voiceGreeting.setOnSendListener(new VoiceGreeting.OnSendListener()
		{
			@Override public void onSend(AudioPlayer audioPlayer, AudioRecorder audioRecorder)
			{
				// Uploads under the media name "voice_greeting" with an MPEG audio type.
				PostMediaTask task = new PostMediaTask(VoiceGreetingActivity.this, "voice_greeting", "audio/mpeg");
				task.setOnPostExecuteListener(new BaseTask.OnPostExecuteListener()
				{
					@Override
					public void onFinish(Response response)
					{
						final Activity activity = VoiceGreetingActivity.this;
						// Success needs both an OK response and a non-empty greeting value;
						// otherwise an error popup appears and the screen stays open so the user
						// can try again.
						if (response.isOK() && !TextUtils.isEmpty(response.getMedia().getGreeting()))
						{
							AppData.getInstance().userProfile.setVoiceGreeting(response.getMedia().getGreeting());
							Utils.toast(activity.getResources().getString(R.string.media_successful), activity);
							VoiceGreetingActivity.this.finish();
						}
						else
						{
							Utils.errorPopup(activity.getResources().getString(R.string.unexpected_error), activity);
						}
					}
				});
				// Sends the file most recently recorded by the shared recorder.
				task.executeParallel(new File[]{audioRecorder.getAudioFile()});
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		MyApplication.activityResumed();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MyApplication.activityPaused();
	}

    public Dialog deleteGreetingDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete Greeting?")
               .setPositiveButton("OK", new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                       DeleteMediaTask task = new DeleteMediaTask(VoiceGreetingActivity.this, "voice_greeting");
                       task.setOnPostExecuteListener(new BaseTask.OnPostExecuteListener()
                       {
                           @Override
                           public void onFinish(Response response)
                           {
                               if (response.isOK())
                               {
                                   Utils.toast(VoiceGreetingActivity.this.getString(R.string.media_delete_successful), VoiceGreetingActivity.this);
                                   AppData.getInstance().userProfile.setVoiceGreeting(null);
                                   // Reuses the cancel path to stop audio, release the player and
                                   // finish the screen once the greeting is gone.
                                   cancel.performClick();
                               }
                               else
                               {
                                   // The server's error text is shown as is, and the screen stays
                                   // open.
                                   Utils.errorPopup(response.getError(), VoiceGreetingActivity.this);
                               }
                           }
                       });
                       task.execute();
                   }
               })
               .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
               {
                   // Does nothing; the dialog simply closes.
                   @Override
                   public void onClick(DialogInterface dialog, int which)
                   {

                   }
               });
        return builder.create();
    }

	@Override
	public void onStart()
	{
		super.onStart();
		// The analytics session spans the visible lifetime, paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The shared recorder and player stop with the screen however it is left (back as well as
		// cancel), and so do its timers; the player's flag follows, or the next screen's first tap
		// on play would be taken for a stop.
		voiceGreeting.audioPlayer.setIsPlaying(false);
		voiceGreeting.audioPlayer.stop();
		voiceGreeting.audioRecorder.stop();
		voiceGreeting.audioPlayer.reset();
		voiceGreeting.audioPlayer.destroy();
		if (voiceGreeting.countDown != null) voiceGreeting.countDown.cancel();
		if (voiceGreeting.countUp != null) voiceGreeting.countUp.cancel();
	}

	public static class VoiceGreeting
	{

		/**
		 * 2 × 60 × 1000 = 120,000 ms, the two minutes shown as END_TIME; both timers run this long
		 * and tick every 100 ms.
		 */
		private static final long MILLIS_IN_FUTURE	= 2*60*1000;
		private static final long COUNTDOWN_INTERVAL = 100;
		/**
		 * Values carried in the MODE intent extra; PLAY (1) plays the stored greeting, RECORD (2)
		 * records a new one.
		 */
		public static final int RECORD		= 2;
		public static final int PLAY	    = 1;
		public static final String MODE		= "voiceGreetingMode";
		public static final String TITLE	= "voiceGreetingTitle";

		private static final String END_TIME = "02:00";
		private static final String START_TIME = "00:00";

		private final AudioRecorder audioRecorder;
		private AudioPlayer audioPlayer;
		private final View record;
		private final View play;
		private final View send;
		private final View cancel;
		private final View delete;
		private View gotoRecord;
		private TextView timerText;
		private final int mode;
		private UserProfile userProfile;
		/**
		 * Held weakly so the controller does not keep a finished activity alive; gotoRecord and
		 * recordStart do nothing useful once it is cleared.
		 */
		private WeakReference<Context> weakContext;
		private CountDownTimer countDown;
		private CountDownTimer countUp;

		private OnSendListener onSendListener;

		public VoiceGreeting(int mode, Context context, AudioRecorder audioRecorder, AudioPlayer audioPlayer, View record, View play, View send, View cancel, View delete, View gotoRecord)
		{
			this.mode			= mode;
			this.weakContext	= new WeakReference<Context>(context);
			this.audioRecorder	= audioRecorder;
			this.audioPlayer	= audioPlayer;
			this.record			= record;
			this.play			= play;
			this.send			= send;
			this.cancel			= cancel;
			this.delete			= delete;
			this.gotoRecord		= gotoRecord;
			this.userProfile 	= AppData.getInstance().userProfile;

			record.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The same button toggles, so the recorder's own state decides whether this
					// tap starts or stops; a failure to start is only printed.
					if (audioRecorder.isRecording())
						recordStop();
					else
						try
						{
							recordStart();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
				}
			});

			play.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Toggles on the player's isPlaying flag, which playerStart sets and the
					// completion listener and playerStop clear.
					if (audioPlayer.isPlaying)
						playerStop();
					else

						playerStart();
				}
			});

			send.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					if (onSendListener != null)
						onSendListener.onSend(audioPlayer, audioRecorder);
				}
			});

			this.gotoRecord.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The context is the hosting activity; it finishes itself and relaunches the
					// same screen in RECORD mode, with no account extra.
					Context context = weakContext.get();
					Activity activity = (Activity) context;
					activity.finish();
					Intent intent = new Intent(activity, VoiceGreetingActivity.class);
					intent.putExtra(VoiceGreeting.MODE, VoiceGreeting.RECORD);
					activity.startActivity(intent);
				}
			});

			switch (mode)
			{
				case PLAY:
					this.record.setVisibility(View.GONE);
                    this.delete.setVisibility(View.VISIBLE);
					this.send.setVisibility(View.GONE);
                    this.gotoRecord.setVisibility(View.VISIBLE);
					this.play.setEnabled(true);
					// Resets, destroys and re-initialises the shared player so playback starts
					// from a fresh state.
					audioPlayer.reset();
					audioPlayer.destroy();
					audioPlayer.init();
					break;
				case RECORD:
					this.record.setVisibility(View.VISIBLE);
                    this.delete.setVisibility(View.GONE);
					this.send.setVisibility(View.VISIBLE);
                    this.gotoRecord.setVisibility(View.GONE);
					break;
			}
		}

		public void setTimerText(TextView timerText)
		{
			this.timerText = timerText;
			// Both timers are created only when a text view is given; passing null leaves them
			// null.
			countDown = setCountDown(this.timerText);
			countUp = setCountUp(this.timerText);

			if (mode == PLAY) this.timerText.setText(START_TIME);
		}

		private CountDownTimer setCountDown(final TextView timerText)
		{
			return (timerText == null ) ? null : new CountDownTimer(MILLIS_IN_FUTURE, COUNTDOWN_INTERVAL)
			{
				public void onTick(long millisUntilFinished)
				{
					// Shows the time remaining: with 95,300 ms left it displays "01:35".
					timerText.setText(setDurationText((int) millisUntilFinished));
				}
				public void onFinish()
				{
					timerText.setText(START_TIME);
				}
			};
		}

		private CountDownTimer setCountUp(final TextView timerText)
		{
			return (timerText == null ) ? null : new CountDownTimer(MILLIS_IN_FUTURE, COUNTDOWN_INTERVAL)
			{
				public void onTick(long millisUntilFinished)
				{
					// Shows the time elapsed: with 95,300 ms left, 120,000 − 95,300 = 24,700 ms,
					// displayed as "00:24".
					timerText.setText(setDurationText((int) (MILLIS_IN_FUTURE - millisUntilFinished)));
				}
				public void onFinish()
				{
					timerText.setText(START_TIME);
				}
			};
		}

		private void recordStop()
		{
			// Fetched again through getInstance, the same call onCreate used to supply the field.
			AudioRecorder audioRecorder = AudioRecorder.getInstance();
			// The listener must be set before stop() so the button and timer updates run when
			// stopping completes.
			audioRecorder.setOnStopListener(new AudioRecorder.OnStopListener()
			{
				@Override public void preStop() {}
				@Override public void postStop()
				{
					if (countDown != null) countDown.cancel();
					timerText.setText(START_TIME);
					((ImageButton) record).setImageResource(R.drawable.but_audioplayer_record_selector);
					play.setEnabled(true);
					send.setEnabled(true);
				}
			});
			audioRecorder.stop();
		}

		private void recordStart()
		{
			// The recorder is initialised and its start callback set before record() so the
			// countdown and button changes happen only once recording has actually begun.
			audioRecorder.init();
			audioRecorder.setOnRecordListener(new AudioRecorder.OnRecordListener()
			{
				@Override
				public void onRecord()
				{
					if (countDown != null) countDown.start();
					((ImageButton) record).setImageResource(R.drawable.but_audioplayer_pause);
					play.setEnabled(false);
					send.setEnabled(false);
				}
			});
			Context context = weakContext.get();
			// If the context has been collected, nothing is recorded and the buttons are
			// unchanged.
			if (context != null)
				try
				{
					audioRecorder.record(context);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// On a failed start the recorder is stopped so the next tap starts again
					// rather than being read as a stop.
					audioRecorder.stop();
				}
		}

		private void playerStart()
		{
			// Disabled while the player is rebuilt so repeat taps are ignored, then re-enabled at
			// the end.
			play.setEnabled(false);
			audioPlayer.reset();
			audioPlayer.destroy();
			audioPlayer.init();
			audioPlayer.setIsPlaying(true);
			// PLAY mode plays the greeting held in the user profile; RECORD mode plays the file
			// just recorded.
			if (mode == PLAY)
				audioPlayer.prepareAndPlay(userProfile.getVoiceGreeting());
			else
				audioPlayer.prepareAndPlay(audioRecorder.getAudioFile());
			if (countUp != null) countUp.start();
			((ImageButton) play).setImageResource(R.drawable.but_audioplayer_pause);
			record.setEnabled(false);
			send.setEnabled(false);
			gotoRecord.setEnabled(false);
			// Registered after prepareAndPlay; on completion it restores the buttons and timer,
			// resets the player and clears the flag so the next tap starts playback again.
			audioPlayer.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override public void onCompletion(MediaPlayer mediaPlayer)
				{
					if (countUp != null) countUp.cancel();
					if (timerText != null) timerText.setText(START_TIME);
					((ImageButton) play).setImageResource(R.drawable.but_audioplayer_black_selector);
					send.setEnabled(true);
					gotoRecord.setEnabled(true);
					record.setEnabled(true);
					((ImageButton) record).setImageResource(R.drawable.but_audioplayer_record_selector);
					audioPlayer.reset();
					audioPlayer.setIsPlaying(false);
				}
			});
			play.setEnabled(true);
		}

		private void playerStop()
		{
			// Checks the shared instance's flag, so a stop tap with nothing playing changes no
			// buttons.
			if(!AudioPlayer.getInstance().isPlaying) return;
			play.setEnabled(false);
			((ImageButton) play).setImageResource(R.drawable.but_audioplayer_black_selector);
			send.setEnabled(true);
			record.setEnabled(true);
			((ImageButton) record).setImageResource(R.drawable.but_audioplayer_record_selector);
			if (countUp != null) countUp.cancel();
			timerText.setText(START_TIME);
			gotoRecord.setEnabled(true);
			// The flag is cleared before stopping so the next play tap starts playback.
			audioPlayer.setIsPlaying(false);
			audioPlayer.stop();
			play.setEnabled(true);
		}

		private String setDurationText(int milliseconds)
		{
			// Only minutes and seconds are formatted, which covers the two-minute limit: 83,450 ms
			// gives 1 minute and 23 seconds, "01:23".
			int hours   = (milliseconds / (1000*3600));
			int minutes = (milliseconds % (1000*3600) ) / (1000*60);
			int seconds = ((milliseconds % (1000*3600) ) % (1000*60) ) / 1000;
			return String.format("%02d:%02d", minutes, seconds);
		}

		public static interface OnSendListener
		{
			/**
			 * Receives the shared player and recorder; the activity uses the recorder's file for
			 * the upload.
			 */
			public void onSend(AudioPlayer audioPlayer, AudioRecorder audioRecorder);
		}

		public void setOnSendListener(OnSendListener onSendListener){
			// Holds a single listener; if none is set, save does nothing.
			this.onSendListener = onSendListener;
		}
	}
}
