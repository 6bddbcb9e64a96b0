/*
 * Records a voice message of up to two minutes, lets the user play it back, and then either
 * returns the file to the caller or uploads it itself. The nested VoiceMessage class wires the
 * record, play and send buttons to the app-wide AudioRecorder and AudioPlayer singletons. While
 * one of recording or playback is active it disables the other controls, and it drives a countdown
 * display while recording and a count-up display while playing. Pressing send calls the activity's
 * OnSendListener. If the screen was started for a result, the listener returns the recording's
 * path with RESULT_OK; otherwise it posts the file through PostMediaTask and closes on success.
 * onStop halts the recorder and tears down the player, because both outlive this screen.
 */
package com.MIVEVEX.chatapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.Credit;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.liveChatActivity.AudioPlayer;
import com.MIVEVEX.chatapp.activities.liveChatActivity.AudioRecorder;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.serverUtilities.BaseTask;
import com.MIVEVEX.chatapp.serverUtilities.PostMediaTask;
import com.MIVEVEX.chatapp.utils.ButtonHighlighterOnTouchListener;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.lang.ref.WeakReference;

public class VoiceMessageActivity extends Activity{
	private AccountParcelable accountParcelable;
	private Button send;
	private Button cancel;
	private ImageButton record;
	private ImageButton play;
	private TextView timerText;
	private VoiceMessage voiceMessage;
	private TextView ivrWarning;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Together with setFinishOnTouchOutside(false) below, touches outside the window are
		// reported but do not close the screen, so a recording is not lost by a stray tap.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		
		// setFinishOnTouchOutside exists only from Honeycomb on, so older platforms skip the call.
		if (MyApplication.isApiLevelSupported(Build.VERSION_CODES.HONEYCOMB)) {
			setFinishOnTouchOutside(false);			
		}

		// The launching intent must carry an AccountParcelable under "accountParcelable"; the
		// warning, the send path and the upload fields all read from it.
		accountParcelable = getIntent().getExtras().getParcelable("accountParcelable");

		setContentView(R.layout.voice_message);

		// Cancel-Button
		cancel = (Button)findViewById(R.id.button_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}			
		});

		// Hinweis auf FremdMember (PhoneGuys)
		if (accountParcelable.isPhoneGuys()) {
			ivrWarning = (TextView)findViewById(R.id.ivr_warning);
			ivrWarning.setVisibility(View.VISIBLE);
		}

		send = (Button)findViewById(R.id.button_send);
		record = (ImageButton)findViewById(R.id.button_record_or_stop);
		play = (ImageButton)findViewById(R.id.button_play);
		timerText = (TextView)findViewById(R.id.audio_recorder_timer);

		// Send and play stay disabled until a recording has been stopped; VoiceMessage's postStop
		// enables them.
		send.setEnabled(false);
		play.setEnabled(false);

		record.setOnTouchListener(new ButtonHighlighterOnTouchListener(record));
		play.setOnTouchListener(new ButtonHighlighterOnTouchListener(play));

		// The recorder and player are shared singletons, which is why onStop must stop and release
		// them rather than leaving that to garbage collection.
		voiceMessage = new VoiceMessage(this, AudioRecorder.getInstance(), AudioPlayer.getInstance(),
				record, play, send, cancel);
		voiceMessage.setTimerText(timerText);
		voiceMessage.setOnSendListener(new VoiceMessage.OnSendListener() {
			@Override
			public void onSend(AudioPlayer audioPlayer, AudioRecorder audioRecorder) {
				Intent intent = new Intent();
				// The caller reads the recording from this absolute path, so the file must still
				// exist when the result is delivered.
				intent.putExtra("audioFilePath", audioRecorder.getAudioFile().getAbsolutePath());
				setResult(RESULT_OK, intent);
				// Opened with startActivity (a profile's voice button), nobody reads the result, so the
				// recording is sent from here as ChatScreenActivity sends it for request 101.
				if (getCallingActivity() == null) {
					sendToPartner(audioRecorder.getAudioFile());
					return;
				}
				finish();
			}			
		});
	}

	/**
	 * Phone-guys accounts upload to the IVR audio field and also pass the account's HCL; other
	 * accounts use the plain audio field with null. getAccountID must be a decimal integer string
	 * for parseInt.
	 */
	private void sendToPartner(File audioFile) {
		boolean phoneGuys = accountParcelable.isPhoneGuys();
		PostMediaTask postMediaTask = new PostMediaTask(this, phoneGuys ? PostMediaTask.Field.IVR_AUDIO_MESSAGE : PostMediaTask.Field.AUDIO_MESSAGE,
				PostMediaTask.ContentType.AUDIO_MPEG, Integer.parseInt(accountParcelable.getAccountID()), phoneGuys ? accountParcelable.getHCL() : null);
		postMediaTask.setOnPostExecuteListener(new BaseTask.OnPostExecuteListener() {
			@Override
			public void onFinish(Response response) {
				// On failure an error popup is shown and the screen stays open, so the user can
				// press send again with the same recording.
				if (!response.isOK()) {
					Response.errorPopup(response, VoiceMessageActivity.this);
					return;
				}
				// The balance is taken from the response only when Credit reports a male account;
				// otherwise the stored credit is left unchanged.
				if (Credit.INSTANCE.isMale()) {
					Credit.INSTANCE.setBalance(response.getBalanceCredit());
				}
				finish();
			}
		});
		postMediaTask.executeParallel(audioFile);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Playback and recording are stopped before the player is reset and destroyed. The
		// recorder is only stopped, so the next screen can still call init on it.
		voiceMessage.audioPlayer.stop();
		voiceMessage.audioRecorder.stop();
		voiceMessage.audioPlayer.reset();
		voiceMessage.audioPlayer.destroy();
		FlurryAgent.onEndSession(this);
	}

	@Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
    }

	/**
	 * Holds the button wiring and the timers for one record/playback session. The recorder's own
	 * state decides whether the record button starts or stops, and the player's isPlaying flag
	 * decides the same for the play button.
	 */
	static public class VoiceMessage {
		private final static String START_TIME = "00:00";
		private final static String END_TIME = "02:00";
		/**
		 * Both timers run for this span; the countdown's onFinish only resets the display text.
		 */
		private final static long MILLIS_IN_FUTURE = 120000; // 2 * 60 * 1000 = 120000
		/**
		 * The timers tick every 100 ms, so the shown seconds change within a tenth of a second of
		 * the real value.
		 */
		private final static long COUNTDOWN_INTERVAL = 100;
		
		private final AudioRecorder audioRecorder;
		private AudioPlayer audioPlayer;
		private final View record;
		private final View play;
		private final View send;
		private final View cancel;
		
		/**
		 * Held weakly so this helper does not keep a closed activity in memory; recordStart skips
		 * recording once the reference has been cleared.
		 */
		private WeakReference<Context> weakContext;
		private TextView timerText;
		private CountDownTimer countDown;
		private CountDownTimer countUp;
		private OnSendListener onSendListener;
		
		public VoiceMessage(Context context, AudioRecorder audioRecorder, AudioPlayer audioPlayer, View record, View play, View send, View cancel) {
			this.weakContext = new WeakReference<Context>(context);
			this.audioRecorder = audioRecorder;
			this.audioPlayer = audioPlayer;
			this.record = record;
			this.play = play;
			this.send = send;
			this.cancel = cancel;
			
			this.record.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if(audioRecorder.isRecording()) {
						recordStop();
					}
					else {
						recordStart();
					}
				}
			});

			this.play.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if(audioPlayer.isPlaying) {
						playerStop();
					}
					else {
						playerStart();
					}
				}		
			});

			this.send.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Send does nothing until setOnSendListener has been called.
					if (onSendListener != null) {
						onSendListener.onSend(audioPlayer, audioRecorder);
					}
				}
			});
		}

		/**
		 * Both timers are built here. Without this call countDown and countUp stay null, and
		 * recording and playback run with no time display.
		 */
		public void setTimerText(TextView textView) {
			this.timerText = textView;
			countDown = setCountDown(timerText);
			countUp = setCountUp(timerText);
		}

		/**
		 * Shows the remaining recording time. For example, 95,300 ms left gives 1 minute and 35
		 * seconds, displayed as "01:35".
		 */
		private CountDownTimer setCountDown(TextView timerText) {
			final TextView finalTimerText = timerText;
			if (finalTimerText == null) {
				return null;
			}

			return new CountDownTimer(MILLIS_IN_FUTURE, COUNTDOWN_INTERVAL) {
				@Override
				public void onTick(long millisUntilFinished) {
					final int ms = (int) millisUntilFinished;
					finalTimerText.setText(setDurationText(ms));
				}

				@Override
				public void onFinish() {
					finalTimerText.setText(START_TIME);
				}
			};
		}

		/**
		 * Shows the elapsed playback time as 120,000 minus the remaining time. For example,
		 * 117,500 ms left gives 2,500 ms, displayed as "00:02".
		 */
		private CountDownTimer setCountUp(TextView timerText) {
			final TextView finalTimerText = timerText;
			if (finalTimerText == null) {
				return null;
			}

			return new CountDownTimer(MILLIS_IN_FUTURE, COUNTDOWN_INTERVAL) {
				@Override
				public void onTick(long millisUntilFinished) {
					final int ms = (int) (MILLIS_IN_FUTURE - millisUntilFinished);
					finalTimerText.setText(setDurationText(ms));
				}

				@Override
				public void onFinish() {
					finalTimerText.setText(START_TIME);
				}
			};
		}
		
		/**
		 * The stop listener is registered before stop() is called. Its postStop cancels the
		 * countdown, resets the display, restores the record icon, and only then enables play and
		 * send, so a finished recording becomes playable and sendable.
		 */
		private void recordStop() {
			final AudioRecorder audioRecorder = AudioRecorder.getInstance();
			audioRecorder.setOnStopListener(new AudioRecorder.OnStopListener() {
				@Override
				public void preStop() {
				}

				@Override
				public void postStop() {
					if (countDown != null) {
						countDown.cancel();
					}
					
					timerText.setText(START_TIME);
					final ImageButton record = (ImageButton) VoiceMessage.this.record;
					record.setImageResource(R.drawable.but_audioplayer_record_selector);
					
					play.setEnabled(true);
					send.setEnabled(true);
				}
			});
			audioRecorder.stop();
		}
		
		/**
		 * init resets the recorder before each take. The UI switches to its recording state only
		 * when the recorder calls onRecord, so a failed start leaves play and send as they were.
		 */
		private void recordStart() {
			//init audioRecorder (reset)
			audioRecorder.init();
			
			audioRecorder.setOnRecordListener(new AudioRecorder.OnRecordListener() {
				@Override
				public void onRecord() {
					if (countDown != null) {
						countDown.start();
					}
					
					final ImageButton record = (ImageButton) VoiceMessage.this.record;
					record.setImageResource(R.drawable.but_audioplayer_pause);
					
					play.setEnabled(false);
					send.setEnabled(false);
				}
			});
			
			final Context context = weakContext.get();
			if (context != null) {
				try {
					//start audioRecorder
					audioRecorder.record(context);
				} catch (Exception e) {
					recordStop();
				}
			}
		}
		
		/**
		 * The player is reset, destroyed and rebuilt before each playback, so every run starts
		 * from a fresh MediaPlayer on the recorder's current file. isPlaying is set first, so a
		 * second tap on play is routed to playerStop.
		 */
		private void playerStart() {
			// Play is disabled while the player is rebuilt and re-enabled at the end, where it
			// then acts as the stop button.
			play.setEnabled(false);
			
			// content of reset
			audioPlayer.reset();
			audioPlayer.destroy();
			// content of init
			audioPlayer.init();
			
			audioPlayer.setIsPlaying(true);
			audioPlayer.prepareAndPlay(AudioRecorder.getInstance().getAudioFile());

			if(countUp != null) {
				countUp.start();
			}
			
			final ImageButton play = (ImageButton) VoiceMessage.this.play;
			play.setImageResource(R.drawable.but_audioplayer_pause);
			
			record.setEnabled(false);
			send.setEnabled(false);			
			
			// The completion listener is attached to the MediaPlayer created by prepareAndPlay.
			// When playback ends, it restores the same UI state as playerStop and also resets the
			// player.
			audioPlayer.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {					
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (countUp != null) {
						countUp.cancel();
					}
					if (timerText != null) {
						timerText.setText(START_TIME);
					}
					
					final ImageButton play = (ImageButton) VoiceMessage.this.play;
					play.setImageResource(R.drawable.but_audioplayer_black_selector);
					
					send.setEnabled(true);
					record.setEnabled(true);
					
					final ImageButton record = (ImageButton) VoiceMessage.this.record;
					record.setImageResource(R.drawable.but_audioplayer_record_selector);																		
					
					//end, reset audioPlayer
					audioPlayer.reset();
					audioPlayer.setIsPlaying(false);
				}
			});
			
			play.setEnabled(true);
		}
		
		/**
		 * A tap that arrives when the player is not flagged as playing is ignored. Otherwise the
		 * icons and the send and record buttons are restored before the count-up is cancelled and
		 * the player stopped.
		 */
		private void playerStop() {
			if(!AudioPlayer.getInstance().isPlaying)
				return;
			
			play.setEnabled(false);
			
			final ImageButton play = (ImageButton) VoiceMessage.this.play;
			play.setImageResource(R.drawable.but_audioplayer_black_selector);
			
			send.setEnabled(true);
			record.setEnabled(true);
			
			final ImageButton record = (ImageButton) VoiceMessage.this.record;
			record.setImageResource(R.drawable.but_audioplayer_record_selector);
			if(countUp != null)
				countUp.cancel();
			
			timerText.setText(START_TIME);
			
			audioPlayer.setIsPlaying(false);
			audioPlayer.stop();
			play.setEnabled(true);
		}
		
		/**
		 * Converts milliseconds to "mm:ss". For example, 75,400 ms gives 1 minute and 15 seconds,
		 * displayed as "01:15". Within the two-minute limit the minutes never exceed 2.
		 */
		private String setDurationText(int duration) {
			int hours = duration / (1000 * 60 * 60);
			int minutes = duration % (1000 * 60 * 60) / (1000 * 60);
			int seconds = ((duration % (1000 * 60 * 60)) % (1000 * 60)) / 1000;

			return String.format("%02d:%02d", minutes, seconds);
		}
		
		/**
		 * Receives both the player and the recorder; the activity's listener takes the recorded
		 * file from the recorder.
		 */
		public static interface OnSendListener {
			public void onSend(AudioPlayer audioPlayer, AudioRecorder audioRecorder);
		}

		public void setOnSendListener(OnSendListener onSendListener) {
			this.onSendListener = onSendListener;
		}
	}
}
