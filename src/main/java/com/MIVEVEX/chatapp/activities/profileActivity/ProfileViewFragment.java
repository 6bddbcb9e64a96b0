/*
 * Shows one profile as a page of a pager. It picks the account from its arguments or from a shared
 * list, starts a GetProfileTask to load it, and hands the account to the host activity through
 * OnDataPass. The bottom and right control panels slide in and out, and each change of the bottom
 * panel is reported to the host through OnConfigPass. Two MediaPlayers, one for the voice greeting
 * and one for the IVR voice message, switch each other's buttons off while starting and back on
 * when they stop or complete. Hotlist, block, report and private-photo actions run background
 * tasks and set activity results. The host must implement OnDataPass and OnConfigPass, because
 * onAttach casts it to both.
 */
package com.MIVEVEX.chatapp.activities.profileActivity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.BlockedUsersActivity;
import com.MIVEVEX.chatapp.activities.ChatScreenActivity;
import com.MIVEVEX.chatapp.activities.LiveConnectionActivity;
import com.MIVEVEX.chatapp.activities.ProfileActivity;
import com.MIVEVEX.chatapp.activities.VoiceGreetingActivity;
import com.MIVEVEX.chatapp.activities.profilePicture.ProfilePictureFragmentAdapter;
import com.MIVEVEX.chatapp.activities.profilePicture.ProfilePictureFragmentAdapter.UpdateableFragment;
import com.MIVEVEX.chatapp.activities.profilePicture.ProfilePictureGestureListener;
import com.MIVEVEX.chatapp.helpers.CirclePageIndicator;
import com.MIVEVEX.chatapp.helpers.CustomWidgetProgressBar;
import com.MIVEVEX.chatapp.helpers.pager.PagerAdapter;
import com.MIVEVEX.chatapp.helpers.pager.VerticalViewPager;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.PreferencesSettings;
import com.MIVEVEX.chatapp.serverUtilities.BaseTask;
import com.MIVEVEX.chatapp.serverUtilities.DeleteListTask;
import com.MIVEVEX.chatapp.serverUtilities.PostListTask;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.MIVEVEX.chatapp.utils.ButtonHighlighterOnTouchListener;
import com.MIVEVEX.chatapp.utils.FileCache;
import com.MIVEVEX.chatapp.utils.FileLoader;
import com.MIVEVEX.chatapp.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

public class ProfileViewFragment extends Fragment implements View.OnClickListener, UpdateableFragment {

	private static final String TAG = "ProfileViewFragment";
	private static final boolean DEBUG = false;
	/**
	 * Argument keys written by newInstance and read back in onCreateView; a key left out reads
	 * back as null there.
	 */
	public static final String ACCOUNT_ID = "accountID";
	public static final String ACCOUNT_TYPE = "accountType";
	public static final String ACCOUNT_PARCELABLE = "accountParcelable";
	/**
	 * Index of this profile in whichever shared list onCreateView selects.
	 */
	private static final String POSITION = "position";
	/**
	 * Keeps six picture pages alive on each side of the current one; setupPictures lowers this to
	 * 5 when it installs the adapter.
	 */
	private static final int OFFSCREEN_PAGE_LIMIT = 6;
	public static final String USE_SEARCH_RESULTS = "userSearchResults";
	
	public VerticalViewPager picturesVerticalViewPager;
	public CirclePageIndicator multiPictureIndicator;
	
	public int profileBottomPanelMinHeight;
	
	/**
	 * Mirrors the bottom panel state: set true by showBottomPanel and false by closeBottomPanel,
	 * and sent to the host each time.
	 */
	public boolean showControlPanel;
	public int missingGuyIndex;
	
	public int status;
	
	public boolean autoPlayGreeting;

	public RelativeLayout root;

	public LinearLayout profilePictureMask;
	public ViewGroup profileBottomPanel;
	public LinearLayout profileRightPanel;
	public TextView profileStatusMessage;
	public ImageButton profileChat;
	public ImageButton profileHotlist;
	public ImageButton profileIVRVoiceMessage;
	public ImageButton profileIVRLiveConnect;
	public ImageButton profileBlock;
	public CustomWidgetProgressBar voiceGreeting;
	private CustomWidgetProgressBar ivrVoiceMessage;
	public ImageButton video;

	public ImageView profilePicture;
	public RelativeLayout profilePictureLinearLayout;
	public TextView profileName;
	public TextView profileNewMessages;
	/**
	 * Chooses whether a hotlist tap deletes from or posts to the hot list; it is flipped only
	 * after the server answers OK.
	 */
	public boolean thisProfileIsHotlisted;
	/**
	 * Chooses between unblocking right away and opening a block dialog, and sets the Block or
	 * Unblock label in the options menu.
	 */
	public boolean thisProfileIsBlocked;

	/**
	 * False while the bottom panel is shown; closing the panel sets it back to true unless
	 * noSwipeForInboxMessages is set.
	 */
	public boolean swipeToNextProfile;

	/**
	 * Greeting player; it is created in loadVoiceGreeting and prepared on the first tap of the
	 * greeting button.
	 */
	public MediaPlayer mediaPlayer;
	/**
	 * IVR message player; loadVoiceMessage replaces it on each call and releases the old one
	 * first.
	 */
	public MediaPlayer ivrMessagePlayer;

	/**
	 * Host callbacks assigned in onAttach; passData and passConfig call them without a null check,
	 * so they need an attached host.
	 */
	OnConfigPass configPasser;
	OnDataPass dataPasser;
	ProfileViewUpdateListener profileViewUpdateListener;

	public Display display;

	public AccountParcelable accountParcelable;
	public boolean isBackFromChatScreen;
	public boolean isLaunchedFromNewMessages;

	public float x1, x2, y1, y2, dx, dy;
	public Point p1;
	public Point p2;

	/**
	 * Read from the launching intent in onCreate; it keeps swiping off after the panel closes and,
	 * together with isLaunchedFromNewMessages, stops loadVoiceMessage from preparing.
	 */
	public boolean noSwipeForInboxMessages;
	public boolean insertIntoPreviousChat;

	/**
	 * Chooses between the LOCK and UNLOCK actions and the matching label in the options menu.
	 */
	public boolean isMyPrivatePhotosLocked;

	public boolean isMyProfile;
	
	/**
	 * Fractions of the screen height computed in onCreateView; on a 1920-pixel screen height10 is
	 * 192 and height80 is 1536.
	 */
	public double height70;
	public double height80;
	public double height10;
	
	private Animation topToBottom;
	public Animation bottomToTop;
	public Animation rightToLeft;
	public Animation leftToRight;
	public Animation fadeIn;
	public Animation fadeOut;
	/**
	 * Assigned only when external storage is not writable, and used there just to clear the
	 * loader's caches.
	 */
	private ImageLoader imageLoader;
	private Runnable runnableOK;
	
	private GetProfileTask getProfileTask;

	/**
	 * Builds the argument bundle and leaves out any null identifier. onCreateView therefore uses
	 * the list-position path only when all three identifiers were null.
	 */
	public static Fragment newInstance(FragmentActivity ctx, int position,
			String accountID, String accountType, boolean useSearchResults,
			AccountParcelable accountParcelable) {
		Bundle args = new Bundle();
		args.putInt(POSITION, position);

		if (accountID != null) {
			args.putString(ACCOUNT_ID, accountID);
		}
		if (accountType != null) {
			args.putString(ACCOUNT_TYPE, accountType);
		}
		if (accountParcelable != null) {
			args.putParcelable(ACCOUNT_PARCELABLE, accountParcelable);
		}
		args.putBoolean(USE_SEARCH_RESULTS, useSearchResults);

		return Fragment.instantiate(ctx, ProfileViewFragment.class.getName(),
				args);
	}
	
	/**
	 * Set only on the list-position path, and only when the position exists in the chosen list.
	 */
	private NetResponse.Account currentProfile = null;

	@SuppressWarnings("unused")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Launch flags are read only when the host is a ProfileActivity; under any other host they
		// keep their default of false.
		final FragmentActivity context = getActivity();
		if (isAdded() && context != null
				&& getActivity() instanceof ProfileActivity) {
			isLaunchedFromNewMessages = ((ProfileActivity) getActivity()).isLaunchedFromNewMessages;
			noSwipeForInboxMessages = getActivity().getIntent().getBooleanExtra("noSwipeForInboxMessages", false);
			insertIntoPreviousChat = getActivity().getIntent().getBooleanExtra("insertIntoPreviousChat", false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With no container no view is built and the widget fields stay null, which the stop and
		// destroy helpers check for.
		if (container == null) {
			return null;
		}

		root = (RelativeLayout) inflater.inflate(
				R.layout.profile_view_fragment, container, false);

		final int currentPosition = getArguments().getInt(POSITION);
		final String accountID = getArguments().getString(ACCOUNT_ID);
		final String accountType = getArguments().getString(ACCOUNT_TYPE);
		final boolean useSearchResults = getArguments().getBoolean(
				USE_SEARCH_RESULTS);
		// A ProfileActivity host opened from the blocked-users screen takes its profiles from the
		// blocked list.
		final boolean isBlockUsers = (getActivity() instanceof ProfileActivity) ? ((ProfileActivity) getActivity()).isLaunchedFromBlockedUsers
				: false;
		
		accountParcelable = getArguments().getParcelable(ACCOUNT_PARCELABLE);

		// The list source is chosen in order: search results first, then the blocked-users list,
		// then the application's main list. listItems refers to that same list object.
		if (useSearchResults) {
			listItems = ((MyApplication) getActivity().getApplication()).searchResults;
		} else if (isBlockUsers) {
			listItems = BlockedUsersActivity.listItems;
		} else {
			listItems = ((MyApplication) getActivity().getApplication()).listItems;
		}

		
		// The position is looked up only when no direct identifier was given. An out-of-range
		// position is logged and leaves currentProfile null, so the load falls through to the last
		// branch below with a null ID.
		if (accountID == null && accountType == null && accountParcelable == null) {
			try {
				if (listItems != null) {
					Log.e(TAG, String.valueOf(currentPosition));
					currentProfile = listItems.get(currentPosition);
				}
			
			} catch (IndexOutOfBoundsException e) {
				Log.d(TAG, "IndexOutOfBoundsException", e);
			}
		}

		// When external storage is not writable, the image loader's disc and memory caches are
		// cleared.
		if (!Utils.isExternalStorageWritable()) {
			imageLoader = ((MyApplication) getActivity().getApplication())
					.getImageLoader();
			imageLoader.clearDiscCache();
			imageLoader.clearMemoryCache();
		}

		display = getActivity().getWindowManager().getDefaultDisplay();

		profileBottomPanel = (ViewGroup) root
				.findViewById(R.id.profile_bottom_panel);
		profileStatusMessage = (TextView) root
				.findViewById(R.id.profile_status_message);
		profileChat = (ImageButton) root.findViewById(R.id.profile_chat);
		profileNewMessages = (TextView) root
				.findViewById(R.id.new_messages_badge);
		profileHotlist = (ImageButton) root.findViewById(R.id.profile_hotlist);
		profileIVRVoiceMessage = (ImageButton) root
				.findViewById(R.id.profile_ivr_voice_message);
		profileIVRLiveConnect = (ImageButton) root
				.findViewById(R.id.profile_ivr_live_connect);
		profileBlock = (ImageButton) root.findViewById(R.id.profile_block);
		voiceGreeting = (CustomWidgetProgressBar) root
				.findViewById(R.id.profile_voice_greeting);
		ivrVoiceMessage = (CustomWidgetProgressBar) root
				.findViewById(R.id.profile_ivr_voice_inbox_message);
		video = (ImageButton) root.findViewById(R.id.profile_video);
		picturesVerticalViewPager = (VerticalViewPager) root.findViewById(R.id.profile_picture_pager);
		picturesVerticalViewPager.setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT);
		multiPictureIndicator = (CirclePageIndicator)root.findViewById(R.id.titles);
		
		// Each of these buttons gets a touch listener built around itself for its press highlight;
		// the block button gets none.
		profileChat.setOnTouchListener(new ButtonHighlighterOnTouchListener(profileChat));
		profileHotlist.setOnTouchListener(new ButtonHighlighterOnTouchListener(profileHotlist));
		profileIVRVoiceMessage.setOnTouchListener(new ButtonHighlighterOnTouchListener(profileIVRVoiceMessage));
		profileIVRLiveConnect.setOnTouchListener(new ButtonHighlighterOnTouchListener(profileIVRLiveConnect));
		video.setOnTouchListener(new ButtonHighlighterOnTouchListener(video));

		profilePicture = (ImageView) root.findViewById(R.id.profile_picture);
		profilePictureLinearLayout = (RelativeLayout) root
				.findViewById(R.id.profile_picture_linear_layout);

		topToBottom = AnimationUtils.loadAnimation(getActivity(),
				R.anim.layout_top_to_bottom_slide);
		bottomToTop = AnimationUtils.loadAnimation(getActivity(),
				R.anim.layout_bottom_to_top_slide);
		rightToLeft = AnimationUtils.loadAnimation(getActivity(),
				R.anim.layout_right_to_left_slide);
		leftToRight = AnimationUtils.loadAnimation(getActivity(),
				R.anim.layout_left_to_right_slide);
		fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		
		display.getWidth();
		// Example for a 1920-pixel screen height: height10 is 192 and height80 is 1536, and
		// height70 is 384 under LiveConnectionActivity and 960 under any other host.
		int screenHeight = display.getHeight();
		height10 = (screenHeight) * 0.1;
		height80 = (screenHeight) * 0.8;
		
		if (getActivity() instanceof LiveConnectionActivity) {
			height70 = (screenHeight) * 0.2;	
		} else {
			height70 = (screenHeight) * 0.5;	
		}

		// Both panels start visible and slide in as soon as the view is built.
		profileBottomPanel.startAnimation(bottomToTop);
		
		
		profileRightPanel = (LinearLayout) root.findViewById(R.id.profile_right_panel);
		profileRightPanel.startAnimation(rightToLeft);

		// Returning true consumes every touch on the right panel, so touches that land on it stop
		// there instead of reaching the picture pager behind it.
		profileRightPanel.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Do Nothing
				return true;
			}
		});

		profilePictureMask = (LinearLayout) root.findViewById(R.id.profile_picture_mask);
		// Setting a click listener, even a null one, makes the view clickable, so the mask takes
		// taps without acting on them.
		profilePictureMask.setOnClickListener(null);

		profileHotlist.setOnClickListener(this);

		voiceGreeting.setOnClickListener(new VoiceGreetingOnClickListener());

		ivrVoiceMessage.setOnClickListener(new IvrMessageOnClickListener());

		// Hands the account's video URL to any activity that can view mp4 content.
		video.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Log.i(TAG, "video: " + accountParcelable);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(
						Uri.parse(accountParcelable.getVideo()),
						"video/mp4");
				getActivity().overridePendingTransition(
						R.anim.slide_bottom_in,
						R.anim.slide_bottom_out);
				startActivity(intent);
			}
		});
		
		
		// Three ways to load the profile: build a parcelable from the list entry with its
		// position, use the given parcelable, or fetch by ID and type. The first two pass the
		// account to the host at once; the third leaves that to the task.
		if (currentProfile != null) {
			AccountParcelable ap = Utils.createAccountParcelable(currentProfile,
					currentPosition);
			getProfileTask = new GetProfileTask(this, ap);
			getProfileTask.executeParallel("");
			passData(ap);
			
		} else if (accountParcelable != null) {
			getProfileTask = new GetProfileTask(this, accountParcelable);
			getProfileTask.executeParallel("");
			passData(accountParcelable);
			
		} else {
			getProfileTask = new GetProfileTask(this, accountParcelable);
			getProfileTask.setAccountID(accountID);
			getProfileTask.executeParallel(accountID, accountType);
		}
		
		return root;
	}

	/**
	 * Pausing only stops and rewinds both players and keeps them. onDestroy releases both.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mediaPlayerStop();
		ivrMessagePlayerStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mediaPlayerDestroy();
		if (ivrMessagePlayer != null) {
			ivrMessagePlayer.release();
			ivrMessagePlayer = null;
		}
	}

	@Override
	public void onClick(View v) {
		// Only the hotlist button is handled here; the other buttons use their own listeners.
		switch (v.getId()) {
		case R.id.profile_hotlist: {
			// The button stays disabled until the task reports back, so a second tap can't send
			// another request while the first is still running.
			v.setEnabled(false);
			if (thisProfileIsHotlisted) {
				DeleteListTask dt = new DeleteListTask(getActivity(),
						NetResponse.GetUserDataType.HOTLIST);
				dt.setOnPostExecuteListener(new BaseTask.OnPostExecuteListener() {
					@Override
					public void onFinish(Response response) {
						profileHotlist.setEnabled(true);
						if (response.isOK()) {
							thisProfileIsHotlisted = false;
							profileHotlist
									.setImageResource(R.drawable.icon_favorite_remove);
							Utils.toast("Profile removed from Hot List",
									getActivity());

							// The activity result carries code 5 with the numeric account ID and
							// the new hotlist state. getAccountID must parse as an int, or
							// parseInt throws.
							Intent data = new Intent();
							data.putExtra("account_id",
									Integer.parseInt(accountParcelable
											.getAccountID()));
							data.putExtra("hotlisted", false);
							if (getActivity() != null) {
								getActivity().setResult(5, data);
							}

						} else {
							Response.errorPopup(response, getActivity());
						}
					}
				});

				// On removal the host is asked to reload its list right away, before the server
				// answers; adding does not do this.
				dt.execute(Integer.parseInt(accountParcelable.getAccountID()));
				if (getActivity() instanceof ProfileActivity) {
					((ProfileActivity) getActivity())
							.setResultToReloadList(accountParcelable
									.getCurrentListItemsIndex());
				}
			} else {
				PostListTask pt = new PostListTask(getActivity(),
						NetResponse.GetUserDataType.HOTLIST);
				pt.setOnPostExecuteListener(new BaseTask.OnPostExecuteListener() {
					@Override
					public void onFinish(Response response) {
						profileHotlist.setEnabled(true);
						if (response.isOK()) {
							thisProfileIsHotlisted = true;
							profileHotlist
									.setImageResource(R.drawable.icon_favorite);
							Utils.toast("Profile added to Hot List",
									getActivity());
							Intent data = new Intent();
							data.putExtra("account_id",
									Integer.parseInt(accountParcelable
											.getAccountID()));
							data.putExtra("hotlisted", true);
							if (getActivity() != null) {
								getActivity().setResult(5, data);
							}

						} else {
							Response.errorPopup(response, getActivity());
						}
					}
				});

				pt.execute(Integer.parseInt(accountParcelable.getAccountID()));
			}
			break;
		}
		default: {
			Log.w(TAG, "No action defined for onClick!");
			break;
		}
		}
	}

	protected int resultForActivity;

	/**
	 * Shared profile list chosen in onCreateView; currentPosition indexes into it.
	 */
	LinkedList<NetResponse.Account> listItems;

	/**
	 * Implemented by the host when it wants to hear when a block finishes; onAttach assigns it
	 * only when the host implements it.
	 */
	public interface ProfileViewUpdateListener {
		void onUpdate(AccountParcelable accountParcelable);
	}

	/**
	 * Acts only while the greeting is playing. It pauses and seeks to 0 instead of stopping, so
	 * the player stays prepared and the next start plays from the beginning. A visible IVR button
	 * is re-enabled. Any exception is swallowed.
	 */
	public void mediaPlayerStop() {
		if (voiceGreeting == null)
			return;

		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			try {
				voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_COMPLETE);
				mediaPlayer.pause(); // sets MPlayer to state = Paused;
				mediaPlayer.seekTo(0);
				voiceGreeting.resetBarPosition(0);
				
				if (ivrVoiceMessage.getVisibility() == View.VISIBLE) {
					ivrVoiceMessage.setEnabled(true);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The widget is detached before release so it does not keep a released player; the field is
	 * cleared so later null checks see no player.
	 */
	private void mediaPlayerDestroy() {
		if (voiceGreeting == null)
			return;

		voiceGreeting.setmCurrentMP(null);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	/**
	 * Same steps as mediaPlayerStop for the IVR player, re-enabling the greeting button if it is
	 * visible.
	 */
	private void ivrMessagePlayerStop() {
		if (ivrVoiceMessage == null)
			return;

		if (ivrMessagePlayer != null && ivrMessagePlayer.isPlaying()) {
			try {
				ivrVoiceMessage.setIState(CustomWidgetProgressBar.CWPB_COMPLETE);
				ivrMessagePlayer.pause();
				ivrMessagePlayer.seekTo(0);
				ivrVoiceMessage.resetBarPosition(0);
				
				if (voiceGreeting.getVisibility() == View.VISIBLE) {
					voiceGreeting.setEnabled(true);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Runs runnableOK only when the user's own IVR greeting is not empty. Otherwise it asks
	 * whether to record one, and Yes opens VoiceGreetingActivity in RECORD mode without running
	 * runnableOK afterwards.
	 */
	public void checkIfOKToRecord(String title, String msg,	final Runnable runnableOK, final int code) {

		final boolean hasGreeting = !Utils.isEmptyResult(AppData.getInstance().userProfile.ivrGreet());
		if (!hasGreeting) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(title)
					.setMessage(msg)
					.setCancelable(true)
					.setNegativeButton("No, Thanks",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int id) {
									dialog.cancel();
								}
							})
					.setPositiveButton("Yes, Please",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int id) {
									Intent intent = new Intent(getActivity(), VoiceGreetingActivity.class);
				    				intent.putExtra("voiceGreetingMode", VoiceGreetingActivity.VoiceGreeting.RECORD);
				    				startActivity(intent);
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			if (runnableOK != null) {
				runnableOK.run();
			}
		}
	}

	public void setupPictures() {
		// accountParcelable must be set before this is called, since the log line reads its
		// profile name.
		Log.i(TAG, "[pictures] setupPictures accountParcelable: " + accountParcelable.getProfileName());
		
		final PagerAdapter adapter = new ProfilePictureFragmentAdapter(
				getActivity(), getChildFragmentManager(), accountParcelable);
		
		picturesVerticalViewPager
				.setOffscreenPageLimit(5);
		picturesVerticalViewPager.setAdapter(adapter);
		

		final GestureDetector tapGestureDetector = new GestureDetector(getActivity(), new ProfilePictureGestureListener(this));

        // The listener passes every event to the gesture detector but returns false, so the pager
        // still gets the event and scrolls while taps go to ProfilePictureGestureListener.
        picturesVerticalViewPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				tapGestureDetector.onTouchEvent(event);
				return false;
			}
        });

		picturesVerticalViewPager.getCurrentItem();
				
		
		adapter.notifyDataSetChanged();
	}
	
	public boolean isShowingControlPanel() {
		return (profileBottomPanel.getVisibility() == View.VISIBLE 
				&& profileRightPanel.getVisibility() == View.VISIBLE);
	}

	/**
	 * While the bottom panel is open, swiping to the next profile is off; the host is told through
	 * passConfig.
	 */
	public void showBottomPanel() {
		profileBottomPanel.startAnimation(bottomToTop);
		profileBottomPanel.setVisibility(View.VISIBLE);
		swipeToNextProfile = false;
		showControlPanel = true;
		
		ProfileActivity.ProfileActivityConfig config = new ProfileActivity.ProfileActivityConfig();
		config.setShowControlPanel(true);
		passConfig(config);
	}

	/**
	 * Swiping is turned back on only when the profile was not opened with noSwipeForInboxMessages.
	 */
	public void closeBottomPanel() {
		profileBottomPanel.startAnimation(topToBottom);
		profileBottomPanel.setVisibility(View.GONE);
		
		if (noSwipeForInboxMessages) {
			swipeToNextProfile = false;
		} else {
			swipeToNextProfile = true;
		}
		
		multiPictureIndicator.setEnabled(true);
		showControlPanel = false;
		
		ProfileActivity.ProfileActivityConfig config = new ProfileActivity.ProfileActivityConfig();
		config.setShowControlPanel(false);
		passConfig(config);
	}
	
	public void showRightPanel() {
		profileRightPanel.startAnimation(rightToLeft);
		profileRightPanel.setVisibility(View.VISIBLE);
	}

	public void closeRightPanel() {
		profileRightPanel.startAnimation(leftToRight);
		profileRightPanel.setVisibility(View.GONE);
	}

	
	
	/**
	 * The badge text is set to 0 and the badge is hidden.
	 */
	public void resetNewMessages() {
		if (profileNewMessages != null) {
			profileNewMessages.setText("0");
			profileNewMessages.setVisibility(View.GONE);
		}
	}

	public boolean getThisProfileIsBlocked() {
		return thisProfileIsBlocked;
	}

	public void setThisProfileIsBlocked(boolean profileIsBlocked) {
		this.thisProfileIsBlocked = profileIsBlocked;
	}

	/**
	 * Builds the option list from the profile's private-picture flag; mediaMenuOptionPressed works
	 * out what each index means from the length of the list.
	 */
	public void openMoreOption(final AccountParcelable ap) {
		final CharSequence[] menuOptions = getMediaMenuOptions(ap.hasPrivatePicture());

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		
		alertDialogBuilder.setCancelable(true).setNegativeButton("Cancel", null);

		alertDialogBuilder.setTitle(String.format("What would you like to do with %s ?", ap.getProfileName()));
		alertDialogBuilder.setItems(menuOptions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mediaMenuOptionPressed(menuOptions, which);
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	private CharSequence[] getMediaMenuOptions(boolean hasPrivatePicture) {
		// Example: a private picture, not yet unlocked for me, with my photos locked gives Unlock
		// My Private Photos, Ask To See Private Photos and Block; in any other case the list is
		// just Block or Unblock.
		String blk = thisProfileIsBlocked ? "Unblock" : "Block";
	
		// The unlocked check reads the fragment's accountParcelable, not the ap passed to
		// openMoreOption.
		if (hasPrivatePicture && accountParcelable != null && !accountParcelable.getUnlockedMeBoolean()) {
			String myPhotos = isMyPrivatePhotosLocked ? "Unlock My Private Photos" : "Lock My Private Photos";
			return new CharSequence[] { myPhotos, "Ask To See Private Photos", blk };
		} else {
			return new CharSequence[] { blk };
		}
	}

	/**
	 * Indexes shift with the list length: block or unblock is index 2 in the three-item menu and
	 * index 0 in the one-item menu.
	 */
	private void mediaMenuOptionPressed(CharSequence[] menuOptions, int which) {
		if (menuOptions.length == 3) {

			switch (which) {
			// Both branches cast the host to ProfileActivity to ask it to reload the list at this
			// profile's index.
			case 0: {
				if (isMyPrivatePhotosLocked) {
					new MyPrivatePhotos(this, MyPrivatePhotos.ActionType.UNLOCK,accountParcelable).execute();
					((ProfileActivity) getActivity())
							.setResultToReloadList(accountParcelable
									.getCurrentListItemsIndex());
				} else {
					new MyPrivatePhotos(this, MyPrivatePhotos.ActionType.LOCK,
							accountParcelable).execute();
					((ProfileActivity) getActivity())
							.setResultToReloadList(accountParcelable
									.getCurrentListItemsIndex());
				}
				break;
			}
			case 1: {
				new MyPrivatePhotos(this, MyPrivatePhotos.ActionType.UNLOCKME,accountParcelable).execute();
				break;
			}
			case 2: {
				if (thisProfileIsBlocked) {
					new DoProfileBlock(this, accountParcelable, false).execute();
				} else {
					openBlockOption(accountParcelable);
				}
				break;
			}
			}
		} else if (menuOptions.length == 1) {
			switch (which) {
			case 0: {
				if (thisProfileIsBlocked) {
					new DoProfileBlock(this, accountParcelable, false)
							.execute();
				} else {
					openBlockOption(accountParcelable);
				}
				break;
			}
			}
		}
	}

	/**
	 * Unblocking happens immediately. Blocking first goes through the list dialog in
	 * openBlockOrReportOption.
	 */
	public void doBlock() {
		final AccountParcelable ap = accountParcelable;
		if (thisProfileIsBlocked) {
			new DoProfileBlock(this, ap, false).execute();
		} else {
			openBlockOrReportOption(ap);
		}
	}

	/**
	 * Row 0 of the block-click string array blocks, row 1 blocks and reports the greeting, and any
	 * other row only closes the dialog. The update listener hears about a block only after the
	 * task calls onFinish.
	 */
	public void openBlockOrReportOption(final AccountParcelable ap) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_with_listview);
		// The transparent background and full-window size let the dialog layout draw its own
		// frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(	android.graphics.Color.TRANSPARENT));
		dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		dialog.setCanceledOnTouchOutside(true);

		Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_media_cancel);
		ListView listView = (ListView) dialog.findViewById(R.id.dialog_media_listview);
		TextView title = (TextView) dialog.findViewById(R.id.dialog_media_title);
		String[] actionList = getResources().getStringArray(R.array.live_chat_block_click);

		ChatScreenActivity.ChatScreenExtraAdapter extraAdapter = new ChatScreenActivity.ChatScreenExtraAdapter(getActivity(), actionList);
		title.setText(getString(R.string.block_title, ap.getProfileName()));

		listView.setAdapter(extraAdapter);
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,	int position, long id) {

				if (position == 0) {
					DoProfileBlock doProfileBlock = new DoProfileBlock(ProfileViewFragment.this, ap, true);
					doProfileBlock.setOnPostExecuteListener(new DoProfileBlock.OnPostExecuteListener() {
				
						@Override
						public void onFinish() {
							if (profileViewUpdateListener != null) {
								profileViewUpdateListener.onUpdate(ap);
							}
						}
					});
					
					doProfileBlock.execute();
				} else if (position == 1) {
					DoProfileBlock doProfileBlock = new DoProfileBlock(ProfileViewFragment.this, ap, true);
					doProfileBlock.reportGreeting(true);
					doProfileBlock.setOnPostExecuteListener(new DoProfileBlock.OnPostExecuteListener() {
				
						@Override
						public void onFinish() {
							if (profileViewUpdateListener != null) {
								profileViewUpdateListener.onUpdate(ap);
							}
						}
					});
					
					doProfileBlock.execute();
				}
				dialog.dismiss();
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Offers three reasons with the first one preselected; the Block button decides what to do
	 * from thisProfileIsBlocked at the moment it is pressed.
	 */
	public void openBlockOption(final AccountParcelable ap) {

		final CharSequence[] menuOptions = { "Not interested", "Spam", "Abusive user" };
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		alertDialogBuilder.setCancelable(true);

		alertDialogBuilder.setTitle(String.format("Select A Reason To Block %s", ap.getProfileName()));

		alertDialogBuilder.setSingleChoiceItems(menuOptions, 0, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface d, int which) {

			}
		});

		alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {

				d.cancel();
			}
		});

		alertDialogBuilder.setPositiveButton("Block", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				// If the profile was blocked while the dialog was open, the Block button unblocks
				// it instead.
				if (thisProfileIsBlocked) {
					new DoProfileBlock(ProfileViewFragment.this, ap, false).execute();

				} else {
					DoProfileBlock doProfileBlock = new DoProfileBlock(ProfileViewFragment.this, ap, true);
					doProfileBlock.setOnPostExecuteListener(new DoProfileBlock.OnPostExecuteListener() {

						@Override
						public void onFinish() {
							if (profileViewUpdateListener != null) {
								profileViewUpdateListener.onUpdate(ap);
							}
						}
					});

					doProfileBlock.execute();
				}
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Sets the greeting's data source but does not prepare it. The first tap on the greeting
	 * button calls prepareAsync, and onPrepared then decides whether playback starts.
	 */
	public void loadVoiceGreeting(final AccountParcelable ap) {
		// The player is created before the URL check, so even a profile without a greeting leaves
		// a non-null greeting player.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		final String url = ap.getGreeting();
		if (url == null) return;
		
		final FileCache fileCache = new FileCache(getActivity().getApplication());
		File file = fileCache.getFile(url);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// The cached file is made readable by all users before it is handed to the player.
			file.setReadable(true, false);
		}
		
		try {
			// The cached copy is used when it exists; otherwise the player streams straight from
			// the URL.
			if (file != null && file.exists()) {
				Log.d(TAG, "[greeting] found voice greeting in local cache: " + file.getAbsolutePath());
				mediaPlayer.setDataSource(file.getAbsolutePath());
			} else {
				Log.d(TAG, "[greeting] found no voice greeting in local cache, getting from the server");
				mediaPlayer.setDataSource(url);
			}
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
		}			
		
		// The widget gets buffering and info callbacks so its progress bar follows the player.
		voiceGreeting.setmCurrentMP(mediaPlayer);
		mediaPlayer.setOnBufferingUpdateListener(voiceGreeting);
		mediaPlayer.setOnInfoListener(voiceGreeting);

		// set the listener... if prepared set to true
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				final PreferencesSettings ps = AppData.getInstance().preferencesSettings;
				if (ps != null) {
					// The auto-play preference is read at prepare time, so a change made since the
					// fragment was created still applies.
					autoPlayGreeting = ps.getBoolForKey("autoPlayGreeting");
					Log.i(TAG, "autoPlayGreeting: " + autoPlayGreeting);
				}
				
				voiceGreeting.setmCurrentMP(mp);
				voiceGreeting.setMax(mp.getDuration());
				
				ViewPager viewPager = null;
				
				FragmentActivity cAct = getActivity();
				// The host pager is looked up only on a ProfileActivity; with no pager, the
				// greeting is never started automatically.
				if (isAdded() && cAct != null	&& getActivity() instanceof ProfileActivity) {
					viewPager = ((ProfileActivity) getActivity()).profileViewPager;
				}
			
				// Auto-start needs this page to be the current pager item. Example: a profile at
				// list index 3 starts only when the pager shows item 3 and auto-play is on; with
				// the pager on item 4 the button just shows its default state.
				if (!ap.isAppGuys() && !isLaunchedFromNewMessages) {
					voiceGreeting.setEnabled(true);
					voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_PLAYING);
					
					if (viewPager != null && ap.getCurrentListItemsIndex() == viewPager.getCurrentItem()) {
						Log.i(TAG, "3. mediaPlayer.start()");
						
						if (autoPlayGreeting ) {
							mp.start();
						} else {
							voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_DEFAULT);
						}	
						
					} else {
						voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_DEFAULT);
					}
				} else if (!isLaunchedFromNewMessages) {
					voiceGreeting.setEnabled(true);
					voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_DEFAULT);
					Log.i(TAG, "2. mediaPlayer.start()");
					
				} else if (!isLaunchedFromNewMessages && ap.isAppGuys()) {
					voiceGreeting.setEnabled(true);
					voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_PLAYING);
					if (viewPager != null && ap.getCurrentListItemsIndex() == viewPager.getCurrentItem()) {
						Log.i(TAG, "1. mediaPlayer.start()");
						
						if (autoPlayGreeting ) {
							mediaPlayer.start();
						} else {
							voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_DEFAULT);
						}
					} else {
						voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_DEFAULT);
					}
				} else {
					voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_DEFAULT);
				}

				// Marked prepared last, so the next tap starts the player directly instead of
				// preparing it again.
				voiceGreeting.setPrepared(true);
			}
		});

		// Setup media player on completion listeners
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			// Besides the widget's own completion handling, the IVR button is re-enabled.
			public void onCompletion(MediaPlayer arg0) {
				voiceGreeting.onCompletion(arg0);
				ivrVoiceMessage.setEnabled(true);
			}
		});

		// Set media player on error listener
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "mediaPlayer.onErrorListener -> " + what);
				Log.e("CustomWidgetProgressBar", "mediaPlayer.onErrorListener -> " + what + ":" + extra);

				// reset sends the player back to idle, so the source must be set again before it
				// can be prepared; setPrepared(false) makes the next tap prepare it once more.
				// Returning false also runs the completion listener, which re-enables the IVR
				// button.
				mp.reset();
				// given its source again and marked unprepared, so the next tap prepares it
				voiceGreeting.setPrepared(false);
				try {
					mp.setDataSource(file != null && file.exists() ? file.getAbsolutePath() : url);
				} catch (IOException e) {
					e.printStackTrace();
				}
				voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_DEFAULT);
				return false;
			}
		});
	}
	
	/**
	 * Each call releases the current IVR player, then builds a new one and makes it the current
	 * IVR player. The button stays disabled until the player is prepared.
	 */
	public void loadVoiceMessage(final String url) {
		if (ivrMessagePlayer != null) {
			ivrMessagePlayer.release();
		}
		// This local name hides the greeting player field; from here on mediaPlayer means the new
		// IVR player.
		MediaPlayer mediaPlayer = new MediaPlayer();
		ivrMessagePlayer = mediaPlayer;
		ivrVoiceMessage.setmCurrentMP(mediaPlayer);
		ivrVoiceMessage.setEnabled(false);
		ivrVoiceMessage.setVisibility(View.VISIBLE);
		
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		final FileCache fileCache = new FileCache(getActivity().getApplication());
		File file = fileCache.getFile(url);
		
		try {
			// Same cache-first choice as the greeting: the local file if it exists, otherwise the
			// URL.
			if (file != null && file.exists()) {
				Log.d(TAG, "[voiceMessage] found voiceMessage in local cache: " + file.getAbsolutePath());
				mediaPlayer.setDataSource(file.getAbsolutePath());
			} else {
				Log.d(TAG, "[voiceMessage] found no voiceMessage in local cache, getting from the server");
				mediaPlayer.setDataSource(url);
			}			
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		ivrMessagePlayer.setOnBufferingUpdateListener(ivrVoiceMessage);
		ivrMessagePlayer.setOnInfoListener(ivrVoiceMessage);

		// On completion the greeting button is enabled again.
		ivrMessagePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer arg0) {
				ivrVoiceMessage.onCompletion(arg0);
				voiceGreeting.setEnabled(true);
			}
		});

		// Set media player on error listener
		ivrMessagePlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "mediaPlayer.onErrorListener -> " + what);
				Log.e("CustomWidgetProgressBar", "ivrMessagePlayer.onErrorListener -> " + what + ":" + extra);

				// After reset the widget goes back to its default state and the button is
				// re-enabled. Returning false also runs the completion listener.
				mp.reset();
				ivrVoiceMessage.setIState(CustomWidgetProgressBar.CWPB_DEFAULT);
				
				ivrVoiceMessage.setEnabled(true);
				Utils.errorPopup("Unable to play message, user has gone offline", getActivity());
				return false;
			}
		});
		
		ivrMessagePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(final MediaPlayer mp) {			
				ivrVoiceMessage.setMax(mp.getDuration());
				ivrVoiceMessage.resetBarPosition(0, 0);
				mp.start();
				
				handlerVoiceMessage.post(new Runnable() {
    				public void run() {
    					voiceGreeting.setEnabled(false);
    					ivrVoiceMessage.setEnabled(true);
    					ivrVoiceMessage.setPrepared(true);
    				}
    			});

				ivrVoiceMessage.setIState(CustomWidgetProgressBar.CWPB_PLAYING);
				
				FileLoader fileLoader = new FileLoader(getActivity().getApplication());
				fileLoader.put(url);
			}
		});
		
		// When the fragment was opened from new messages with swiping off, preparation is skipped
		// here and both buttons are left enabled in their default state.
		if (isLaunchedFromNewMessages && noSwipeForInboxMessages) {
			voiceGreeting.setEnabled(true);
			ivrVoiceMessage.setEnabled(true);
			ivrVoiceMessage.setIState(CustomWidgetProgressBar.CWPB_DEFAULT);
		} else {
			ivrMessagePlayer.prepareAsync();
		}

		
	}

	@Override
	public void onAttach(Context ctx) {
		super.onAttach(ctx);

		dataPasser = (OnDataPass) ctx;
		configPasser = (OnConfigPass) ctx;

		if (ctx instanceof ProfileViewUpdateListener) {
			profileViewUpdateListener = (ProfileViewUpdateListener) ctx;
		}
	}

	/**
	 * Forwards to the host's OnDataPass.
	 */
	public void passData(AccountParcelable data) {
		dataPasser.onDataPass(data);
	}
	
	/**
	 * Forwards to the host's OnConfigPass.
	 */
	public void passConfig(ProfileActivity.ProfileActivityConfig config) {
		configPasser.onConfigPass(config);
	}

	public interface OnDataPass {
		void onDataPass(AccountParcelable data);
	}
	
	public interface OnConfigPass {
		void onConfigPass(ProfileActivity.ProfileActivityConfig config);
	}
	

	// fragment implements the Updateable interface
	@Override
	public void update() {
	}

	/**
	 * Toggles the greeting. A tap while it plays stops it and rewinds it. A tap while it is idle
	 * either prepares it asynchronously, leaving the start to onPrepared, or starts it at once if
	 * it is already prepared. The IVR button is disabled for as long as the greeting may play.
	 */
	private class VoiceGreetingOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View onClickListenerView) {

			if (mediaPlayer != null) {
				Log.i("CustomWidgetProgressBar", "VoiceGreetingOnClickListener: Media Player State="	+ mediaPlayer.toString());

				if (mediaPlayer.isPlaying()) { 
					try {
						voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_COMPLETE);
						mediaPlayer.pause(); 
						mediaPlayer.seekTo(0); 
						voiceGreeting.resetBarPosition(0);
						
						if (ivrVoiceMessage.getVisibility() == View.VISIBLE) {
							ivrVoiceMessage.setEnabled(true);
						}
					} catch (Exception e) {}
				} else {
					try {
						voiceGreeting.resetBarPosition(0);
						
						if (ivrVoiceMessage.getVisibility() == View.VISIBLE) {
							ivrVoiceMessage.setEnabled(false);
						}
						
						// The button is disabled during buffering so repeated taps can't call
						// prepareAsync again while the first preparation is still running.
						if (!voiceGreeting.isPrepared()) {
							voiceGreeting.setEnabled(false);
							voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_LOADING_BUFFERING);
							mediaPlayer.prepareAsync();
						} else {
							voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_PLAYING);
							mediaPlayer.start(); 
						}
						
						if (ivrVoiceMessage.getVisibility() == View.VISIBLE) {
							ivrVoiceMessage.setEnabled(false);
						}
					} catch (Exception e) {
						Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Cannot Play Greeting at this time", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_DEFAULT);
						
						voiceGreeting.setEnabled(true);
						return;
					} 
				}
			} else {
				Log.e("ProfileViewFragment", "VoiceGreetingOnClickListener: MediaPlayer is Null");
			}
		}
	}
	
	/**
	 * Bound to the looper of the thread that builds the fragment; loadVoiceMessage posts its
	 * button changes through it.
	 */
	private Handler handlerVoiceMessage = new Handler();
	
	private class IvrMessageOnClickListener implements View.OnClickListener {

		/**
		 * Hides the outer TAG, so log lines from this listener carry its own tag.
		 */
		private static final String TAG = "IvrMessageOnClickListener";

		@Override
		public void onClick(View onClickListenerView) {
			// Works only after loadVoiceMessage has created a player at least once.
			if (ivrMessagePlayer != null) {
				if (ivrMessagePlayer.isPlaying()) { 
					ivrVoiceMessage.setIState(CustomWidgetProgressBar.CWPB_COMPLETE); 
					ivrMessagePlayer.pause(); 
					ivrMessagePlayer.seekTo(0); 
					ivrVoiceMessage.resetBarPosition(0);
					voiceGreeting.setEnabled(true);
				} else {
					ivrVoiceMessage.resetBarPosition(0);
					try {
						// An unprepared message is reloaded through loadVoiceMessage, which
						// replaces the player and prepares it. The greeting button is enabled
						// right after, and then turned off again by the post in onPrepared.
						if (!ivrVoiceMessage.isPrepared()) {
							Log.d(TAG, "! ivrVoiceMessage.isPrepared()");
							ivrVoiceMessage.setEnabled(false);
							ivrVoiceMessage.setIState(CustomWidgetProgressBar.CWPB_LOADING_BUFFERING);
							loadVoiceMessage(accountParcelable.getMessage());
						} else {
							Log.d(TAG, "ivrVoiceMessage.isPrepared()");
							ivrVoiceMessage.setIState(CustomWidgetProgressBar.CWPB_PLAYING);
							ivrMessagePlayer.start(); 
						}
						
						voiceGreeting.setEnabled(true);
					} catch (Exception e) {}
				}
			} else {
				Log.e(TAG, "ivrVoiceMessageOnClickListener: MediaPlayer is Null");
			} 
		}
	}
}
