/*
 * Shows a swipeable pager of profile pages, each a ProfileViewFragment, with an inbox in a
 * right-hand sliding menu and a new-message badge. onCreate chooses the list behind the pager from
 * the launch extras, selects the first page and swaps in a fixed-duration scroller. onResume wires
 * the inbox list and registers a broadcast receiver, which onPause unregisters. Nested listeners
 * and AsyncTasks reach the fragment or activity through WeakReference and send hotlist,
 * viewed-profile and inbox requests through the shared NetConnection. The static newMessageCount
 * and MyApplication.appMsgsInt carry the unread count from the receiver to later resumes.
 */
package com.MIVEVEX.chatapp.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.profileActivity.ProfileViewAdapter;
import com.MIVEVEX.chatapp.activities.profileActivity.ProfileViewFragment;
import com.MIVEVEX.chatapp.helpers.CustomWidgetProgressBar;
import com.MIVEVEX.chatapp.helpers.DatePreference;
import com.MIVEVEX.chatapp.helpers.HomeScreenListItem;
import com.MIVEVEX.chatapp.lists.InboxArrayAdapter;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.netResponse.Info;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.serverUtilities.GetNewMessagesTask;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.MIVEVEX.chatapp.services.NetURL;
import com.MIVEVEX.chatapp.utils.AutoResizeTextView;
import com.MIVEVEX.chatapp.utils.Utils;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class ProfileActivity extends FragmentActivity implements View.OnClickListener, ProfileViewFragment.OnDataPass,
    ProfileViewFragment.OnConfigPass, ProfileViewFragment.ProfileViewUpdateListener {

  /**
   * Holds one flag that a fragment hands to onConfigPass, which copies it into the activity's
   * showControlPanel; onPageSelected then reads that field to open or close the panels of the
   * selected page.
   */
  public static class ProfileActivityConfig {
    private boolean showControlPanel;

    public boolean showControlPanel() {
      return showControlPanel;
    }

    public void setShowControlPanel(boolean showControlPanel) {
      this.showControlPanel = showControlPanel;
    }
  }

  /**
   * Click handler for a profile's voice-message button. It asks the fragment, through
   * checkIfOKToRecord, to confirm that the user has a greeting, and passes along a ProfileRunnable
   * that starts VoiceMessageActivity with this account. RECORDER_RESULT_CODE_MESSAGE (50) travels
   * with that call and matches the first branch of onActivityResult.
   */
  public static class AudioOnClickListener implements View.OnClickListener {
    private final WeakReference<ProfileViewFragment> weakFragment;
    private AccountParcelable accountParcelable;

    public AudioOnClickListener(ProfileViewFragment fragment, AccountParcelable accountParcelable) {
      this.weakFragment = new WeakReference<>(fragment);
      this.accountParcelable = accountParcelable;
    }

    @Override
    public void onClick(View v) {
      // The fragment is read from the weak reference at click time, not at construction, so this
      // listener does not keep the fragment alive.
      final ProfileViewFragment fragment = weakFragment.get();
      fragment.checkIfOKToRecord("Sending a Voice Message",
          "You need to have a voice greeting before sending a voice message. Would you like to record one now?",
          new ProfileRunnable(accountParcelable.getId(), "1") {
            @Override
            public void run() {

              Intent audioIntent = new Intent(fragment.getActivity(),
                  VoiceMessageActivity.class);
              audioIntent.putExtra("accountParcelable", accountParcelable);
              fragment.getActivity().startActivity(audioIntent);
            }
          }, RECORDER_RESULT_CODE_MESSAGE);
    }
  }

  /**
   * Background task that reports one profile view to the server. It posts the user's acct and
   * md5Pass, the viewed account id and format=json to NetURL.buddy. The response is only logged,
   * and the task returns null with no onPostExecute, so nothing on screen changes.
   */
  public static class IViewed extends AsyncTask<Void, Void, Void> {
    AccountParcelable accountParcelable;

    public IViewed(AccountParcelable accountParcelable) {
      this.accountParcelable = accountParcelable;
    }

    @Override
    protected Void doInBackground(Void... params) {
      UserProfile userProfile = AppData.getInstance().userProfile;
      String md5Pass = userProfile.password();
      String acct = userProfile.accountID();
      String url = NetURL.buddy(md5Pass);
      MultipartEntity multipartEntity = new MultipartEntity();

      StringBody acctStringBody = null, md5PassStringBody = null, viewedStringBody = null, format = null;
      // All four parts are added inside one try, so if one StringBody throws, the parts after it
      // are skipped and the entity is still posted with what was added.
      try {
        acctStringBody = new StringBody(acct);
        multipartEntity.addPart("acct", acctStringBody);
        md5PassStringBody = new StringBody(md5Pass);
        multipartEntity.addPart("md5Pass", md5PassStringBody);
        viewedStringBody = new StringBody(accountParcelable.getAccountID());
        multipartEntity.addPart("viewedAcct", viewedStringBody);
        format = new StringBody("json");
        multipartEntity.addPart("format", format);
      } catch (UnsupportedEncodingException e) {
        if (DEBUG)
          e.printStackTrace();
      }
      String jsonResultString = null;
      try {
        if (DEBUG)
          Log.i(TAG, "[chat] IViewed viewedAcct: " + accountParcelable.getAccountID());
        // Only SocketException and UnknownHostException are caught here; in either case
        // jsonResultString stays null, and that only matters for the debug log.
        jsonResultString = netConnection.post(url, multipartEntity, "http://api2.messaging.example");
        if (DEBUG)
          Log.i(TAG, "[chat] IViewed jsonResultString:" + jsonResultString);
      } catch (SocketException e) {
        if (DEBUG)
          e.printStackTrace();
      } catch (UnknownHostException e) {
        if (DEBUG)
          e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Adds the shown account to the user's hot list or removes it, depending on action. The request
   * runs in the background, and onPostExecute, on the UI thread, flips the fragment's hotlist
   * state and icon when the server answers 200.
   */
  public static class MiscTask extends AsyncTask<Void, Void, String> {

    private final WeakReference<ProfileViewFragment> weakFragment;
    private final AccountParcelable accountParcelable;
    private final MiscTaskType action;
    private static final boolean DEBUG = false;

    public MiscTask(ProfileViewFragment fragment, AccountParcelable accountParcelable, MiscTaskType action) {
      weakFragment = new WeakReference<>(fragment);
      this.accountParcelable = accountParcelable;
      this.action = action;
    }

    @Override
    protected String doInBackground(Void... params) {
      String jsonResultString = null;
      UserProfile userProfile = AppData.getInstance().userProfile;
      String md5Pass = userProfile.password();
      String acct = userProfile.accountID();
      // Without stored credentials no request is made; the null result then reaches onPostExecute,
      // which shows the failure toast.
      if (acct == null || md5Pass == null)
        return null;

      String url = NetURL.misc(userProfile.accountID(), userProfile.password());
      MultipartEntity mpe = null;
      mpe = new MultipartEntity();
      try {
        // The action part is the enum's string, "HOT" or "UNHOT", and profile_name is the current
        // user's own name, not the viewed one.
        mpe.addPart("action", new StringBody(action.getValue()));
        mpe.addPart("account_id", new StringBody(accountParcelable.getAccountID()));
        mpe.addPart("profile_name", new StringBody(userProfile.profileName()));
      } catch (UnsupportedEncodingException e1) {
        e1.printStackTrace();
      }
      try {
        jsonResultString = netConnection.post(url, mpe, "http://api2.messaging.example");
      } catch (SocketException e) {
        e.printStackTrace();
      } catch (UnknownHostException e) {
        e.printStackTrace();
      }
      return jsonResultString;
    }

    @Override
    protected void onPostExecute(String jsonResultString) {
      final ProfileViewFragment fragment = weakFragment.get();

      // Stops if the fragment has been collected or is no longer attached, because its views and
      // getActivity are used below.
      if (fragment == null || !fragment.isAdded()) return;

      // Every result past the attachment check re-enables the hotlist button, failures included.
      fragment.profileHotlist.setEnabled(true);

      // A null result shows the toast; Gson's fromJson returns null for null input, so the
      // netResponse check below then returns early.
      if (jsonResultString == null && fragment != null) {
        Utils.toast("Unable to perform this action please try again later", fragment.getActivity());
      }

      Gson gson = new Gson();
      NetResponse netResponse = gson.fromJson(jsonResultString, NetResponse.class);
      if (netResponse == null) return;

      // The flag is flipped whatever the action, while the icon follows the action: HOT sets
      // icon_favorite, UNHOT sets icon_favorite_remove. Both branches set result 5 on the hosting
      // activity.
      if (netResponse.getResponseCode() == 200) {
        if (fragment.thisProfileIsHotlisted) {
          fragment.thisProfileIsHotlisted = false;
        } else {
          fragment.thisProfileIsHotlisted = true;
        }

        String message;
        if (action == MiscTaskType.HOT) {
          fragment.profileHotlist.setImageResource(R.drawable.icon_favorite);
          fragment.getActivity().setResult(5);
          message = "Profile added to Hot List";
        } else {
          fragment.profileHotlist.setImageResource(R.drawable.icon_favorite_remove);
          fragment.getActivity().setResult(5);
          message = "Profile removed from Hot List";
        }
        Utils.toast(message, fragment.getActivity());
      } else {
        Utils.toast("Unable to perform this action please try again later", fragment.getActivity());
      }
    }

  }

  /**
   * The two hotlist requests MiscTask can send; value is the exact text posted as the action part.
   */
  public enum MiscTaskType {
    HOT("HOT"),
    UNHOT("UNHOT");

    private final String value;

    MiscTaskType(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  /**
   * Base Runnable that carries an id and tStamp to anonymous subclasses. Its own run is empty, so
   * callers such as AudioOnClickListener override run with the real work.
   */
  public static class ProfileRunnable implements Runnable {

    protected String id;
    protected String tStamp;

    public ProfileRunnable(String id, String tStamp) {
      this.id = id;
      this.tStamp = tStamp;
    }

    @Override
    public void run() {
    }
  }

  /**
   * Tapping the profile picture toggles the bottom and right panels, each decided by its own
   * visibility. Tapping does nothing when there is no account or when isAppGuys is false for it.
   */
  public static class ProfilePictureOnClickListener implements View.OnClickListener {

    private final WeakReference<ProfileViewFragment> weakFragment;
    private AccountParcelable accountParcelable;

    public ProfilePictureOnClickListener(ProfileViewFragment fragment, AccountParcelable accountParcelable) {
      weakFragment = new WeakReference<>(fragment);
      this.accountParcelable = accountParcelable;
    }

    @Override
    public void onClick(View v) {
      ProfileViewFragment fragment = weakFragment.get();
      if (accountParcelable == null)
        return;
      else if (!accountParcelable.isAppGuys())
        return;
      // Each panel is checked separately, so if one is GONE and the other visible, a tap swaps
      // which one shows rather than syncing them.
      if (fragment.profileBottomPanel.getVisibility() == View.GONE) {
        fragment.showBottomPanel();
      }
      else {
        fragment.closeBottomPanel();
      }
      if (fragment.profileRightPanel.getVisibility() == View.GONE) {
        fragment.showRightPanel();
      }
      else {
        fragment.closeRightPanel();
      }

    }
  }

  /**
   * Lets the user drag the fragment's bottom panel up and down and snaps it to a fixed position
   * when the finger lifts. Drag state, start and end points live on the fragment and are shared
   * across the DOWN, MOVE and UP events of one gesture.
   */
  public static class ProfileBottomPanelOnTouchListener implements View.OnTouchListener {

    /**
     * Gap in dp kept below the closed panel on swipe-down; it becomes pixels by multiplying by
     * density, e.g. 76 at density 3 gives 228.
     */
    private int closedPanelOffsetDp = 76;
    private WeakReference<ProfileViewFragment> weakFragment;
    private AccountParcelable accountParcelable;
    private float density;
    private static final boolean DEBUG = false;

    public ProfileBottomPanelOnTouchListener(ProfileViewFragment fragment, AccountParcelable accountParcelable) {
      weakFragment = new WeakReference<>(fragment);
      this.accountParcelable = accountParcelable;
      Resources resources = fragment.getResources();
      DisplayMetrics metrics = resources.getDisplayMetrics();
      density = metrics.density;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      ProfileViewFragment fragment = weakFragment.get();
      int action = event.getAction();
      switch (action) {
        case MotionEvent.ACTION_DOWN: {
          // DOWN records the raw screen start (x1, y1) for direction and the view-relative point
          // p1 for tap detection, and sets START_DRAGGING so MOVE events are followed.
          fragment.status = ProfileActivity.START_DRAGGING;
          fragment.x1 = event.getRawX();
          fragment.y1 = event.getRawY();
          fragment.p1 = new Point((int) event.getX(), (int) event.getY());
          break;
        }
        case MotionEvent.ACTION_MOVE: {
          // Moves that arrive without a recorded DOWN are consumed but ignored.
          if (fragment.status != ProfileActivity.START_DRAGGING) return true;

          final float yPosition = event.getRawY();
          float density = fragment.getResources().getDisplayMetrics().density;
          RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
              RelativeLayout.LayoutParams.MATCH_PARENT);
          int margin = (int) (10 * density);
          // The panel's top is set to the finger's raw Y minus 100dp, so it follows the finger.
          // For example, at density 2 and rawY 900 the top margin is 700px, with 20px side
          // margins.
          lp.setMargins(margin, (int) yPosition - (int) (100 * density), margin, 0);
          v.setLayoutParams(lp);
          break;
        }
        case MotionEvent.ACTION_UP: {
          // UP marks the drag finished and takes the screen-space delta from the DOWN point, which
          // picks the snap direction below.
          fragment.status = ProfileActivity.STOP_DRAGGING;
          fragment.x2 = event.getRawX();
          fragment.y2 = event.getRawY();
          fragment.dx = fragment.x2 - fragment.x1;
          fragment.dy = fragment.y2 - fragment.y1;

          int yPosition = 0;
          Animation animation = null;
          Animation fader = null;
          int fadeVisibility = View.GONE;
          // The gesture counts as horizontal when |dx| > |dy|. For example, dx=-120 and dy=40 is a
          // left swipe. Left and right both snap to height80 and fade the picture mask out.
          if (Math.abs(fragment.dx) > Math.abs(fragment.dy)) {
            // Right or left
            if (fragment.dx > 0) { // Swipe to the right
              yPosition = (int) fragment.height80;
              fader = fragment.fadeOut;
            }
            else {// Swipe to the Left
              yPosition = (int) fragment.height80;
              fader = fragment.fadeOut;
            }
          }
          else {
            // Up or down
            int slideInOffsetWithInfo = (int) (200 * density);
            int slideInOffsetWithoutInfo = (int) (400 * density);
            // Swipe down closes the panel. Inside LiveConnectionActivity the top comes from the
            // container-height dimension minus the panel's minimum height. Otherwise it is the
            // display height minus that minimum minus the 76dp gap, e.g. 1920 - 300 - 228 = 1392.
            if (fragment.dy > 0) {// Swipe down
              int closedPanelOffset = (int) (closedPanelOffsetDp * density);
              if (fragment.getActivity() instanceof LiveConnectionActivity)
                yPosition = fragment.getActivity().getResources().getDimensionPixelOffset(R.dimen.live_connection_recipient_container_height) - fragment.profileBottomPanelMinHeight;
              else {
                yPosition = fragment.display.getHeight() - fragment.profileBottomPanelMinHeight
                    - closedPanelOffset;
              }
              fader = fragment.fadeOut;
              fadeVisibility = View.GONE;
            }
            else {// Swipe up
              // Swipe up opens the panel and animates it in from a Y delta of y2 minus 200dp when
              // the account has extra info, or minus 400dp when it does not. For example, y2=1500
              // at density 2 gives 1100 or 700. The top lands at height10 or height70, and the
              // mask fades in.
              if (accountParcelable.hasExtraInfo()) {
                animation = new TranslateAnimation(0f, 0f, fragment.y2 - slideInOffsetWithInfo, 0f);
                yPosition = (int) fragment.height10;
              } else {
                animation = new TranslateAnimation(0f, 0f, fragment.y2 - slideInOffsetWithoutInfo, 0f);
              yPosition = (int) fragment.height70;
              }
              animation.setDuration(400);

              fader = fragment.fadeIn;
              fadeVisibility = View.VISIBLE;
            }
          }

          fragment.p2 = new Point((int) event.getX(), (int) event.getY());
          // Distance between the DOWN and UP points in view coordinates; a gesture with zero delta
          // also falls into the swipe-up branch above, and this check is what keeps a plain tap
          // from moving the panel.
          double distance = Math.sqrt(Math.pow(fragment.p1.x - fragment.p2.x, 2) + Math.pow(fragment.p1.y - fragment.p2.y, 2));
          // 1 (one) point of margin of error
          if (distance > 1) {

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
            int margin = (int) (10 * fragment.getResources().getDisplayMetrics().density);
            lp.setMargins(margin, yPosition, margin, 0);
            fragment.profileBottomPanel.setLayoutParams(lp);

            if (animation != null) {
              fragment.profileBottomPanel.startAnimation(animation);
            }

            if (fader != null) {
              fragment.profilePictureMask.startAnimation(fader);
              // Visibility is set right after the fade starts, so the mask ends GONE after a
              // fade-out and VISIBLE after a fade-in.
              fragment.profilePictureMask.setVisibility(fadeVisibility);
            }

          }
          break;
        }
      }
      // Every event is consumed so the panel receives the whole DOWN, MOVE and UP sequence of a
      // gesture.
      return true;
    }
  }

  /**
   * Opens ChatScreenActivity for one account. It can be built from a fragment, in which case
   * position stays 0, or from an activity together with a list position; exactly one of the two
   * weak references is set.
   */
  public static class ProfileChatOnClickListener implements View.OnClickListener {

    private boolean isLaunchedFromInbox;
    private final WeakReference<ProfileViewFragment> weakFragment;
    private final WeakReference<Activity> weakActivity;
    private AccountParcelable ap;
    private boolean insertIntoPreviousChat;
    private int position;

    public void setIsLaunchedFromInbox(boolean isLaunchedFromInbox) {
      this.isLaunchedFromInbox = isLaunchedFromInbox;
    }

    public ProfileChatOnClickListener(ProfileViewFragment fragment, AccountParcelable ap, boolean insertIntoPreviousChat) {
      isLaunchedFromInbox = false;
      weakFragment = new WeakReference<>(fragment);
      weakActivity = null;
      this.ap = ap;
      this.insertIntoPreviousChat = insertIntoPreviousChat;
    }

    public ProfileChatOnClickListener(Activity activity, AccountParcelable ap,
        boolean insertIntoPreviousChat, int position) {
      isLaunchedFromInbox = false;
      weakFragment = null;
      weakActivity = new WeakReference<>(activity);
      this.ap = ap;
      this.insertIntoPreviousChat = insertIntoPreviousChat;
      this.position = position;
    }

    @Override
    public void onClick(View v) {
      Activity a;
      if (weakFragment != null) {
        a = weakFragment.get().getActivity();
      } else if (weakActivity != null) {
        a = weakActivity.get();
      } else {
        a = null;
      }
      // Stops when the activity has been collected, so no intent is built for a dead screen.
      if (a == null) return;
      Intent chatIntent = new Intent(a, ChatScreenActivity.class);
      HomeScreenListItem data = new HomeScreenListItem();
      data.acct = ap.getAccountID();
      data.profileName = ap.getProfileName();
      data.type = ap.getType();
      // The thumb of picture 1 is sent only when that picture exists; otherwise data.profilePic
      // keeps its default.
      NetResponse.Account.Profile_pic profilePic = ap.getProfilePicture(1);
      if (profilePic != null) {
        data.profilePic = profilePic.getThumb();
      }

      chatIntent.putExtra("data", data);

      if (insertIntoPreviousChat) {
        chatIntent.putExtra("insertIntoPreviousChat", true);
      }

      if (isLaunchedFromInbox) {
        chatIntent.putExtra("launchedFromInbox", true);
      }

      chatIntent.putExtra("accountParcelable", ap);
      chatIntent.putExtra("POSITION", position);

      // Request code 4 is handled by onActivityResult, which marks the return from chat and may
      // remove the inbox badge or finish this screen.
      a.startActivityForResult(chatIntent, 4);
      a.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
  }

  /**
   * Before an inbox fetch, starts the pull-to-refresh spinner on the activity's inbox list.
   */
  public static class PreNewMessagesListener implements GetNewMessagesTask.OnPreExecuteListener {
    private WeakReference<ProfileActivity> weakActivity;

    public PreNewMessagesListener(ProfileActivity activity) {
      weakActivity = new WeakReference<>(activity);
    }

    @Override
    public void onFinish() {
      weakActivity.get().inboxListView.setRefreshing();
    }
  }

  /**
   * Receives the result of GetNewMessagesTask and rebuilds the application-wide inbox list that
   * the inbox adapter shows.
   */
  public static class NewMessagesListener implements GetNewMessagesTask.OnPostExecuteListener {
    private WeakReference<ProfileActivity> weakActivity;

    public NewMessagesListener(ProfileActivity activity) {
      weakActivity = new WeakReference<>(activity);
    }

    @Override
    public void onFinish(final SparseArray<List<NetResponse.Account>> list) {
      final ProfileActivity activity = weakActivity.get();
      if (activity == null) return;
      // Clearing the field lets onLastItemVisible start another fetch.
      activity.getNewMessagesTask = null;
      final LinkedList<NetResponse.Account> inboxItems = ((MyApplication) activity
          .getApplication()).getInboxItems();
      // A null result leaves the inbox and its refresh spinner unchanged.
      if (list != null) {
        activity.runOnUiThread(new Runnable() {
          public void run() {
            // The shared list is replaced, not appended to: cleared, then filled with the new
            // items at key 0, followed by the older items at key 1. The change is posted to the UI
            // thread because the adapter reads this same list.
            inboxItems.clear();
            if (DEBUG) Log.i(TAG, "[inbox] NewMessagesListener inboxItems.clear() -> inboxItems.size(): "
                + inboxItems.size());
            List<NetResponse.Account> newItems = list.get(0);
            if (newItems != null) {
              inboxItems.addAll(newItems);
            }
            if (DEBUG) Log.i(TAG, "[inbox] NewMessagesListener inboxItems.addAll(list) -> inboxItems.size(): "
                + inboxItems.size());
            List<NetResponse.Account> oldItems = list.get(1);
            if (oldItems != null) {
              inboxItems.addAll(oldItems);
            }
            // The adapter and list view are null while paused (see onPause), so in that case only
            // the data is updated.
            if (activity.inboxArrayAdapter != null) {
              if (DEBUG) Log.i(TAG, "[inbox] NewMessagesListener notifyDataSetChanged");
              activity.inboxArrayAdapter.notifyDataSetChanged();
            }
          }
        });

        if (activity.inboxListView != null) {
          if (DEBUG) Log.i(TAG, "[inbox] NewMessagesListener onRefreshComplete");
          activity.inboxListView.onRefreshComplete();
        }
      }
    }
  }

  /**
   * Scroller that ignores any requested duration and always scrolls for mDuration (500 ms).
   * onCreate places it inside the ViewPager so page changes take that fixed time.
   */
  public class FixedSpeedScroller extends Scroller {

    private int mDuration = 500;

    public FixedSpeedScroller(Context context) {
      super(context);
    }

    public FixedSpeedScroller(Context context, Interpolator interpolator) {
      super(context, interpolator);
    }

    public FixedSpeedScroller(Context context, Interpolator interpolator,
        boolean flywheel) {
      super(context, interpolator, flywheel);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
      // Ignore received duration, use fixed one instead
      super.startScroll(startX, startY, dx, dy, mDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
      // Ignore received duration, use fixed one instead
      super.startScroll(startX, startY, dx, dy, mDuration);
    }

  }

  /**
   * Handles ANNOUNCEMENT_PROCESSED broadcasts while the activity is resumed. It reads the Info
   * parcelable, refreshes the inbox when the unread count changes, and updates the badge.
   */
  public class InfoReceiverInProfile extends BroadcastReceiver {

    private static final String TAG = "InfoReceiverInProfile";

    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d(TAG, "onReceive: " + intent);
      Info info = intent.getParcelableExtra("responseParcelable");
      int badgeAmountProfile = info.getHotlistedMe() + info.getViewedMe() + info.getUnlockedMe()
          + info.getUnlockRequests();

      int newMsgCount = info.getNewMsgCount();
      Log.d("Receiver", "working");
      if (DEBUG) Log.d(TAG, "onReceive info: " + info);
      // Counts below zero are ignored, so badge and inbox stay as they are.
      if (newMsgCount > -1) {

        try {
          // The inbox is reloaded from offset 0 only when the count differs from the last one
          // seen. For example, stored 2 and received 3 starts a fetch and shows "3"; a received 0
          // hides the badge.
          if (newMsgCount != newMessageCount){
            if (DEBUG) Log.d(TAG, "Reload Inbox items..");
            getNewMessagesTask = new GetNewMessagesTask(ProfileActivity.this);
            getNewMessagesTask.setOnPostExecuteListener(new NewMessagesListener(ProfileActivity.this));
            getNewMessagesTask.execute(0);
          }
          newMessageCount = newMsgCount;
          if (newMessageCount > 0) {
            newMessagesBadge.setVisibility(View.VISIBLE);
            newMessagesBadge.setText(Integer.toString(newMessageCount));
          } else {
            newMessagesBadge.setVisibility(View.GONE);
            newMessagesBadge.setText("0");
          }
          // Mirrored into MyApplication.appMsgsInt, which onResume reads to restore the badge.
          MyApplication.appMsgsInt = newMessageCount;
        } catch (NullPointerException e) {
          e.printStackTrace();
        }
      }
    }
  }

  public static final String TAG = "ProfileActivity";
  private static final boolean DEBUG = true;
  /**
   * Drag states stored in the fragment's status field by ProfileBottomPanelOnTouchListener; MOVE
   * only acts while it holds START_DRAGGING.
   */
  private static final int START_DRAGGING = 0;
  private static final int STOP_DRAGGING = 1;
  /**
   * Static, so it holds the last unread count across instances; the receiver compares each
   * broadcast against it.
   */
  public static volatile int newMessageCount = 0;
  public static final int IMAGE_LOADER_REQUIRED_SIZE = 240;
  /**
   * One shared connection used by the static tasks above, which hold no activity reference of
   * their own.
   */
  public static NetConnection netConnection = NetConnection.getInstance();
  public TextView profileName;
  public ViewPager profileViewPager;
  public ProfileViewAdapter profileViewAdapter;
  private SlidingMenu menu;
  public ImageView profilePicture;
  /**
   * Whether the selected page shows its panels; it starts true, then onConfigPass and each
   * onResume (from the showControlPanel extra) overwrite it.
   */
  public boolean showControlPanel = true;
  private boolean doBlockAction = false;
  private ImageButton profileBack;
  public boolean isLaunchedFromInbox;
  public boolean isLaunchedFromNewMessages;
  public boolean isLaunchedFromBlockedUsers;
  public boolean isMyProfile;
  private boolean thisProfileIsBlocked;
  private boolean thisProfileIsHotlisted;
  private int status;
  float dx, dy, x1, x2, y1, y2;
  private AccountParcelable accountParcelable;
  private Point p1, p2;
  Display display;
  private TextView newMessagesBadge;
  protected GetNewMessagesTask getNewMessagesTask;
  private ViewPager.OnPageChangeListener pageChangeListener;
  public ImageLoader imageLoader;
  public LinkedList<NetResponse.Account> listItems;
  private LinkedList<NetResponse.Account> inboxItems;
  private IntentFilter filter;
  double height70, height80, height10;

  /**
   * Extras from onNewIntent when present; otherwise onResume falls back to the launch intent's
   * extras.
   */
  private Bundle data;
  private boolean swipeToNextProfile = false;

  private boolean noSwipeForInboxMessages = false;
  private boolean insertIntoPreviousChat;
  private MediaPlayer ivrMessagePlayer;
  private PullToRefreshListView inboxListView;
  private InboxArrayAdapter inboxArrayAdapter;
  private String noInternet;
  private int position;
  private volatile boolean isBackFromChatScreen = false;
  /**
   * Set after a successful return from chat; on the next onResume, together with returnedAccount,
   * it clears that account's inbox badge.
   */
  private boolean removeBadge;
  /**
   * Cancelled in onDestroy when set.
   */
  private AsyncTask<String, Void, List<NetResponse.Account>> getProfileTask;

  private ImageButton profileIVRLiveConnect;
  private int xheight;

  private AccountParcelable returnedAccount;

  /**
   * Request codes for the recorders, matched in onActivityResult.
   */
  private static final int RECORDER_RESULT_CODE_GREETING = 51;
  private static final int RECORDER_RESULT_CODE_MESSAGE = 50;
  private CustomWidgetProgressBar voiceGreeting;
  private CustomWidgetProgressBar ivrVoiceMessage;

  private boolean isLaunchedFromUnlockRequests;
  private int profileBottomPanelMinHeight;
  private MediaPlayer mediaPlayer;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Extras are read before super.onCreate, and the code below reads flags from them directly.
    Bundle extras = getIntent().getExtras();
    super.onCreate(savedInstanceState);
    // Drops the window background so nothing is drawn under the activity's own layout.
    getWindow().setBackgroundDrawable(null);

    setContentView(R.layout.profile_activity);

    // Single line with end ellipsis, so long names are cut with an ellipsis rather than wrapping.
    profileName = (AutoResizeTextView) findViewById(R.id.profile_name);
    profileName.setMaxLines(1);
    profileName.setEllipsize(TextUtils.TruncateAt.END);

    profileBack = (ImageButton) findViewById(R.id.profile_back);
    profileBack.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
      }
    });

    // Filter for InfoReceiverInProfile; the receiver is registered in onResume and unregistered in
    // onPause, so it only hears broadcasts while this screen is resumed.
    filter = new IntentFilter("com.MIVEVEX.QuestChatApp.intent.action.ANNOUNCEMENT_PROCESSED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    receiver = new InfoReceiverInProfile();

    newMessagesBadge = (TextView) findViewById(R.id.all_new_messages_badge);
    final ImageButton chat = (ImageButton) findViewById(R.id.nav_bar_chat_button);
    chat.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // A greeting that is still playing is handled through the greeting control's own click
        // handler before the screen changes.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) voiceGreeting.performClick();

        // When opened from the inbox, the chat button goes back to it; otherwise it toggles the
        // sliding inbox and refetches messages from offset 0.
        if (isLaunchedFromInbox) {
          onBackPressed();
          overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
        else {
          menu.toggle();
          getNewMessagesTask = new GetNewMessagesTask(ProfileActivity.this);
          getNewMessagesTask.setOnPostExecuteListener(new NewMessagesListener(ProfileActivity.this));
          getNewMessagesTask.execute(0);
        }
      }
    });

    final MyApplication myApplication = (MyApplication) getApplication();
    // Right-side sliding menu that cannot be opened by touch (TOUCHMODE_NONE), only by the chat
    // button. Its activity_inbox layout supplies the inbox_list that onResume looks up.
    menu = new SlidingMenu(this);
    menu.setMode(SlidingMenu.RIGHT);
    menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
    menu.setShadowWidthRes(R.dimen.shadow_width);
    menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
    menu.setFadeDegree(0.35f);
    menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
    menu.setMenu(R.layout.activity_inbox);
    accountParcelable = extras.getParcelable("accountParcelable");

    final boolean useSearchResults = extras.getBoolean("useSearchResults", false);
    isLaunchedFromInbox = extras.getBoolean("launchedFromInbox", false);
    isLaunchedFromNewMessages = extras.getBoolean("launchedFromNewMessages", false);
    isLaunchedFromBlockedUsers = extras.getBoolean("launchedFromBlockedUsers", false);

    isMyProfile = extras.getBoolean("isMyProfile", false);
    // The pager's list is chosen in order: search results when an account was given; else the
    // blocked-users list; else a single fake account for search without an account, no account,
    // inbox or own profile; else the app-wide list. The useSearchResults test in the third branch
    // is reached only when accountParcelable is null.
    if (useSearchResults && accountParcelable != null) {
      listItems = myApplication.searchResults;
    }
    else if (isLaunchedFromBlockedUsers) {
      listItems = BlockedUsersActivity.listItems;
    }
    else if (useSearchResults || accountParcelable == null || isLaunchedFromInbox ||
        isMyProfile) {
      listItems = new LinkedList<>();
      listItems.add(Utils.createFakeAccount());
    }
    else {
      listItems = myApplication.listItems;
    }
    profileViewPager = (ViewPager) findViewById(R.id.profile_view_pager);
    Log.e("Debugging","Is this where its updating???");
    profileViewAdapter = new ProfileViewAdapter(this, getSupportFragmentManager(), listItems);
    profileViewAdapter.setUseSearchResults(useSearchResults);
    profileViewPager.setAdapter(profileViewAdapter);
    // ViewPager raises limits below 1 to 1, so neighbouring pages are still kept.
    profileViewPager.setOffscreenPageLimit(0);

    pageChangeListener = new ViewPager.OnPageChangeListener() {

      // Stays -1 until the first onPageSelected; onCreate calls that method directly, so it is set
      // before any drag.
      int currentPagePosition = -1;

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPx) {
        return;
      }

      @Override
      public void onPageSelected(int position) {
        currentPagePosition = position;
        NetResponse.Account account;
        try {
          // A bad index or a null list leaves account null, so the title is simply not updated.
          account = listItems.get(position);
        } catch (IndexOutOfBoundsException | NullPointerException e) {
          e.printStackTrace();
          account = null;
        }
        if (account != null) {
          AccountParcelable apt = Utils.createAccountParcelable(account, position);
          profileName.setText(apt.getProfileName());
          // Accounts for which isAppGuys is false always get their panels shown; otherwise the
          // current showControlPanel value decides.
          if (!apt.isAppGuys()) {
            showControlPanel = true;
          }
        }

        // The adapter's instantiateItem is used to get the fragment for this position.
        ProfileViewFragment profileViewFragment = (ProfileViewFragment) profileViewAdapter
            .instantiateItem(profileViewPager, position);
        if (profileViewFragment != null) {
          if (profileViewFragment.profilePicture != null) {
            // Panels are opened only when the page is not already showing them, and closed
            // unconditionally when the flag is off. All of this waits until the fragment's views
            // exist (profilePicture not null).
            if (showControlPanel) {
              if (!profileViewFragment.isShowingControlPanel()) {
                profileViewFragment.showBottomPanel();
                profileViewFragment.showRightPanel();
              }
            }
            else {
              profileViewFragment.closeBottomPanel();
              profileViewFragment.closeRightPanel();
            }
          }

          // A prepared greeting that is not playing enables the control and marks it playing. It
          // then starts only if autoPlayGreeting is set; otherwise the control returns to its
          // default state.
          if ((profileViewFragment.mediaPlayer != null) && !profileViewFragment.mediaPlayer.isPlaying()){
            Log.d(TAG, "[voicegreet] trying to play..");
            profileViewFragment.voiceGreeting.setEnabled(true);
            profileViewFragment.voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_PLAYING);

            if (profileViewFragment.autoPlayGreeting)
              profileViewFragment.mediaPlayer.start();
            else profileViewFragment.voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_DEFAULT);
          }
        }

      }

      @Override
      public void onPageScrollStateChanged(int state) {
        // As soon as the user starts dragging to another page, a greeting playing on the current
        // page is stopped through its control's click handler.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
          ProfileViewFragment profileViewFragment = (ProfileViewFragment) profileViewAdapter
              .instantiateItem(profileViewPager, this.currentPagePosition);
          if (profileViewFragment != null && profileViewFragment.mediaPlayer != null && profileViewFragment.mediaPlayer.isPlaying()) {
            profileViewFragment.voiceGreeting.performClick();
          }
        }
      }
    };
    profileViewPager.setOnPageChangeListener(pageChangeListener);

    final String type = extras.getString("accountType");
    final String id = extras.getString("accountID");
    // Three starts. A list-backed account selects its stored index, with onPageSelected called
    // directly so the title and panels are set even when setCurrentItem does not change the page.
    // Inbox and own profile give the parcelable to the adapter and select page 0. Otherwise the
    // adapter gets the accountID and accountType extras.
    if (accountParcelable != null && !isLaunchedFromInbox && !isMyProfile) {
      pageChangeListener.onPageSelected(accountParcelable.getCurrentListItemsIndex());
      profileViewPager.setCurrentItem(accountParcelable.getCurrentListItemsIndex(), true);
    }
    else if (accountParcelable != null && (isLaunchedFromInbox || isMyProfile)) {
      profileViewAdapter.setAccount(accountParcelable);
      pageChangeListener.onPageSelected(0);
    }
    else {
      profileViewAdapter.setAccount(id, type);
      pageChangeListener.onPageSelected(0);
    }

    // Swap the pager's scroller for one with a fixed scroll duration
    try {
      Field mScroller;
      // mScroller is a private ViewPager field, so it is reached by reflection and overwritten
      // with the fixed-speed scroller.
      mScroller = ViewPager.class.getDeclaredField("mScroller");
      mScroller.setAccessible(true);
      Interpolator sInterpolator = new DecelerateInterpolator();
      FixedSpeedScroller scroller = new FixedSpeedScroller(profileViewPager.getContext(),
          sInterpolator);
      mScroller.set(profileViewPager, scroller);
    } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
      // keep the default scroller
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Paired with FlurryAgent.onEndSession in onStop.
    FlurryAgent.onStartSession(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Nulling the inbox views makes NewMessagesListener skip them while paused; onResume looks
    // them up and builds them again.
    inboxArrayAdapter = null;
    inboxListView = null;
    // Balances the registerReceiver in onResume.
    unregisterReceiver(receiver);
    MyApplication.activityPaused();
  }

  @Override
  public void onStop() {
    if (DEBUG) Log.i(TAG, "[profile] onStop");
    super.onStop();
    if (ivrMessagePlayer != null) {
      if (DEBUG) Log.i(TAG, "Destroying voiceMessageController");
    }
    FlurryAgent.onEndSession(this);
  }

  @Override
  public void onDestroy() {
    // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so no listener callback
    // runs after this activity is destroyed.
    if (getProfileTask != null) {
      getProfileTask.cancel(true);
    }
    if (getNewMessagesTask != null) {
      getNewMessagesTask.cancel(true);
    }
    super.onDestroy();
    if (DEBUG) Log.d(TAG, "[profile] I am getting destroyed...");
  }

  @Override
  public void onRestart() {
    super.onRestart();

    // After a restart the greeting widgets are marked unprepared.
    if (voiceGreeting != null) {
      voiceGreeting.setPrepared(false);
    }
    if (ivrVoiceMessage != null) {
      ivrVoiceMessage.setPrepared(false);
    }
    if (DEBUG) Log.i(TAG, "[profile] I am restarting...");
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (DEBUG) Log.i(TAG, "[profile] onNewIntent");
    // The new extras are kept in data, which the following onResume reads instead of the launch
    // intent; only those flags are applied, and the pager is not rebuilt.
    data = intent.getExtras();
    AccountParcelable tempAccountParcelable = data.getParcelable("accountParcelable");
    if (DEBUG) Log.i(TAG, "[profile] tempAccountParcelable: " + tempAccountParcelable.toString());
  }

  @Override
  public void onResume() {
    super.onResume();
    if (DEBUG) Log.i(TAG, "[profile] onResume -------------------------------");
    MyApplication.activityResumed();

    // Image loader from the application, passed to the inbox adapter for thumbnails.
    imageLoader = ((MyApplication) getApplication()).getImageLoader();

    // inbox stuff

    inboxListView = (PullToRefreshListView) findViewById(R.id.inbox_list);
    // The inbox list lives in the sliding menu's layout, so all inbox wiring is skipped when it
    // cannot be found.
    if (inboxListView != null) {
      inboxListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
          // Update the LastUpdatedLabel
          String lastUpdated = DatePreference.deviceTimeAndDateStamp(
              System.currentTimeMillis(), false);
          refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(lastUpdated);

          if (inboxListView != null) {
            inboxListView.post(new Runnable() {

              @Override
              public void run() {
                // Offline, or if starting the fetch throws, a toast is shown and the refresh
                // spinner stopped at once, because no NewMessagesListener will end it.
                if (Utils.isOnline(ProfileActivity.this)) {
                  getNewMessagesTask = new GetNewMessagesTask(ProfileActivity.this);
                  getNewMessagesTask.setOnPostExecuteListener(new NewMessagesListener(ProfileActivity.this));

                  try {
                    getNewMessagesTask.execute(0);
                  } catch (Exception e) {
                    Utils.toast(noInternet, ProfileActivity.this);
                    inboxListView.onRefreshComplete();
                  }
                } else {
                  Utils.toast(noInternet, ProfileActivity.this);
                  inboxListView.onRefreshComplete();
                }
              }
            });
          }
        }
      });

      // The application's shared inbox list backs this adapter; it is the same list
      // NewMessagesListener clears and refills, so notifyDataSetChanged is enough to show new
      // data.
      inboxItems = ((MyApplication) getApplication()).getInboxItems();
      inboxArrayAdapter = new InboxArrayAdapter(this, R.id.InboxlistItem, inboxItems, imageLoader,
          this);
      inboxListView.setAdapter(inboxArrayAdapter);
      TextView emptyTextView = (TextView) findViewById(R.id.inbox_empty_list);
      inboxListView.setEmptyView(emptyTextView);

      inboxListView
          .setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
              if (DEBUG) Log.d(TAG, "inbox: onLastItemVisible()");
              if (Utils.isOnline(ProfileActivity.this)) {
                // More messages are requested only when no fetch exists or the last one has
                // stopped running. The offset is the current inbox size, e.g. 20 items gives
                // execute(20).
                if (getNewMessagesTask == null
                    || getNewMessagesTask.getStatus() != AsyncTask.Status.RUNNING) {
                  if (DEBUG) Log.d(TAG, "inbox: getting more messages");
                  getNewMessagesTask = new GetNewMessagesTask(ProfileActivity.this);
                  getNewMessagesTask.setOnPostExecuteListener(new NewMessagesListener(ProfileActivity.this));
                  getNewMessagesTask.execute(inboxItems.size());
                } else {
                  if (DEBUG) Log.d(TAG, "inbox: another instance is running");
                }
              } else {
                Utils.toast(noInternet, ProfileActivity.this);
              }
            }
          });

      // Applies the return-from-chat result kept by onActivityResult: the returned account's badge
      // is removed by its numeric account id.
      if (removeBadge) {
        if (returnedAccount != null)
          inboxArrayAdapter.removeBadgeById(Integer.parseInt(returnedAccount.getAccountID()));
      }
    }
    // inbox stuff ends

    // ------------------------------------------------------------

    if (DEBUG) Log.d(TAG, "[PREFERENCES] AppData.getInstance().preferencesSettings: "
        + AppData.getInstance().preferencesSettings);
    // When AppData has no preferencesSettings, setup is run with this activity before anything
    // below uses it.
    if (AppData.getInstance().preferencesSettings == null) {
      AppData.setup(this);
      if (DEBUG) Log.d(TAG, "[PREFERENCES] AppData.getInstance().preferencesSettings: "
          + AppData.getInstance().preferencesSettings);
    }

    if (data == null) {
      data = getIntent().getExtras();
    }
    // These flags are re-read on every resume, from data set by onNewIntent or the launch extras,
    // with the defaults shown.
    swipeToNextProfile = data.getBoolean("swipeToNextProfile", false);
    noSwipeForInboxMessages = data.getBoolean("noSwipeForInboxMessages", false);
    insertIntoPreviousChat = data.getBoolean("insertIntoPreviousChat", false);
    showControlPanel = data.getBoolean("showControlPanel", true);
    isLaunchedFromUnlockRequests = data.getBoolean("isLaunchedFromUnlockRequests", false);
    Log.i(TAG, "onCreate swipeToNextProfile: " + swipeToNextProfile);
    Log.i(TAG, "onCreate isLaunchedFromNewMessages: " + isLaunchedFromNewMessages);
    Log.i(TAG, "onCreate noSwipeForInboxMessages: " + noSwipeForInboxMessages);
    Log.i(TAG, "onCreate insertIntoPreviousChat: " + insertIntoPreviousChat);

    // Registered on every resume and unregistered on every pause, so registrations never pile up.
    registerReceiver(receiver, filter);

    // The badge is restored from the application-wide count the receiver last stored, e.g. 4 shows
    // "4" and 0 hides it.
    if (MyApplication.appMsgsInt > 0) {
      newMessagesBadge.setVisibility(View.VISIBLE);
      newMessagesBadge.setText(Integer.toString(MyApplication.appMsgsInt));
    } else {
      newMessagesBadge.setVisibility(View.GONE);
      newMessagesBadge.setText("0");
    }
  }
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
  }
  public boolean isDoBlockAction() {
    return doBlockAction;
  }

  public void setDoBlockAction(boolean doBlockAction) {
    this.doBlockAction = doBlockAction;
  }

  @Override
  public void onClick(View v) {
    Log.d(TAG, "Internal onClick() Id="+v.getId());
  }

  /**
   * Only when opened from unlock requests, removes the item at position from the app-wide list and
   * sets result 5 for the caller. Any exception, such as an index out of range, is caught and only
   * logged.
   */
  public void setResultToReloadList(int position) {
    MyApplication myApplication = (MyApplication) getApplication();
    try {
      if (isLaunchedFromUnlockRequests) {
        myApplication.listItems.remove(position);
        if (DEBUG) Log.d(TAG, "[contextmenu] isLaunchedFromUnlockRequests: "
            + isLaunchedFromUnlockRequests);
        setResult(5);
      }
    } catch (Exception e) {
      if (DEBUG) Log.e(TAG, "[contextmenu] exception: ", e);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Back from the message recorder: a successful recording stores "1" under userProfileivrGreet.
    if (requestCode == RECORDER_RESULT_CODE_MESSAGE) {
      Log.i(TAG, "back from recorder");
      if (resultCode == RESULT_OK) {
        AppData.getInstance().userProfile.setStringForKey("userProfileivrGreet", "1");
      }
    } else if (requestCode == 4) {
      Log.i(TAG, "[chat] back from chat screen");

      // The flag is set just before it is tested, so the badge-removal branch depends only on
      // resultCode being RESULT_OK.
      isBackFromChatScreen = true;
      ProfileViewFragment profileViewFragment = (ProfileViewFragment) profileViewAdapter
          .instantiateItem(profileViewPager, profileViewPager.getCurrentItem());

      if (resultCode == RESULT_OK && isBackFromChatScreen) {
        removeBadge = true;
        returnedAccount = data.getParcelableExtra("accountParcelable");
      }

      if (profileViewFragment != null) {
        // The current page's fragment resets its new-message state on every return from chat.
        profileViewFragment.resetNewMessages();
      }

      // Result code 4 from chat with the sliding menu closed either opens the secondary menu
      // (swipeToNextProfile) or passes 4 back to the caller and finishes.
      if (resultCode == 4) {
        if (menu != null && !menu.isMenuShowing()) {
          Log.i(TAG, "[chat] menu!=null and open");
          if (swipeToNextProfile)
            menu.showSecondaryMenu();
          else {
            setResult(resultCode);
            ProfileActivity.this.finish();
          }
        }
      }
    }
    else if (requestCode == RECORDER_RESULT_CODE_GREETING) {
      Log.i(TAG, "back from recorder");
      // After a successful greeting recording, the flag is stored and the current page's
      // live-connect button is clicked, so the action the user started continues.
      if (resultCode == RESULT_OK) {
        AppData.getInstance().userProfile.setStringForKey("userProfileivrGreet", "1");
        // the live connect button is the shown profile's, on its card
        ((ProfileViewFragment) profileViewAdapter.instantiateItem(profileViewPager, profileViewPager.getCurrentItem()))
            .profileIVRLiveConnect.performClick();
      }
    }
  }

  public AccountParcelable getAccountParcelable() {
    return accountParcelable;
  }

  /**
   * Enables or disables the greeting control on the page shown now.
   */
  public void setVoiceGreetingEnabled(boolean enabled){
    // the greeting button is the shown profile's, on its card
    ((ProfileViewFragment) profileViewAdapter.instantiateItem(profileViewPager, profileViewPager.getCurrentItem()))
        .voiceGreeting.setEnabled(enabled);
  }

  private InfoReceiverInProfile receiver;

  /**
   * Called by a page with its account. When that page is third from the end of the app-wide list,
   * a LOAD_MORE_PROFILES broadcast asks for more; for example, a size of 25 triggers at index 22.
   * Index -1, which marks an account not from the list, sets the title directly.
   */
  @Override
  public void onDataPass(AccountParcelable ap){
    if (ap != null){
      LinkedList<NetResponse.Account> listItems = ((MyApplication) getApplication()).listItems;
      if ((listItems != null) && (listItems.size()-3 == ap.getCurrentListItemsIndex())){
        Intent loadMore = new Intent("com.MIVEVEX.chatapp.LOAD_MORE_PROFILES");
        Log.e("Debugging", "Im alive so far.");
        sendBroadcast(loadMore);
      }
      if (ap.getCurrentListItemsIndex() == -1){
        profileName.setText(ap.getProfileName());
      }
    }
  }

  /**
   * Copies the fragment's choice into showControlPanel; a null config keeps the current value.
   */
  @Override
  public void onConfigPass(ProfileActivityConfig config) {
    if (config != null) {
      showControlPanel = config.showControlPanel();
    }
  }

  /**
   * For accounts where isPhoneGuys is true, removes the current page from the adapter, refreshes
   * the pager, reselects the current index and reruns onPageSelected so title and panels match the
   * page now shown. Result 5 is set whether or not that step throws.
   */
  @Override
  public void onUpdate(AccountParcelable ap) {
    boolean exception = false;
    if (DEBUG) Log.i(TAG, "--- profileViewFragment onUpdate ---");
    if ((profileViewPager != null) && (pageChangeListener != null) && ap.isPhoneGuys()){
      try{
        int currentIndex = profileViewPager.getCurrentItem();
        ProfileViewAdapter pva = (ProfileViewAdapter) profileViewPager.getAdapter();
        ProfileViewFragment currentFragment = (ProfileViewFragment) pva.instantiateItem(profileViewPager, currentIndex);
        pva.remove(profileViewPager, currentIndex, currentFragment);
        pva.notifyDataSetChanged();
        profileViewPager.setCurrentItem(profileViewPager.getCurrentItem(), true);
        pageChangeListener.onPageSelected(profileViewPager.getCurrentItem());
      }catch (Exception e){
        exception = true;
      } finally {
        if (!exception){
          setResult(5);
        }
        else
          setResult(5);
      }
    }
  }
}
