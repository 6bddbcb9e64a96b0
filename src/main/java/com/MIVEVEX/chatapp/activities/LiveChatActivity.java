package com.MIVEVEX.chatapp.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.liveChatActivity.ProfileViewAdapter;
import com.MIVEVEX.chatapp.activities.liveChatActivity.ProfileViewFragment;
import com.MIVEVEX.chatapp.helpers.CustomWidgetProgressBar;
import com.MIVEVEX.chatapp.helpers.DatePreference;
import com.MIVEVEX.chatapp.lists.InboxArrayAdapter;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.model.DialogParams;
import com.MIVEVEX.chatapp.netResponse.Info;
import com.MIVEVEX.chatapp.serverUtilities.GetNewMessagesTask;
import com.MIVEVEX.chatapp.serverUtilities.GetUserDataTask;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.MIVEVEX.chatapp.utils.ButtonHighlighterOnTouchListener;
import com.MIVEVEX.chatapp.utils.FileLoader;
import com.MIVEVEX.chatapp.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

public class LiveChatActivity extends FragmentActivity {

    public static final String TAG = "LiveChatActivity";
    private static final boolean DEBUG = false;
    public static final int FIRST_PAGE = 0;
    public static final float BIG_SCALE = 1.0f;
    public static final float SMALL_SCALE = 0.8F;
    public static final float DIFF_SCALE = BIG_SCALE - SMALL_SCALE;
    /**
     * The pager widget, which handles animation and allows swiping horizontally
     * between profiles.
     */
    public ViewPager pager;
    public CustomWidgetProgressBar voiceGreeting;
    public volatile static int newMessageCount;
    private static final LinkedList<NetResponse.Account> listItems = new LinkedList<>();
    private ProfileViewAdapter adapter;
    private GetUserDataTask getUserDataTask = null;
    public GetNewMessagesTask getNewMessagesTask = null;
    private DialogParams dialogParams;
    private Dialog refreshDialog;
    private ImageButton liveConnect;
    private FileLoader fileLoader;
    private  ImageButton audioRecorderButton;
    public boolean autoPlay = true;
    private TextView voiceGreetingTimerText;
    public ProgressBar audioRecorderProgressBar;
    public CountDownTimer audioRecorderCountUp;
    private final static long MILLIS_IN_FUTURE = 2 * 60 * 1000;
    private final static long COUNTDOWN_INTERVAL = 100;
    private final static String START_TIME = "00:00";
    private SlidingMenu menu;
    private ImageButton profileBack;
    private IntentFilter filter;
    private InfoReceiverInLiveChat receiver;
    private TextView newMessagesBadge;
    private String noInternet;
    private PullToRefreshListView inboxListView;
    private LinkedList<NetResponse.Account> inboxItems;
    private InboxArrayAdapter inboxArrayAdapter;
    private NetResponse.Account newMessageSeparator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_chat);

        dialogParams = new DialogParams(getString(R.string.dialog_loading_live_chat));
        noInternet = getResources().getString(R.string.no_internet);

        pager = (ViewPager) findViewById(R.id.live_chat_viewpager);

        // Slow down the Scrolling between Profiles
        try {
            Field scroller;
            scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Interpolator sInterpolator = new DecelerateInterpolator();
            FixedSpeedScroller fixedSpeedScroller = new FixedSpeedScroller(pager.getContext(),
                    sInterpolator);
            scroller.set(pager, fixedSpeedScroller);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
        }

        fileLoader = new FileLoader(getApplication());
        fileLoader.deleteAll();

        // Starts the loading popup and load the details for the user
        refreshDialog = Utils.customDialog(dialogParams, this);
        getUserDataTask = new GetUserDataTask(NetResponse.GetUserDataType.IVR, listItems);
        getUserDataTask.setOnPreExecuteListener(new GetUserDataTask.OnPreExecuteListener() {
            @Override
            public void onFinish() {
                refreshDialog.show();
            }
        });
        getUserDataTask.setDoInBackgroundListener(new GetUserDataTask.DoInBackgroundListener() {
            @Override
            public void onFinish(List<NetResponse.Account> accounts) {
                Utils.loadVoiceGreeting(fileLoader, accounts);
            }
        });
        getUserDataTask.setOnPostExecuteListener(new GetUserDataTask.OnPostExecuteListener() {
            @Override
            public void onFinish(List<NetResponse.Account> accounts) {
                adapter = new ProfileViewAdapter(LiveChatActivity.this,
                        getSupportFragmentManager(), pager, listItems);
                pager.setAdapter(adapter);
                pager.setOnPageChangeListener(adapter);
                // Necessary or the pager will only have one extra page to show
                // make this at least however many pages you can see
                pager.setCurrentItem(FIRST_PAGE);
                pager.setOffscreenPageLimit(3);

                // Set margin for pages as a negative number, so a part of next and
                // previous pages will be showed
                int pageMargin = (int) LiveChatActivity.this.getResources().
                        getDimension(R.dimen.page_margin);
                pager.setPageMargin(-pageMargin);
                adapter.onPageSelected(0);

                refreshDialog.dismiss();
                refreshDialog = null;
            }
        });
        getUserDataTask.execute(0);

        // Back Button
        profileBack = (ImageButton) findViewById(R.id.profile_back);
        profileBack.setOnTouchListener(new ButtonHighlighterOnTouchListener(profileBack));
        profileBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });

        // Setups onclick listener for the custom widget
        voiceGreeting = (CustomWidgetProgressBar) findViewById(R.id.profile_voice_greeting);
        voiceGreeting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = pager.getCurrentItem();
                ProfileViewFragment fragment = (ProfileViewFragment) adapter.
                        instantiateItem(pager, index);
                fragment.logAccount();
            }
        });
        voiceGreeting.setShowProgress(false);


        // Setups the sliding panel on the right
        // configure the SlidingMenu
        menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.RIGHT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.activity_inbox);

        // Toggles the Inbox panel
        ImageButton chatButton = (ImageButton) findViewById(R.id.nav_bar_chat_button);
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaPlayer player = voiceGreeting.getMediaPlayer();
                if (player != null && player.isPlaying())
                    voiceGreeting.performClick();
                menu.toggle();

                // Executes a thread to load the new messages
                getNewMessagesTask = new GetNewMessagesTask(LiveChatActivity.this);
                getNewMessagesTask.setOnPostExecuteListener(new NewMessagesListener(LiveChatActivity.this));
                getNewMessagesTask.executeParallel(0);
            }
        });
        chatButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(chatButton));


        // Setup new messages separator
        newMessageSeparator = Utils.createFakeAccount();
        newMessageSeparator.setInboxType(3);
        newMessageSeparator.setTitle("Messages");

        // Setup unread messages badge on Inbox
        newMessagesBadge = (TextView) findViewById(R.id.all_new_messages_badge);

        // Setup voice message button
        audioRecorderButton = (ImageButton) findViewById(R.id.profile_ivr_voice_message);
        audioRecorderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voiceGreetingProgressStop();
                int index = pager.getCurrentItem();

                ProfileViewFragment fragment = null;
                try {
                    fragment = (ProfileViewFragment) adapter.
                            instantiateItem(pager, index);
                } catch (IndexOutOfBoundsException ignored) {
                }

                AccountParcelable account = null;
                if (fragment != null && fragment.getAccountParcelable() != null)
                    account = fragment.getAccountParcelable();

                if (account == null) {
                    return;
                }
                final AccountParcelable accountParcelable = account;

                String title = "Sending a voice message";
                String message = "You need to have a voice greeting before sending a voice message. Would you like to record one now?";
                Utils.checkIfOKToRecord(LiveChatActivity.this, title, message, new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(LiveChatActivity.this, VoiceMessageActivity.class);
                        intent.putExtra("accountParcelable", accountParcelable);
                        startActivity(intent);
                    }
                }, 101);
            }
        });

        voiceGreetingTimerText = (TextView) findViewById(R.id.voice_greeting_timer_text);
        audioRecorderCountUp = new CountDownTimer(MILLIS_IN_FUTURE, COUNTDOWN_INTERVAL) {

            @Override
            public void onTick(long millisUntilFinished) {
                voiceGreetingTimerText.setText(setDurationText((int) (MILLIS_IN_FUTURE - millisUntilFinished)));
                try {
                    audioRecorderProgressBar.setProgress(voiceGreeting.getMediaPlayer().getCurrentPosition());
                } catch (Exception e) {
                    cancel();
                }
            }

            @Override
            public void onFinish() {
                voiceGreetingTimerText.setText(START_TIME);
                audioRecorderProgressBar.setProgress(0);
            }
        };

        // Setup Live Connect Button
        liveConnect = (ImageButton) findViewById(R.id.profile_ivr_live_connect);
        liveConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = pager.getCurrentItem();

                ProfileViewFragment fragment = (ProfileViewFragment) adapter.
                        instantiateItem(pager, index);

                AccountParcelable account = null;
                if (fragment != null && fragment.getAccountParcelable() != null)
                    account = fragment.getAccountParcelable();

                if (account == null) {
                    return;
                }
                final AccountParcelable accountParcelable = account;

                if (accountParcelable.isPhoneGuys()) {
                    String title = "Sending a Live Request";
                    String message = "You need to have a voice greeting before sending a live request. " +
                            "Would you like to record one now?";
                    Utils.checkIfOKToRecord(LiveChatActivity.this, title, message, new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(LiveChatActivity.this, LiveConnectionActivity.class);
                            intent.putExtra("accountParcelable", accountParcelable);
                            intent.putExtra("requestor", true);
                            startActivity(intent);
                            LiveChatActivity.this.overridePendingTransition(0, 0);
                        }
                    }, 51);


                } else if (accountParcelable.isAppGuys()) {
                    // Make sure user can live Connect
                    if (accountParcelable.canConnectLive()) {
                        String title = "Sending a Live Request";
                        String message = "You need to have a voice greeting before sending a live request. Would you like to record one now?";
                        Utils.checkIfOKToRecord(LiveChatActivity.this, title, message, new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(LiveChatActivity.this, LiveConnectionActivity.class);
                                intent.putExtra("accountParcelable", accountParcelable);
                                intent.putExtra("requestor", true);
                                startActivity(intent);
                            }
                        }, 51);
                    } else {
                        Utils.errorPopup("This user is using a device which does not support live connections", LiveChatActivity.this);
                    }
                }
            }
        });
        liveConnect.setOnTouchListener(new ButtonHighlighterOnTouchListener(liveConnect));
        audioRecorderButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(audioRecorderButton));
        audioRecorderProgressBar = (ProgressBar) findViewById(R.id.audio_recorder_progress_bar);

    }


    public void voiceGreetingProgressStop() {
        audioRecorderCountUp.cancel();
        voiceGreetingTimerText.setText(START_TIME);
        audioRecorderProgressBar.setProgress(0);

    }

    public void loadMoreProfiles() {
        getUserDataTask = new GetUserDataTask(NetResponse.GetUserDataType.IVR, listItems);
        getUserDataTask.setClearListItem(false);
        getUserDataTask.setOnPostExecuteListener(new GetUserDataTask.OnPostExecuteListener() {
            @Override
            public void onFinish(final List<NetResponse.Account> accounts) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.loadVoiceGreeting(fileLoader, accounts);
                    }
                }).start();
            adapter.notifyDataSetChanged();
            }
        });
        getUserDataTask.execute(listItems.size());
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.activityResumed();

        inboxListView = (PullToRefreshListView) findViewById(R.id.inbox_list);
        if (inboxListView != null) {
            inboxListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    String label = DatePreference.deviceTimeAndDateStamp(System.currentTimeMillis(), false);
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    inboxListView.post(new Runnable() {

                        @Override
                        public void run() {
                            // Do work to refresh the list here.
                            if (Utils.isOnline(LiveChatActivity.this)) {
                                getNewMessagesTask = new GetNewMessagesTask(LiveChatActivity.this);
                                getNewMessagesTask.setOnPostExecuteListener(new NewMessagesListener(LiveChatActivity.this));
                                try {
                                    getNewMessagesTask.executeParallel(0);
                                } catch (Exception e) {
                                    Utils.toast(noInternet, LiveChatActivity.this);
                                    inboxListView.onRefreshComplete();
                                }
                            } else {
                                Utils.toast(noInternet, LiveChatActivity.this);
                                inboxListView.onRefreshComplete();
                            }
                        }
                    });
                }
            });
            inboxItems = ((MyApplication) getApplication()).getInboxItems();
            ImageLoader imageLoader = ((MyApplication) getApplication()).getImageLoader();
            inboxArrayAdapter = new InboxArrayAdapter(this, R.id.InboxlistItem, inboxItems, imageLoader, LiveChatActivity.this);
            inboxListView.setAdapter(inboxArrayAdapter);
            TextView emptyTextView = (TextView) findViewById(R.id.inbox_empty_list);
            inboxListView.setEmptyView(emptyTextView);
            inboxListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
                @Override
                public void onLastItemVisible() {
                    if (Utils.isOnline(LiveChatActivity.this)) {
                        if (getNewMessagesTask == null || getNewMessagesTask.getStatus() != AsyncTask.Status.RUNNING) {
                            getNewMessagesTask = new GetNewMessagesTask(LiveChatActivity.this);
                            NewMessagesListener nextPage = new NewMessagesListener(LiveChatActivity.this);
                            nextPage.append = true;
                            getNewMessagesTask.setOnPostExecuteListener(nextPage);
                            getNewMessagesTask.executeParallel(inboxItems.size());
                        }
                    } else {
                        Utils.toast(noInternet, LiveChatActivity.this);
                    }
                }
            });
        }

        filter = new IntentFilter("com.MIVEVEX.QuestChatApp.intent.action.ANNOUNCEMENT_PROCESSED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new InfoReceiverInLiveChat();
        registerReceiver(receiver, filter);

        if (MyApplication.appMsgsInt > 0) {
            newMessagesBadge.setVisibility(View.VISIBLE);
            newMessagesBadge.setText(Integer.toString(MyApplication.appMsgsInt));
        } else {
            newMessagesBadge.setVisibility(View.GONE);
            newMessagesBadge.setText("0");
        }

        if (MyApplication.appMsgsInt > 0) {
            newMessagesBadge.setVisibility(View.VISIBLE);
            newMessagesBadge.setText(Integer.toString(MyApplication.appMsgsInt));
        } else {
            newMessagesBadge.setVisibility(View.GONE);
            newMessagesBadge.setText("0");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
        MyApplication.activityPaused();
        voiceGreetingProgressStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onDestroy() {
        if (getUserDataTask != null)
            getUserDataTask.cancel(true);

        if (getNewMessagesTask != null)
            getNewMessagesTask.cancel(true);

        super.onDestroy();
    }

    protected static String setDurationText(int playTime) {
        int hr = playTime / (1000 * 60 * 60);
        int min = playTime % (1000 * 60 * 60) / (1000 * 60);
        int sec = playTime % (1000 * 60) / (1000);

        return String.format("%02d:%02d", min, sec);

    }

    public static class NewMessagesListener implements GetNewMessagesTask.OnPostExecuteListener {

        private WeakReference<LiveChatActivity> weakActivity;
        /** Set for the next page, which is added after the conversations already shown. */
        boolean append;

        public NewMessagesListener(LiveChatActivity activity) {
            weakActivity = new WeakReference<>(activity);
        }

        @Override
        public void onFinish(final SparseArray<List<NetResponse.Account>> list) {
            final LiveChatActivity activity = weakActivity.get();
            if (activity == null) {
                return;
            }

            activity.getNewMessagesTask = null;
            final LinkedList<NetResponse.Account> inboxItems =
                    ((MyApplication) activity.getApplication()).getInboxItems();
            if (list != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!append) {
                            inboxItems.clear();
                        }
                        List <NetResponse.Account> newMessages = list.get(0);
                        if (newMessages != null) {
                            inboxItems.addAll(newMessages);
                        }
                        if (list.get(1) != null) {
                            inboxItems.addAll(list.get(1));
                        }
                        if (activity.inboxArrayAdapter != null) {
                            activity.inboxArrayAdapter.notifyDataSetChanged();
                        }
                    }
                });

                if (activity.inboxListView != null)
                    activity.inboxListView.onRefreshComplete();
            }
        }
    }


    // Scroller with a fixed duration, used to slow down page changes
    public class FixedSpeedScroller extends Scroller {

        private int mDuration = 500;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel) {
            super(context, interpolator, flywheel);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

    }

    public class InfoReceiverInLiveChat extends BroadcastReceiver {

        private static final String TAG = "InfoReceiverInLiveChat";

        @Override
        public void onReceive(Context context, Intent intent) {

            Info info = intent.getParcelableExtra("responseParcelable");
            int newCount = info.getHotlistedMe()+info.getViewedMe()+info.getUnlockedMe()+info.getUnlockRequests();
            int msgInt = info.getNewMsgCount();
            try {
                if (msgInt > -1) {
                    if (msgInt != newMessageCount) {
                        getNewMessagesTask = new GetNewMessagesTask(LiveChatActivity.this);
                        getNewMessagesTask.setOnPostExecuteListener(new LiveChatActivity.NewMessagesListener(LiveChatActivity.this));
                        getNewMessagesTask.executeParallel(0);
                    }
                    newMessageCount = msgInt;
                    if (msgInt > 0) {
                        newMessagesBadge.setVisibility(View.VISIBLE);
                        newMessagesBadge.setText(Integer.toString(msgInt));
                    } else {
                        newMessagesBadge.setVisibility(View.GONE);
                        newMessagesBadge.setText("0");
                    }
                    MyApplication.appMsgsInt = newMessageCount;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

}
