/*
 * Builds one card of the live-chat profile pager and plays that card's voice greeting.
 * onCreateView reads the arguments packed by newInstance, shows the account's city name and a
 * silhouette chosen from the list index and the user's gender, and gives the root the pager's
 * scale and, off-centre, a faded and turned look. loadVoiceGreeting needs ap from onCreateView; it
 * takes the activity's greeting bar, makes a fresh MediaPlayer and wires its prepared, completion
 * and error callbacks plus a tap listener that toggles playback. Preparation only starts from a
 * tap; onPause rewinds a playing greeting and onDestroy releases the player.
 */
package com.MIVEVEX.chatapp.activities.liveChatActivity;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.activities.LiveChatActivity;
import com.MIVEVEX.chatapp.helpers.CustomWidgetProgressBar;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.utils.FileCache;
import com.nineoldandroids.view.ViewHelper;

import java.io.File;
import java.io.IOException;

public class ProfileViewFragment extends Fragment{
	private final static String TAG="LiveChat::ProfileViewFragment";
	
	/**
	 * Argument keys written by newInstance and read back in onCreateView.
	 */
	public static final String POSITION = "pos";
	public static final String SCALE = "scale";
	public static final String IS_BLURRED = "IsBlurred";
	public static final String ACCOUNT_PARCELABLE = "accountParcelable";
	private static final boolean DEBUG = false;

	private int position;
	private AccountParcelable ap;
	/**
	 * The activity's greeting bar, the same object for every card of that activity and not owned
	 * here; it stays null until loadVoiceGreeting runs, so mediaPlayerStop and mediaPlayerDestroy
	 * do nothing before then.
	 */
	private CustomWidgetProgressBar voiceGreeting;
	/**
	 * Replaced on every loadVoiceGreeting call and set to null once released in onDestroy.
	 */
	public MediaPlayer mediaPlayer;
	
	public static Fragment newInstance(Activity context, int pos, float scale, boolean isBlurred, AccountParcelable ap) {
		Bundle b = new Bundle();
		b.putInt(POSITION, pos);
		b.putFloat(SCALE, scale);
		b.putBoolean(IS_BLURRED, isBlurred);
		b.putParcelable(ACCOUNT_PARCELABLE, ap);

		// The bundle becomes the fragment's arguments, so the values are still there when the
		// framework recreates the fragment.
		return Fragment.instantiate(context, ProfileViewFragment.class.getName(), b);
	}
	
	public AccountParcelable getAccountParcelable() {
		return this.ap;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no parent container the fragment shows nothing, so no view is inflated.
		if (container == null) {
			return null;
		}
		LinearLayout l = (LinearLayout) inflater
				.inflate(R.layout.live_chat_profile, container, false);
		position = getArguments().getInt(POSITION);
		ap = getArguments().getParcelable(ACCOUNT_PARCELABLE);
		
		TextView tv = (TextView) l.findViewById(R.id.profile_name);
		tv.setText(ap.getCityName());

		ImageView iv = (ImageView) l.findViewById(R.id.profile_picture);
		 
		 // select which profile photo based on index
		 int imageIndex = ap.getCurrentListItemsIndex()%3;
		 
		 int imageResMale[] = new int[]{
				 R.drawable.livechat_silhouette_1,
				 R.drawable.livechat_silhouette_2,
				 R.drawable.livechat_silhouette_3
		 };
		 
		 int imageResFemale[] = new int[]{
				 R.drawable.livechat_silhouette_female_1,
				 R.drawable.livechat_silhouette_female_2,
				 R.drawable.livechat_silhouette_female_3
		 };
		 
		 // Gender value 1 takes the female set; any other value takes the male set.
		 if (AppData.getInstance().userProfile.getGender()==1) {
			 iv.setImageResource(imageResFemale[imageIndex]);
		 }else {
			 iv.setImageResource(imageResMale[imageIndex]);
		 }

		LiveChatLayout root = (LiveChatLayout) l.findViewById(R.id.root);
		float scale = getArguments().getFloat(SCALE);
		root.setScaleBoth(scale);
		// A card that starts off-centre is drawn with the adapter's minimum alpha and turned by
		// its minimum angle in the negative direction.
		if (getArguments().getBoolean(IS_BLURRED)) {
			ViewHelper.setAlpha(root, ProfileViewAdapter.getMinAlpha());
			ViewHelper.setRotationY(root, -ProfileViewAdapter.getMinDegree());
		}

		
		return l;
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		// Only rewinds playback here, keeping the player and its prepared state; release waits for
		// onDestroy.
		this.mediaPlayerStop();
	
	}
	
	@Override
	public void onDestroy() { 
		super.onDestroy();
		this.mediaPlayerDestroy();
	}

	/**
	 * Pausing and seeking to 0 instead of stopping leaves the player prepared, so the next start
	 * plays from the beginning without preparing again. Exceptions from the bar or player are
	 * ignored.
	 */
	private void mediaPlayerStop() {
		if( this.voiceGreeting == null){return;}
		if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {

			try {
				this.voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_COMPLETE);
				this.mediaPlayer.pause();
				this.mediaPlayer.seekTo(0);
				this.voiceGreeting.resetBarPosition(0);	
			} catch (Exception e) {}
		}
	}
	
	private void mediaPlayerDestroy() {
		if( this.voiceGreeting == null){return;}
		if (this.mediaPlayer != null) {
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}
	}

	public CustomWidgetProgressBar getVoiceGreeting(){
		return this.voiceGreeting;
	}

	
	public void logAccount() {
		// ap is set in onCreateView, so this must run after the view is created.
		Log.d(TAG, String.format("[livechat] ivrID: %s position: %d", ap.getId(), this.position) );
		
		
	}

	
	/**
	 * Returns false when the account has no greeting URL (after a toast) or when setting the
	 * source throws IOException; other source errors are printed and still return true. The player
	 * is left unprepared: a tap on the bar calls prepareAsync, and onPrepared then enables or
	 * starts playback.
	 */
	public boolean loadVoiceGreeting() {
		final AccountParcelable accountParcelable = this.ap;
		
		final LiveChatActivity activity = ((LiveChatActivity)this.getActivity());
		this.voiceGreeting = activity.voiceGreeting; 
		// The shared bar may still mark another card's player as prepared, so the flag is cleared
		// before this card's player is attached.
		this.voiceGreeting.setPrepared(false);
		// Releases this card's previous player before it is replaced.
		if (this.mediaPlayer != null) {
			this.mediaPlayer.release();
		}
		this.mediaPlayer = new MediaPlayer();
		
		this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		// local vars
		Toast toast;
		String voiceGreetingURL = accountParcelable.getGreeting();
		
		if(voiceGreetingURL == null){
			toast = Toast.makeText(this.getActivity().getApplicationContext(), "There is a problem loading voice greeting", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return false;
		}
		
		// check if file is cached
		FileCache fc = new FileCache(this.getActivity().getApplication());
		String filePath = null;
		// A cached copy of the greeting is played from its local path; otherwise the player
		// streams the URL.
		File existingFile = fc.getFile(voiceGreetingURL);
			
		try {
			if ((existingFile != null) && existingFile.exists()) {
				filePath = existingFile.getAbsolutePath();
				this.mediaPlayer.setDataSource(filePath);
			}else {
				this.mediaPlayer.setDataSource(voiceGreetingURL);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		// The bar keeps a reference to this player and receives its buffering and info events to
		// draw progress.
		this.voiceGreeting.setmCurrentMP(this.mediaPlayer);
		this.mediaPlayer.setOnBufferingUpdateListener(this.voiceGreeting);
		this.mediaPlayer.setOnInfoListener(this.voiceGreeting);

		
		// Once prepared, the bar gets the duration as its maximum. Phone-guys accounts also enable
		// the bar and autoplay, but only when this card is the pager's current page; other
		// accounts have the bar enabled again, to play on a tap.
		this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer holder) {
				voiceGreeting.setmCurrentMP(holder);
				voiceGreeting.setMax(holder.getDuration());
				
				// allow autoplay only for phoneguys
				if(accountParcelable.isPhoneGuys()) {
					voiceGreeting.setEnabled(true);
					voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_PLAYING);
					ViewPager pager = ((LiveChatActivity)ProfileViewFragment.this.getActivity()).pager;
					
					// The card's list index is compared with the pager's current item; on a match
					// the activity's recorder progress bar takes the duration as its maximum and
					// its count-up timer starts along with playback.
					if(accountParcelable.getCurrentListItemsIndex() == pager.getCurrentItem()){
						holder.start();
						activity.audioRecorderProgressBar.setMax(mediaPlayer.getDuration());
						activity.audioRecorderCountUp.start();
					}
				} else {
					voiceGreeting.setEnabled(true);
					voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_DEFAULT);
				}
				prepared();
			}
			private void prepared() {
			    voiceGreeting.setPrepared(true);
			  }
			
		});
		
		// listen for when voice greeting completes
		this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {		
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The bar handles its own completion first, then the activity stops its greeting
				// progress. With autoPlay on, the pager moves one page on with animation, for
				// example from item 3 to item 4.
				voiceGreeting.onCompletion(mp);
				activity.voiceGreetingProgressStop();
				ViewPager pager = ((LiveChatActivity)ProfileViewFragment.this.getActivity()).pager;
				
				// if autoplay is enabled play next one
				if(((LiveChatActivity)getActivity()).autoPlay){
					int nextPage = pager.getCurrentItem() + 1;
					if(nextPage <=pager.getAdapter().getCount()){
						// true makes the pager animate
						pager.setCurrentItem(nextPage, true);
					}
				}
			}  
        });
		
       // The player is reset to idle, given its source again and marked unprepared, so the next
       // tap prepares it; the bar goes to state 0. Returning true marks the error handled, so
       // MediaPlayer does not also call the completion listener.
       this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int arg1, int arg2) {
            	Log.e(TAG, "mediaPlayer.onErrorListener :" + arg1);
            	Log.e(TAG, "mediaPlayer.onErrorListener url:" + voiceGreetingURL);
            	Log.e("CustomWidgetProgressBar", "mediaPlayer.onErrorListener -> " + arg1 + ":" + arg2);
                player.reset();
                voiceGreeting.setPrepared(false);
                try {
                    // Same source choice as at load time: the cached file if it exists, else the
                    // URL.
                    player.setDataSource((existingFile != null) && existingFile.exists() ? existingFile.getAbsolutePath() : voiceGreetingURL);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_DEFAULT);
                return true;
            }
        });
		
		// The tap listener is bound to this player instance; a later loadVoiceGreeting installs a
		// new listener for the new player.
		voiceGreeting.setOnClickListener(new VoiceGreetingOnClickListener(this.mediaPlayer));

		return true;
	}
	
	// listener
	private class VoiceGreetingOnClickListener implements View.OnClickListener{
		/**
		 * Player captured when the listener was built; it is not updated if the fragment's player
		 * is replaced.
		 */
		MediaPlayer mP;
		CountDownTimer audioRecorderCountUp;
		private final String TAG="CustomWidgetProgressBar";
		public VoiceGreetingOnClickListener(MediaPlayer mP){
			this.mP = mP;
			// The activity's count-up timer is looked up once here, so the fragment must be
			// attached when the listener is made.
			this.audioRecorderCountUp = ((LiveChatActivity)ProfileViewFragment.this.getActivity()).audioRecorderCountUp;
		}
		
		@Override
		public void onClick(View v) {
			
			if(this.mP != null){
				Log.i(TAG, "VoiceGreetingOnClickListener: Media Player State=" + this.mP.toString());
				final LiveChatActivity activity = ((LiveChatActivity)ProfileViewFragment.this.getActivity());
				// an unprepared player has no duration yet: asking for it puts the player in error
				if (voiceGreeting.isPrepared()) activity.audioRecorderProgressBar.setMax(this.mP.getDuration());
			
				//toggle play/stop
				if (this.mP.isPlaying()){
					
					// A tap while playing acts as stop: state goes to complete, the player pauses
					// and rewinds, and the bar and activity progress are reset; any exception is
					// ignored.
					try {
						voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_COMPLETE);
						this.mP.pause();
						this.mP.seekTo(0);
						voiceGreeting.resetBarPosition(0);
						activity.voiceGreetingProgressStop();						
					} catch (Exception e) {}
				} else 
				{
					try {     
	                 	voiceGreeting.resetBarPosition(0);
	                 	// An unprepared player is prepared asynchronously; the bar is disabled and
	                 	// shows buffering until onPrepared enables it and sets its state.
	                 	if(!voiceGreeting.isPrepared()) {
		                 	voiceGreeting.setEnabled(false);
		                 	voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_LOADING_BUFFERING);
		                 	this.mP.prepareAsync();
	                 	}else {
	                 		voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_PLAYING);
	                 
	                 		this.mP.start();
	                 	}
	                 	// The count-up timer starts in both branches, including while the greeting
	                 	// is still buffering.
	                 	this.audioRecorderCountUp.start();

	                } catch (Exception e) {
	        			// Any failure to prepare or start is reported as a short centred toast.
	        			Toast toast = Toast.makeText(ProfileViewFragment.this.getActivity().getApplicationContext(), "Cannot Play Greeting at this time", Toast.LENGTH_SHORT);
	        			toast.setGravity(Gravity.CENTER, 0, 0);
	        			toast.show();
	                }
					
				}
			} else {
				Log.e(ProfileViewFragment.TAG, "VoiceGreetingOnClickListener: MediaPlayer is Null");
			}
		}
		
	}
}
