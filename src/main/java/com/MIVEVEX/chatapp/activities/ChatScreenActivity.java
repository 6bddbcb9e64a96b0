package com.MIVEVEX.chatapp.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.Credit;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.profileActivity.DoProfileBlock;
import com.MIVEVEX.chatapp.billing.ui.CreditEmptyDialog;
import com.MIVEVEX.chatapp.billing.ui.CreditUseWarning;
import com.MIVEVEX.chatapp.fontedViews.TextViews;
import com.MIVEVEX.chatapp.helpers.DatePreference;
import com.MIVEVEX.chatapp.helpers.UpdateLocationTask;
import com.MIVEVEX.chatapp.lists.ChatListAdapter;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.netResponse.Info;
import com.MIVEVEX.chatapp.netResponse.Message;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.MessagesDatabaseHelper;
import com.MIVEVEX.chatapp.repository.PreferencesSettings;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.serverUtilities.BaseTask;
import com.MIVEVEX.chatapp.serverUtilities.GetMessageTask;
import com.MIVEVEX.chatapp.serverUtilities.GetNewMessagesTask;
import com.MIVEVEX.chatapp.serverUtilities.PostMediaTask;
import com.MIVEVEX.chatapp.serverUtilities.PostMessageTask;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.MIVEVEX.chatapp.utils.FileLoader;
import com.MIVEVEX.chatapp.utils.Utils;
import com.flurry.android.FlurryAgent;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * An activity that shows the historic messages of the current conversation, allows sending a message,
 * a photo/audio/video file or a location to the chat partner in the chat.
 *
 */
@SuppressLint("NewApi")
public class ChatScreenActivity extends HardlineChatBaseActivity implements View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener {

    private static final String TAG = ChatScreenActivity.class.getSimpleName();

    public static boolean SHOW_CREDIT_HELPER;

    /**
     * Fragment tag shared by every dialog fragment shown here; onItemClick looks it up to close
     * whichever one carries it before acting on a menu pick.
     */
    private static final String TAG_EXTRAS_DIALOG = "tagExtrasDialog";
    private FragmentManager mFragmentManager;
    /**
     * Holds the last menu, credit warning or credit-empty dialog assigned. The Cancel buttons in
     * switchApp and the OK button of the offline notice show it again, so what they return to
     * depends on the last assignment.
     */
    private DialogFragment mExtrasDialog;

    /**
     * App-menu positions in the item order of chat_screen_media_menu_options; switchApp handles 0
     * to 6 and throws for any other position.
     */
    private static final int POSITION_SEND_LOCATION = 0;
    private static final int POSITION_TAKE_PHOTO = 1;
    private static final int POSITION_SEND_AUDIO = 2;
    private static final int POSITION_SEND_VIDEO = 3;
    private static final int POSITION_CHOOSE_FROM_LIBRARY = 4;
    private static final int POSITION_CLEAR_CHAT_HISTORY = 5;
    private static final int POSITION_BLOCK_USER = 6;

    /**
     * Positions in the voice-only menu, chat_screen_media_menu_options_ivr. They reuse 0 to 2, so
     * the same list position means a different action depending on whether the partner
     * isPhoneGuys().
     */
    private static final int POSITION_IVR_SEND_AUDIO = 0;
    private static final int POSITION_IVR_LIVE_CONNECTION = 1;
    private static final int POSITION_IVR_BLOCK_USER = 2;

    /**
     * Animation lengths in milliseconds, passed to AnimatorSet.setDuration.
     */
    private static final long CROSSFADE_SPINNER_DURATION = 400;
    private static final long CROSSFADE_DELETION = 150;

    private UserProfile mUserProfile;

    private TextView mActionBarTitle;
    private ImageButton mButtonBack;
    private ImageButton mButtonMessages;
    private ImageButton mButtonAddMore;
    private Button mButtonSend;
    private TextView mEmptyListViewMessage;

    private EditText mEditTextMessageInput;
    private RelativeLayout mLoadingContentView;
    private TextView creditView;
    private LinearLayout creditContainerView;

    private TextViews.RobotoLight mNewMessagesBadge;

    private ListView mListView;
    private ChatListAdapter mListAdapter;
    /**
     * True until the first GetMessageTask finishes. It is passed to that task and makes the first
     * result cross-fade the spinner away; later fetches pass false.
     */
    private boolean mLoadOldMessages;

    private AccountParcelable mChatPartner;

    /**
     * Registered in onResume and unregistered in onPause, so badge updates and inbox fetches only
     * happen while the screen is in the foreground.
     */
    private InfoReceiverInChatScreen mNewOtherMessagesReceiver;
    private IntentFilter mIntentFilter;

    /**
     * Private preferences holding one unsent draft per partner, keyed by the partner's account ID.
     */
    private SharedPreferences savedMessagePreferences;
    private SharedPreferences.Editor editor;

    /**
     * Set once the first message fetch has been started; onResume checks it so that returning to
     * the screen does not start another full load.
     */
    private boolean messageTaskQueued;
    /**
     * Set when the first fetch has returned; until then onPositiveClick queues texts in
     * waitingMessage instead of posting them.
     */
    private boolean conversationLoaded;

    /**
     * Last new-message count from a broadcast. It starts at 0 and is compared with each new
     * broadcast, so the inbox is fetched only when the count changes.
     */
    public int newMessageCount;

    /**
     * Kept between location sends: a failed parse in switchApp leaves the previous value in place,
     * which is 0 until a parse has succeeded.
     */
    private double latitude = 0;
    private double longitude = 0;
    /**
     * Texts confirmed before the conversation loaded, posted in the order they were added when the
     * first fetch finishes.
     */
    private LinkedList<String> waitingMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_screen);
        // Created before the UI is wired up, since onPositiveClick may queue into it as soon as
        // Send can be pressed.
        waitingMessage = new LinkedList<>();
        savedMessagePreferences = getSharedPreferences("chatScreenMessages", Context.MODE_PRIVATE);
        editor = savedMessagePreferences.edit();
        mNewOtherMessagesReceiver = new InfoReceiverInChatScreen();
        // Action the receiver listens for; InfoReceiverInChatScreen reads the Info extra that such
        // broadcasts carry.
        mIntentFilter = new IntentFilter("com.MIVEVEX.QuestChatApp.intent.action.ANNOUNCEMENT_PROCESSED");
        mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mFragmentManager = getSupportFragmentManager();
        // Marks the next fetch as the first one, with the loading spinner still shown.
        mLoadOldMessages = true;

        mUserProfile = AppData.getInstance().userProfile;

        // The partner must be passed under this key; initChatUi reads its profile name at once, so
        // a missing extra fails there.
        mChatPartner = getIntent().getExtras().getParcelable("accountParcelable");

        initChatUi();
    }

    /**
     * Init the Chat UI
     */
    private void initChatUi() {
        // Init views
        mActionBarTitle = findViewById(R.id.chat_profile_name);
        mEmptyListViewMessage = findViewById(R.id.chat_list_view_empty_view);
        mNewMessagesBadge = findViewById(R.id.chat_all_new_messages_badge);
        mEditTextMessageInput = findViewById(R.id.chat_edit_text_message_input);
        mLoadingContentView = findViewById(R.id.chat_progress_container);

        mButtonBack = findViewById(R.id.chat_button_back);
        mButtonMessages = findViewById(R.id.chat_button_messages);
        mButtonAddMore = findViewById(R.id.chat_button_more);
        mButtonSend = findViewById(R.id.chat_button_send);
        mListView = findViewById(R.id.chat_list_view);


        creditView = findViewById(R.id.credits);
        creditContainerView = findViewById(R.id.credit_container);

        // Init the List
        mListAdapter = new ChatListAdapter(this, mChatPartner, this);
        // The adapter receives the partner and this activity, and the title shows the partner's
        // profile name.
        mActionBarTitle.setText(mChatPartner.getProfileName());
        // Set listeners
        mEditTextMessageInput.addTextChangedListener(this);
        mEditTextMessageInput.setOnClickListener(this);
        mButtonBack.setOnClickListener(this);
        mButtonMessages.setOnClickListener(this);
        mButtonAddMore.setOnClickListener(this);
        mButtonSend.setOnClickListener(this);
        // Set initial state
        mButtonSend.setEnabled(false);

        // For a voice-only partner the field takes no keyboard input and shows a record prompt; a
        // tap on it is handled in onClick as a request to record a voice message.
        if (mChatPartner.isPhoneGuys()) {
            mEditTextMessageInput.setInputType(InputType.TYPE_NULL);
            mEditTextMessageInput.setHint(getResources().getString(R.string.record_voice_message));
        }

        // Check if there are new messages and set the badge if any
        if (MyApplication.appMsgsInt > 0) {
            // Set number on the view annotation
            mNewMessagesBadge.setVisibility(View.VISIBLE);
            // Shows the app-wide unread count from MyApplication until the first broadcast
            // replaces it.
            mNewMessagesBadge.setText(String.valueOf(MyApplication.appMsgsInt));

        }
        // The empty-list text names the partner. It is attached as the list's empty view only in
        // crossFadeSpinner, after the first fetch.
        mEmptyListViewMessage.setText(String.format(getResources().getString(R.string.chat_empty_listview), mChatPartner.getProfileName()));
        mListView.setAdapter(mListAdapter);
        // The credit banner is shown at creation when the balance is already low; onResume hides
        // it again whenever credit is not low.
        if (Credit.INSTANCE.isCreditLow()) {
            showCreditLowWarning();
        }
    }

    @Override
    protected void onPause() {

        // Saves the current input as the draft for this partner; commit writes synchronously, so
        // the draft is stored before onPause returns.
        if (mEditTextMessageInput.getText() != null) {
            editor.putString(mChatPartner.getAccountID(), mEditTextMessageInput.getText().toString());
            editor.commit();
        }

        // Pairs with the registration in onResume.
        unregisterReceiver(mNewOtherMessagesReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        registerReceiver(mNewOtherMessagesReceiver, mIntentFilter);
        // Only the first resume starts a load, because retrieveNewChatMessages sets
        // messageTaskQueued right after starting its task.
        if (!messageTaskQueued) {
            new AsyncTask<Void, Void, Void>() {

                /**
                 * Preload content if message is voice
                 */
                @Override
                protected Void doInBackground(Void... params) {
                    // Runs off the main thread. Any failure of the download is caught and printed,
                    // so the message fetch in onPostExecute still runs.
                    if (mChatPartner.isPhoneGuys() && mChatPartner.getNewMsgCountInt() > 0) {
                        FileLoader loader = new FileLoader(getApplication());

                        try {
                            loader.download(mChatPartner.getMessage());
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Runs on the main thread after the download attempt, so the list is only
                    // filled once any file download has finished or failed.
                    retrieveNewChatMessages();
                }

                ;
            }.execute();
        }

        // Restores the saved draft for this partner. setText also passes through afterTextChanged,
        // and a non-empty draft enables Send.
        if (savedMessagePreferences.getString(mChatPartner.getAccountID(), "") != null) {
            mEditTextMessageInput.setText(savedMessagePreferences.getString(mChatPartner.getAccountID(), ""));

            if (savedMessagePreferences.getString(mChatPartner.getAccountID(), "").length() > 0) {
                mButtonSend.setEnabled(true);
            }
        }


        super.onResume();
        // The credit banner stays visible only while credit is low.
        if (!Credit.INSTANCE.isCreditLow()) {
            creditContainerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Utils.hideSoftKeyboard(this);
        // Slides the screen out to the right after finishing.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "[IVR] requestCode: " + requestCode + " resultCode: " + resultCode);
        // A cancelled child activity still hands the partner back to the caller as RESULT_OK, and
        // nothing is uploaded.
        if (resultCode == RESULT_CANCELED) {
            Intent intent = new Intent();
            intent.putExtra("accountParcelable", mChatPartner);
            setResult(RESULT_OK, intent);
        }
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        PostMediaTask postMediaTask;
        String filePath;
        File fileToUpload = null;
        String mimeType = null;
        String variableKey = null;
        String hashKey = null;
        Message.MessageType messageType = null;
        // Request codes match the launches in this class: 100 camera, 101 VoiceMessageActivity,
        // 102 VideoRecorderActivity, 103 image picker.
        switch (requestCode) {
            case 100:
                try {
                    // The camera wrote into the file built from the same argument 101 used for its
                    // output URI, so the photo is read from that path rather than from the
                    // returned intent.
                    fileToUpload = Utils.getOutputMediaFile(101);
                    messageType = Message.MessageType.PICTURE;
                    variableKey = "picture_message";
                    mimeType = "image/jpeg";
                    Utils.prepareForUploadInPlace(fileToUpload);
                } catch (NullPointerException e) {
                    Utils.toast(MyApplication.getResString(R.string.error_photo_no_sd_card), this);
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 101:
                // VoiceMessageActivity returns the recorded file's path in this extra.
                filePath = data.getStringExtra("audioFilePath");
                fileToUpload = new File(filePath);
                messageType = Message.MessageType.AUDIO;
                // Voice-only partners get a different form key and a hash key from getHCL; for
                // other partners hashKey stays null.
                if (mChatPartner.isPhoneGuys()) {
                    variableKey = "ivr_audio_message";
                    hashKey = mChatPartner.getHCL();
                } else {
                    variableKey = "audio_message";
                }
                mimeType = "audio/mpeg";
                break;
            case 102:
                // Uses the same argument 204 that switchApp passes to VideoRecorderActivity as
                // type_video.
                fileToUpload = Utils.getOutputMediaFile(204);
                messageType = Message.MessageType.VIDEO;
                variableKey = "video_message";
                mimeType = "video/mpeg";
                break;
            case 103:
                // The picked image arrives as a content URI and is resolved to a file path before
                // upload.
                filePath = Utils.getRealPathFromURI(data.getData(), this);
                fileToUpload = new File(filePath);
                messageType = Message.MessageType.PICTURE;
                variableKey = "picture_message";
                mimeType = "image/jpeg";
                break;
            default:
                break;
        }

        // A request code not handled above, or a case that failed before setting all four values,
        // leaves one of them null, and then nothing is uploaded.
        if (fileToUpload != null && messageType != null && variableKey != null && mimeType != null) {
            // The partner's account ID must be a decimal integer; Integer.parseInt throws
            // NumberFormatException otherwise.
            postMediaTask = new PostMediaTask(this, variableKey, mimeType, Integer.parseInt(mChatPartner
                    .getAccountID()), hashKey);
            // The listener keeps the message type and the request code so the upload response can
            // be turned into the right message.
            postMediaTask.setOnPostExecuteListener(new OnMediaMenuFinished(messageType, requestCode));
            postMediaTask.executeParallel(fileToUpload);
        }
        // Reached only when the result was not cancelled.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Cross fades between the spinner and the bubbles
     */
    private void crossFadeSpinner() {

        AnimatorSet animatorSet = new AnimatorSet();

        try {
            // The empty view is attached only here, after the first fetch; an
            // IllegalStateException from the list is logged and the fade still runs.
            mListView.setEmptyView(mEmptyListViewMessage);
        } catch (IllegalStateException ex) {
            Log.e(TAG, "IllegalStateException", ex);
        }

        // Both the list and the empty text start invisible, so whichever one the list shows fades
        // in from 0.
        ViewHelper.setAlpha(mListView, 0.0f);
        ViewHelper.setAlpha(mEmptyListViewMessage, 0.0f);
        mListView.setVisibility(View.VISIBLE);

        // Fades the list and the empty text in while the spinner fades out and shrinks to 80%
        // size, all over CROSSFADE_SPINNER_DURATION.
        animatorSet.playTogether(ObjectAnimator.ofFloat(mListView, "alpha", 0.0f, 1.0f), ObjectAnimator.ofFloat(mEmptyListViewMessage, "alpha", 0.0f, 1.0f),
                ObjectAnimator.ofFloat(mLoadingContentView, "alpha", 1.0f, 0.0f), ObjectAnimator.ofFloat(mLoadingContentView, "scaleX", 1.0f, 0.8F),
                ObjectAnimator.ofFloat(mLoadingContentView, "scaleY", 1.0f, 0.8f));

        animatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Takes the faded spinner out of the layout once it is invisible.
                mLoadingContentView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        animatorSet.setDuration(CROSSFADE_SPINNER_DURATION);
        animatorSet.start();

    }

    /**
     * Cross fades between the listview and empty list view
     */
    private void crossFadeDeleteMessages() {
        AnimatorSet animatorSet = new AnimatorSet();

        // The list starts fully opaque and the empty text transparent but visible, so the empty
        // text can fade in while the list shrinks away.
        ViewHelper.setAlpha(mListView, 1.0f);
        ViewHelper.setAlpha(mEmptyListViewMessage, 0.0f);
        mEmptyListViewMessage.setVisibility(View.VISIBLE);

        animatorSet.playTogether(ObjectAnimator.ofFloat(mListView, "alpha", 1.0f, 0.0f), ObjectAnimator.ofFloat(mListView, "scaleX", 1.0f, 0.8F),
                ObjectAnimator.ofFloat(mListView, "scaleY", 1.0f, 0.8f), ObjectAnimator.ofFloat(mEmptyListViewMessage, "alpha", 0.0f, 1.0f),
                ObjectAnimator.ofFloat(mEmptyListViewMessage, "scaleX", 0.8f, 1.0F), ObjectAnimator.ofFloat(mEmptyListViewMessage, "scaleY", 0.8f, 1.0f));

        animatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            /**
             * Clear all rows from the list after deleting
             */
            @Override
            public void onAnimationEnd(Animator animation) {
                // Rows are cleared only after the fade, so the old messages stay drawn while
                // fading out; the caller has already deleted them from the database.
                mListAdapter.clear();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        animatorSet.setDuration(CROSSFADE_DELETION);
        animatorSet.start();
    }

    /**
     * Sends a message
     *
     * @param message
     *            The message to be sent (text or location)
     */
    private void postTextMessage(final Message message) {
        // createOutgoingMessage returns null when an account ID is not a number, so nothing is
        // shown or sent in that case.
        if (message == null) {
            return;
        }
        message.setIsNew(true);
        // The message is added to the list before the server answers; the listener below does not
        // remove it on failure.
        mListAdapter.addMessage(message);
        // Clearing the field disables Send through afterTextChanged.
        mEditTextMessageInput.setText("");

        // mTextMessageListener only updates the credit balance when the post returns.
        PostMessageTask postMessageTask = new PostMessageTask(this, message);
        postMessageTask.setOnPostExecuteListener(mTextMessageListener);
        postMessageTask.execute();
    }

    private BaseTask.OnPostExecuteListener mTextMessageListener = new BaseTask.OnPostExecuteListener() {

        @Override
        public void onFinish(Response response) {
            // Balance changes are applied only for successful posts from accounts where
            // Credit.isMale() holds; any other response leaves the balance untouched.
            if (!response.isOK() || !Credit.INSTANCE.isMale()) {
                return;
            }
            // The server's reported balance replaces the local one, and the low-credit banner
            // appears if it has dropped low.
            Credit.INSTANCE.setBalance(response.getBalanceCredit());
            if (Credit.INSTANCE.isCreditLow()) {
                showCreditLowWarning();
            }
        }
    };

    /**
     * Starts VoiceMessageActivity with request code 101; its result is uploaded as an audio
     * message in onActivityResult.
     */
    private CreditUseWarning.OnPositiveClick onStartRecorder = new CreditUseWarning.OnPositiveClick() {
        @Override
        public void onClick() {
            Intent voiceRecorderIntent = new Intent(ChatScreenActivity.this, VoiceMessageActivity.class);
            voiceRecorderIntent.putExtra("accountParcelable", mChatPartner);
            startActivityForResult(voiceRecorderIntent, 101);
        }
    };

    /**
     * With withAlert true, some accounts see the credit-use warning first; every call in this
     * class passes false, because the warning has already been handled by then.
     */
    private void startVoiceMessageRecorder(boolean withAlert) {

        if (withAlert && Credit.INSTANCE.isMale() && AppData.INSTANCE.userProfile.showCreditUseWarning()) {
            mExtrasDialog = new CreditUseWarning();
            ((CreditUseWarning) mExtrasDialog).setContentText(R.string.credit_use_warning);
            ((CreditUseWarning) mExtrasDialog).setOnPositiveClick(onStartRecorder);
            mExtrasDialog.show(mFragmentManager, TAG_EXTRAS_DIALOG);
        } else {
            onStartRecorder.onClick();
        }
    }

    /**
     * animate showing the low credit notification
     */
    private void showCreditLowWarning() {
        // Shows the current balance and fades the number in over one second; the container stays
        // visible until onResume finds credit is no longer low.
        creditView.setText(Integer.toString(Credit.INSTANCE.balance()));
        creditContainerView.setVisibility(View.VISIBLE);
        ObjectAnimator anim = ObjectAnimator.ofFloat(creditView, "alpha", 0f, 1f);
        anim.setDuration(1000);
        anim.start();
    }

    /**
     * Confirm action of the voice-only send-audio credit warning; it opens the recorder without
     * warning again.
     */
    private CreditUseWarning.OnPositiveClick onPositiveDialogClick = new CreditUseWarning.OnPositiveClick() {
        @Override
        public void onClick() {
            startVoiceMessageRecorder(false);
        }
    };

    /**
     * One menu pick. As a CreditUseWarning.OnPositiveClick, onItemClick can either run it at once
     * or hand it to the warning as its confirm action; onClick dispatches the position to
     * switchIvr or switchApp by partner type.
     */
    private class DialogItemClick implements CreditUseWarning.OnPositiveClick {

        private int position;
        private TextView textView;
        private Button aCancel;
        private Button aOk;

        /**
         * position is a voice-only or an app-menu position, depending on the partner.
         */
        public DialogItemClick(int position) {
            this.position = position;
        }

        @Override
        public void onClick() {
            // The question dialog is built on every pick but shown only by the branches that call
            // d.show(): location, clear history and the offline notice.
            final Dialog d = new Dialog(ChatScreenActivity.this);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.dialog_question);
            // Transparent, full-screen window, so only the layout's own content is visible over
            // the chat.
            d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            d.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            d.setCanceledOnTouchOutside(true);
            textView = (TextView) d.findViewById(R.id.dialog_media_question);
            aCancel = (Button) d.findViewById(R.id.dialog_media_cancel);
            aOk = (Button) d.findViewById(R.id.dialog_media_ok);

            ;
            if (mChatPartner.isPhoneGuys()) {
                switchIvr(position, d);
            } else {
                switchApp(position, d);
            }
        }

        /**
         * Voice-only menu: block, live connection request, or send audio.
         */
        private void switchIvr(int position, final Dialog d) {
            switch (position) {
                case POSITION_IVR_BLOCK_USER:
                    openBlockUserOptions();
                    break;
                case POSITION_IVR_LIVE_CONNECTION:
                    // Captured in a final local so the Runnables below can use it.
                    final AccountParcelable accountParcelable = mChatPartner;

                    if (accountParcelable == null) {
                        return;
                    }

                    String title = getResources().getString(R.string.send_live_request);
                    String content = getResources().getString(R.string.live_request_warning);
                    String incompatibleTxt = getResources().getString(R.string.incompatible_device);

                    // Utils.checkIfOKToRecord receives the title, the warning text and a Runnable;
                    // that Runnable opens LiveConnectionActivity as the requesting side with no
                    // transition animation.
                    if (accountParcelable.isPhoneGuys()) {
                        Utils.checkIfOKToRecord(ChatScreenActivity.this, title, content, new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(ChatScreenActivity.this, LiveConnectionActivity.class);
                                intent.putExtra("accountParcelable", accountParcelable);
                                intent.putExtra("requestor", true);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                            }
                        }, 51);
                    } else if (accountParcelable.isAppGuys()) {
                        // An app partner that cannot connect live gets an incompatibility popup
                        // instead.
                        if (accountParcelable.canConnectLive()) {
                            Utils.checkIfOKToRecord(ChatScreenActivity.this, title, content, new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("Sending", "LiveRequest");
                                    Intent intent = new Intent(ChatScreenActivity.this, LiveConnectionActivity.class);
                                    intent.putExtra("accountParcelable", accountParcelable);
                                    intent.putExtra("requestor", true);
                                    startActivity(intent);
                                }
                            }, 51);
                        } else {
                            Utils.errorPopup(incompatibleTxt, ChatScreenActivity.this);
                        }
                    }
                    break;
                case POSITION_IVR_SEND_AUDIO:

                    // A partner status of 2 shows an offline notice instead of the recorder;
                    // Cancel is hidden, so OK is the only button.
                    if (mChatPartner.getStatusInt() == 2) {
                        // Cleared so the OK handler's null check skips re-showing an earlier
                        // dialog; OK then only closes the notice unless mExtrasDialog is
                        // reassigned meanwhile.
                        mExtrasDialog = null;
                        textView.setText(mChatPartner.getProfileName() + " " + getString(R.string.user_offline));
                        aCancel.setVisibility(View.GONE);
                        aOk.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                d.dismiss();
                                if (mExtrasDialog != null) {
                                    mExtrasDialog.show(mFragmentManager, TAG_EXTRAS_DIALOG);
                                }
                            }
                        });
                        d.show();

                        break;
                    }

                    // Accounts with Credit.isMale() whose profile asks for it confirm credit use
                    // first; the warning's confirm runs onPositiveDialogClick, which opens the
                    // recorder.
                    if (Credit.INSTANCE.isMale() && AppData.INSTANCE.userProfile.showCreditUseWarning()) {
                        mExtrasDialog = new CreditUseWarning();
                        ((CreditUseWarning) mExtrasDialog).setContentText(R.string.credit_use_warning);
                        ((CreditUseWarning) mExtrasDialog).setOnPositiveClick(onPositiveDialogClick);
                        mExtrasDialog.show(mFragmentManager, TAG_EXTRAS_DIALOG);
                    } else {
                        onPositiveDialogClick.onClick();
                    }
                    break;

                default:
                    // A menu array with more items than the positions handled ends here with an
                    // exception.
                    throw new IndexOutOfBoundsException("this item position is not handled");
            }
        }

        /**
         * Full app menu: location, photo, audio, video, library pick, clear history and block.
         */
        private void switchApp(int position, final Dialog d) {
            switch (position) {
                case POSITION_SEND_LOCATION:
                    textView.setText(getResources().getString(R.string.location_show));
                    // Cancel closes the question and returns to whatever mExtrasDialog holds, as
                    // set in onItemClick.
                    aCancel.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            d.dismiss();
                            mExtrasDialog.show(mFragmentManager, TAG_EXTRAS_DIALOG);
                        }
                    });
                    aOk.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            d.dismiss();
                            // When the UPDATE_MY_LOCATION setting is the string 0, only the
                            // disabled-location error opens and nothing is sent.
                            if ("0".equals(AppData.getInstance().preferencesSettings.getStringForKey(PreferencesSettings.UPDATE_MY_LOCATION))) {
                                Utils.openInAppLocationDisabledError(ChatScreenActivity.this);
                            } else
                            // If the user doesn't have location on server or if location has expired, let's update it
                            if (mUserProfile.isLocationUpdateRequired(true)) {
                                // The update offer does not block: the code below runs at once
                                // with the stored coordinates, so a started UpdateLocationTask
                                // only affects later sends.
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChatScreenActivity.this);
                                alertDialog.setIcon(android.R.drawable.ic_dialog_alert).setTitle("Location Update")
                                        .setMessage("Your location hasn't been determined" + " yet or there was a problem in the" + " last attempt.\n\n"
                                                + " Would you like to try to retrieve" + " your location now?").setNegativeButton
                                        ("No, Thanks", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).setPositiveButton("Yes, Please", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        UpdateLocationTask updateLocation = new UpdateLocationTask(ChatScreenActivity.this,
                                                AppData.getInstance().userProfile);
                                        updateLocation.execute();
                                    }
                                }).show();
                            }
                            try {
                                // Either parse can fail on its own; a failure keeps that field's
                                // previous value.
                                latitude = Double.parseDouble(mUserProfile.latitude());
                                longitude = Double.parseDouble(mUserProfile.longitude());
                            } catch (Exception ex) {
                                /*
                                 * For either format errors or any other errors, we want to give a single, consistent errormessage.
                                 */
                            }
                            // 0,0 is treated as no location found: it raises the alert and nothing is sent.
                            if (latitude == 0 && longitude == 0) {
                                Utils.alert(ChatScreenActivity.this, MyApplication.getResString(R.string.oops), MyApplication
                                        .getResString(R.string.location_could_not_be_found));
                                return;
                            }
                            // Each coordinate is written with five decimals and a decimal point
                            // in every locale, so 52.520008 and 13.404954 become "52.52001,13.40495".
                            Message outgoingMessage = createOutgoingMessage(Message.MessageType.LOCATION, String.format(Locale.US, "%.5f,%.5f", latitude, longitude));
                            // postTextMessage ignores a null message, which createOutgoingMessage
                            // returns for a non-numeric account ID.
                            postTextMessage(outgoingMessage);

                        }
                    });
                    d.show();
                    break;
                case POSITION_TAKE_PHOTO:
                    // The camera writes into this URI; onActivityResult reads the same file back
                    // for request code 100.
                    Uri outputFileUri = Utils.getOutputMediaFileUri(101, ChatScreenActivity.this);

                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

                    startActivityForResult(cameraIntent, 100);
                    break;
                case POSITION_SEND_AUDIO:
                    // The credit warning for this item was already offered in onItemClick, so the
                    // recorder opens directly.
                    startVoiceMessageRecorder(false);
                    break;
                case POSITION_SEND_VIDEO:
                    // The recorder's result comes back as request code 102, and the file is read
                    // from Utils.getOutputMediaFile(204).
                    Intent videoIntent = new Intent(ChatScreenActivity.this, VideoRecorderActivity.class);
                    videoIntent.putExtra("type_video", 204);
                    startActivityForResult(videoIntent, 102);
                    break;
                case POSITION_CHOOSE_FROM_LIBRARY:
                    // Any image picker may answer; its URI is resolved in onActivityResult under
                    // code 103.
                    Intent pickIntent = new Intent(Intent.ACTION_PICK);
                    pickIntent.setType("image/*");
                    startActivityForResult(pickIntent, 103);
                    break;
                case POSITION_CLEAR_CHAT_HISTORY:
                    // Confirmation before deleting the stored history with this partner.
                    textView.setText(getResources().getString(R.string.delete_chat_history));
                    aCancel.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            d.dismiss();
                            mExtrasDialog.show(mFragmentManager, TAG_EXTRAS_DIALOG);
                        }
                    });
                    aOk.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            d.dismiss();
                            // Deletes the partner's stored history first; crossFadeDeleteMessages
                            // then clears the visible rows once its fade ends.
                            MessagesDatabaseHelper messagesDatabaseHelper = new MessagesDatabaseHelper(ChatScreenActivity.this);
                            messagesDatabaseHelper.deleteHistoryWithUser(mChatPartner.getAccountID());
                            crossFadeDeleteMessages();

                        }
                    });
                    d.show();
                    break;
                // Opens a second dialog with the block choices.
                case POSITION_BLOCK_USER:
                    openBlockUserOptions();
                    break;
                default:
                    throw new IndexOutOfBoundsException("this item position is not handled");
            }
        }
    }

    /**
     * On Media type selection
     */
    private class OnMediaMenuFinished implements BaseTask.OnPostExecuteListener {

        /**
         * Type of the message to create, and the request code that tells which response field
         * holds its data.
         */
        private final Message.MessageType type;
        private final int requestCode;

        public OnMediaMenuFinished(final Message.MessageType type, final int requestCode) {
            this.type = type;
            this.requestCode = requestCode;
        }

        @Override
        public void onFinish(Response response) {

            // On success the sent media becomes a local outgoing message; on failure only the
            // server's error is shown.
            if (response.isOK()) {
                final MessagesDatabaseHelper dbHelper = new MessagesDatabaseHelper(ChatScreenActivity.this);

                String messageData = null;
                // Photos (100 camera, 103 library) use the picture reference from the response's
                // media object; audio (101) and video (102) use the response URL.
                switch (requestCode) {
                    case 100:
                    case 103:
                        messageData = response.getMedia().getPicture();
                        break;
                    case 101:
                    case 102:
                        messageData = response.getUrl();
                        break;
                    default:
                        break;
                }
                final Message message = createOutgoingMessage(type, messageData);
                // The database insert runs on its own thread, so the list update below does not
                // wait for it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        dbHelper.addSingleMessage(message);
                    }
                }).start();
                // Unlike text messages, media messages reach the list only after the upload has
                // succeeded.
                message.setIsNew(true);
                mListAdapter.addMessage(message);
                // Same balance update as mTextMessageListener, for Credit.isMale() accounts only.
                if (Credit.INSTANCE.isMale()) {
                    Credit.INSTANCE.setBalance(response.getBalanceCredit());
                    if (Credit.INSTANCE.isCreditLow()) {
                        showCreditLowWarning();
                    }
                }
            } else {
                Utils.errorPopup(response.getError(), ChatScreenActivity.this);
            }
        }
    }

    /**
     * Fetches the conversation without an inbox account.
     */
    private void retrieveNewChatMessages() {
        retrieveNewChatMessages(null);
    }

    private void retrieveNewChatMessages(final NetResponse.Account account) {
        // mLoadOldMessages is true only for the first fetch; the partner's voice-only flag is
        // passed along with the account ID.
        GetMessageTask getMessageTask = new GetMessageTask(this, mChatPartner.getAccountID(), mChatPartner.isPhoneGuys(), mLoadOldMessages);
        getMessageTask.setOnPostExecuteListener(new BaseTask.OnPostExecuteListener() {

            @Override
            public void onFinish(Response response) {
                // Messages returned by the server; an empty list adds nothing, but the steps below
                // still run.
                final List<Message> list = response.getMessages();
                int size = list.size();
                if (size > 0) {
                    // For voice-only partners, any row already in the list with the same id as a
                    // fetched message is removed first, so a repeated fetch replaces it instead of
                    // showing it twice; other partners get the batch added as is.
                    if (mChatPartner.isPhoneGuys()) {
                        for (Message message : list) {
                            List<Message> messagesFound = Message.findAllById(mListAdapter.getItems(), message.getId());
                            if (!messagesFound.isEmpty()) {
                                mListAdapter.removeAllById(message.getId());
                            }
                        }
                    }
                    mListAdapter.addBatchOfMessages(list);
                }
                // App partners are handed back to the caller as a RESULT_OK result after every
                // fetch.
                if (mChatPartner.isAppGuys()) {
                    Intent intent = new Intent();
                    intent.putExtra("accountParcelable", mChatPartner);
                    setResult(RESULT_OK, intent);
                }

                // Only the first fetch removes the spinner; later fetches leave the views as they
                // are.
                if (mLoadOldMessages) {
                    mLoadOldMessages = false;
                    crossFadeSpinner();
                }
                // Texts queued before loading are posted now, oldest first: "hi" then "ok" queued
                // while loading go out as two messages in that order.
                if (waitingMessage.size() > 0) {
                    for (String s : waitingMessage) {
                        postTextMessage(createOutgoingMessage(Message.MessageType.TEXT, s));
                    }
                    waitingMessage.clear();
                }
                // Set after the flush, on the main thread, so no new send can slip in between the
                // flush and the flag.
                conversationLoaded = true;
            }
        });
        getMessageTask.executeParallel();
        // Set when the task starts, not when it finishes, so a quick pause and resume does not
        // start a second load.
        messageTaskQueued = true;
    }

    /**
     * Partner of this conversation, as passed in the launching intent.
     */
    public AccountParcelable getChatPartner() {
        return mChatPartner;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_edit_text_message_input:
                // A voice-only partner's field takes no typing, so a tap records instead:
                // credit-empty accounts get the empty-credit dialog, and others go through the
                // send-audio path with its offline and warning checks.
                if (mChatPartner.isPhoneGuys()) {

                    if (Credit.INSTANCE.isMale() && Credit.INSTANCE.isCreditEmpty()) {
                        mExtrasDialog = new CreditEmptyDialog();
                        mExtrasDialog.show(mFragmentManager, TAG_EXTRAS_DIALOG);
                        break;
                    }
                    new DialogItemClick(POSITION_IVR_SEND_AUDIO).onClick();
                }
                break;
            case R.id.chat_button_back:
                onBackPressed();
                break;
            case R.id.chat_button_messages:
                // Result code 4 is set before leaving, replacing any earlier result.
                setResult(4);
                onBackPressed();
                break;
            case R.id.chat_button_more:
                // The keyboard is hidden before the menu opens.
                hideKeyboard(this);

                // Credit-empty accounts with Credit.isMale() get the empty-credit dialog and no
                // menu.
                if (Credit.INSTANCE.isMale() && Credit.INSTANCE.isCreditEmpty()) {
                    mExtrasDialog = new CreditEmptyDialog();
                    mExtrasDialog.show(mFragmentManager, TAG_EXTRAS_DIALOG);
                    break;
                }

                // The menu array follows the partner type and must line up with the matching
                // POSITION constants.
                if (mChatPartner.isPhoneGuys()) {
                    mExtrasDialog = new ChatScreenExtrasDialog(R.array.chat_screen_media_menu_options_ivr);
                } else {
                    mExtrasDialog = new ChatScreenExtrasDialog(R.array.chat_screen_media_menu_options);
                }
                mExtrasDialog.show(mFragmentManager, TAG_EXTRAS_DIALOG);
                break;
            case R.id.chat_button_send:
                hideKeyboard(this);
                // Sending needs a connection; offline, only a toast is shown and the text stays in
                // the field.
                if (!Utils.isOnline(this)) {
                    Utils.toast(getResources().getString(R.string.no_internet), this);
                    break;
                }

                if (Credit.INSTANCE.isMale() && Credit.INSTANCE.isCreditEmpty()) {
                    mExtrasDialog = new CreditEmptyDialog();
                    mExtrasDialog.show(mFragmentManager, TAG_EXTRAS_DIALOG);
                    break;
                }

                // The warning's confirm posts the text, and without the warning it is posted at
                // once. The text is read when onPositiveClick runs, so edits made while the
                // warning is open are what gets sent.
                if (Credit.INSTANCE.isMale() && AppData.INSTANCE.userProfile.showCreditUseWarning()) {
                    mExtrasDialog = new CreditUseWarning();
                    ((CreditUseWarning) mExtrasDialog).setContentText(R.string.credit_use_warning);
                    ((CreditUseWarning) mExtrasDialog).setOnPositiveClick(onPositiveClick);
                    mExtrasDialog.show(mFragmentManager, TAG_EXTRAS_DIALOG);
                } else {
                    onPositiveClick.onClick();

                }

                break;
            default:
                break;
        }
    }

    private CreditUseWarning.OnPositiveClick onPositiveClick = new CreditUseWarning.OnPositiveClick() {
        @Override
        public void onClick() {
            // Before the first fetch returns, the text is queued and the field cleared instead of
            // posting.
            if (conversationLoaded) {
                postTextMessage(createOutgoingMessage(Message.MessageType.TEXT, mEditTextMessageInput.getText().toString()));
            } else {
                waitingMessage.add(mEditTextMessageInput.getText().toString());
                mEditTextMessageInput.setText("");
            }
        }
    };

    /**
     * Static so any activity can hide its keyboard; here it runs before the menu opens and before
     * sending.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        // Find the currently focused view, so we can grab the correct window
        // token from it.
        View view = activity.getCurrentFocus();
        // If no view currently has focus, create a new one, just so we can grab
        // a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Builds a local outgoing message from this user to the partner, or returns null when either
     * account ID is not a decimal integer.
     */
    private Message createOutgoingMessage(Message.MessageType messageType, String messageData) {
        int sourceUserId = -1;
        int targetUserId = -1;

        try {
            // A null or non-numeric ID throws NumberFormatException, and the method returns null.
            sourceUserId = Integer.parseInt(mUserProfile.accountID());
            targetUserId = Integer.parseInt(mChatPartner.getAccountID());
        } catch (NumberFormatException ex) {
            return null;
        }
        // An ID that parses to -1, such as "-1", is refused as well, since it cannot be told apart
        // from the starting value.
        if (sourceUserId == -1 || targetUserId == -1) {
            return null;
        }

        // id, isNew and local id start at 0; postTextMessage later marks the message new, and the
        // timestamp comes from DatePreference.
        return new Message(0, /* id */
                sourceUserId, /* sourceUserId */
                targetUserId, /* targetUserId */
                messageType,/* type */
                messageData, /* data */
                0, /* isNew */
                DatePreference.timeInsertedServerSideStyling(), /* date and time */
                0, /* local_id started from 0 */
                Message.Direction.OUTGOING);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs for typed and programmatic changes alike, so clearing the field after a send
        // disables Send again.
        mButtonSend.setEnabled(s.length() > 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // mExtrasDialog is reset to a fresh menu here because the Cancel buttons in switchApp
        // re-show mExtrasDialog. Clear history bypasses the warning below, so for it it is still
        // this menu when Cancel is pressed (after the warning, location's Cancel shows the warning).
        if (mChatPartner.isPhoneGuys()) {
            mExtrasDialog = new ChatScreenExtrasDialog(R.array.chat_screen_media_menu_options_ivr);
        } else {
            mExtrasDialog = new ChatScreenExtrasDialog(R.array.chat_screen_media_menu_options);
        }
        // The menu, or any dialog shown under the same tag, is closed before the pick is acted on.
        Fragment prev = mFragmentManager.findFragmentByTag(TAG_EXTRAS_DIALOG);
        if (prev != null) {
            DialogFragment df = (DialogFragment) prev;
            df.dismiss();
        }

        // Offline, the pick is dropped after the menu has closed.
        if (!Utils.isOnline(this)) {
            Utils.toast(MyApplication.getResString(R.string.no_internet), this);
            return;
        }

        if (Credit.INSTANCE.isMale() && AppData.INSTANCE.userProfile.showCreditUseWarning()) {
            // Every IVR item skips this warning (the IVR send-audio item shows its own inside
            // switchIvr); of the app menu, only clear history and block skip it.
            if (mChatPartner.isPhoneGuys() || position == POSITION_BLOCK_USER || position == POSITION_CLEAR_CHAT_HISTORY) {
                new DialogItemClick(position).onClick();
            } else {
                // The pick runs only as the warning's confirm action.
                mExtrasDialog = new CreditUseWarning();
                ((CreditUseWarning) mExtrasDialog).setContentText(R.string.credit_use_warning);
                ((CreditUseWarning) mExtrasDialog).setOnPositiveClick(new DialogItemClick(position));
                mExtrasDialog.show(mFragmentManager, TAG_EXTRAS_DIALOG);
            }

        } else {
            // Without the warning, every pick runs at once.
            new DialogItemClick(position).onClick();
        }
    }

    /**
     * Open the second dialog for block user options
     */
    private void openBlockUserOptions() {
        // Second dialog, built like the question dialog: transparent, full screen, cancelled by a
        // tap outside.
        final Dialog blockDialog = new Dialog(this);
        blockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        blockDialog.setContentView(R.layout.dialog_with_listview);
        blockDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        blockDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        blockDialog.setCanceledOnTouchOutside(true);

        Button blockCancel = (Button) blockDialog.findViewById(R.id.dialog_media_cancel);
        ListView blockListView = (ListView) blockDialog.findViewById(R.id.dialog_media_listview);
        TextView dialTitle = (TextView) blockDialog.findViewById(R.id.dialog_media_title);

        // Block choices from live_chat_block_click; position 1 is the one that reports.
        String[] content = getResources().getStringArray(R.array.live_chat_block_click);
        final ArrayAdapter<String> adapter;

        adapter = new ChatScreenExtraAdapter(this, content);
        final AccountParcelable accountParcelable = mChatPartner;

        dialTitle.setText(getString(R.string.block_title, accountParcelable.getProfileName()));
        blockListView.setAdapter(adapter);
        blockListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            /**
             * Block user or report user
             *
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Block and report (position 1) reports the most recent incoming IVR message in the
                // list, or with none the member; Block (position 0) reports nothing.
                List<Message> ivrMessages = Message.findAllByType(mListAdapter.getItems(), Message.MessageType.IVR);
                List<Message> ivrIncoming = Message.findAllByDirection(ivrMessages, Message.Direction.INCOMING);
                final Message lastMessage;
                if (!ivrIncoming.isEmpty()) {
                    // The last match in list order is taken as the most recent.
                    lastMessage = ivrIncoming.get(ivrIncoming.size() - 1);
                } else {
                    lastMessage = null;
                }
                Log.d(TAG, "blocking lastMessage: " + lastMessage);
                // The block request gets the partner and true, and is then set up to report before
                // it runs.
                DoProfileBlock doProfileBlock = new DoProfileBlock(accountParcelable, true);

                if (position == 1 && lastMessage != null) {

                    /*
                     * Report the last incoming IVR message from this user.
                     */
                    doProfileBlock.reportMessage(lastMessage.getData());
                } else if (position == 1) {
                    doProfileBlock.reportGreeting(true);
                }
                doProfileBlock.setOnPostExecuteListener(new DoProfileBlock.OnPostExecuteListener() {

                    @Override
                    public void onFinish() {
                        Utils.toast(getString(R.string.user_blocked, accountParcelable.getProfileName()), ChatScreenActivity.this);
                    }
                });
                // The request runs while the dialog closes and the chat finishes; the toast comes
                // from the listener when the request completes.
                doProfileBlock.execute();
                blockDialog.dismiss();
                ChatScreenActivity.this.finish();
            }
        });
        // Cancel only closes this dialog; the chat stays open.
        blockCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blockDialog.dismiss();
            }
        });
        blockDialog.show();
    }

    /**
     * This Fragment handles the click options in Chat Screen
     */
    public static class ChatScreenExtrasDialog extends DialogFragment implements View.OnClickListener {

        private ArrayAdapter<String> mItemsAdapter;
        private String[] mItems;
        private int stringArray;


        private ListView mDialogListView;
        private FrameLayout mParentView;
        private Button mCancelButton;
        private AdapterView.OnItemClickListener mListener;

        /** The framework's constructor: the array comes back from the arguments. */
        public ChatScreenExtrasDialog() {
            super();
        }

        /**
         * array is a string-array resource id, and its item order must match the POSITION
         * constants. It is kept in the arguments, so a menu made again after a rotation or a
         * restore lists the same items.
         */
        public ChatScreenExtrasDialog(int array) {
            super();
            stringArray = array;
            Bundle arguments = new Bundle();
            arguments.putInt("stringArray", array);
            setArguments(arguments);
        }

        /**
         * The host must be a ChatScreenActivity: list clicks go to its onItemClick, and any other
         * host fails here with ClassCastException.
         */
        @Override
        public void onAttach(Activity activity) {
            // Item clicks are delivered to the hosting ChatScreenActivity
            mListener = (ChatScreenActivity) activity;
            super.onAttach(activity);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Init the Chat Options Array
            stringArray = getArguments().getInt("stringArray");
            // Items are loaded from the resource id kept in the arguments, before super.onCreate.
            mItems = getActivity().getResources().getStringArray(stringArray);

            mItemsAdapter = new ChatScreenExtraAdapter(getActivity(), mItems);
            super.onCreate(savedInstanceState);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Dialog d = new Dialog(getActivity());
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);

            d.setContentView(R.layout.dialog_with_listview);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            // Full-screen window: taps on the frame around the list land on mParentView and close
            // the menu.
            d.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            d.setCanceledOnTouchOutside(true);

            mParentView = (FrameLayout) d.findViewById(R.id.dialog_with_listview_parent_view);


            mCancelButton = (Button) d.findViewById(R.id.dialog_media_cancel);
            mDialogListView = (ListView) d.findViewById(R.id.dialog_media_listview);
            mDialogListView.setAdapter(mItemsAdapter);
            // List clicks go straight to the activity, whose onItemClick closes this dialog by its
            // tag.
            mDialogListView.setOnItemClickListener(mListener);
            mParentView.setOnClickListener(this);
            mCancelButton.setOnClickListener(this);


            return d;
        }

        @Override
        public void onClick(View v) {
            // dismiss if the parent listview or the cancelButton are clicked

            dismiss();

        }

    }

    /**
     * Simple array adapter to populate options in chat screen
     *
     */
    public static class ChatScreenExtraAdapter extends ArrayAdapter<String> {

        public ChatScreenExtraAdapter(Context context, String[] items) {
            // Resource 0 is passed because getView inflates its own row layout.
            super(context, 0, items);
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call and filled with the item text in its item view.
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.dialog_listview_item, null);
            TextView textView = (TextView) view.findViewById(R.id.item);
            textView.setText(getItem(position));
            return view;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The FlurryAgent analytics session spans onStart to onStop.
        FlurryAgent.onStartSession(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }


    /**
     * On Info Received
     *
     */
    public class InfoReceiverInChatScreen extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Extract data included in the Intent
            Info info = intent.getParcelableExtra("responseParcelable");
            // Broadcasts without an Info extra are ignored.
            if (info == null) {
                return;
            }

            Log.d(TAG, "info: " + info);
            // Check if badges are empty or set the number
            if (info.getNewMsgCount() > 0) {

                // Set number on the view annotation
                mNewMessagesBadge.setVisibility(View.VISIBLE);
                // The badge shows the broadcast's count, or is hidden when the count is 0 or less.
                mNewMessagesBadge.setText(String.valueOf(info.getNewMsgCount()));

            } else {
                mNewMessagesBadge.setVisibility(View.GONE);
            }
            // The inbox is fetched only when the count changes: 0 then 3 fetches, 3 again does
            // not, and 3 then 0 fetches as well.
            if (newMessageCount != info.getNewMsgCount()) {
                GetNewMessagesTask getNewMessagesTask = new GetNewMessagesTask(ChatScreenActivity.this);
                getNewMessagesTask.setOnPostExecuteListener(new NewMessagesListener());
                getNewMessagesTask.executeParallel(0);
            }
            // Stored after the check, so the next broadcast is compared against this one.
            newMessageCount = info.getNewMsgCount();
        }
    }

    /**
     * Get the new messages from inbox and register the proper click-able callback
     *
     */
    public class NewMessagesListener implements GetNewMessagesTask.OnPostExecuteListener {

        @Override
        public void onFinish(SparseArray<List<NetResponse.Account>> sparseArray) {

            // Nothing happens without inbox data or a partner ID.
            if (sparseArray == null || TextUtils.isEmpty(mChatPartner.getAccountID())) {
                return;
            }
            // Looks up this partner, by the partner's numeric ID, in the list stored under key 0.
            final NetResponse.Account account = NetResponse.Account.findByUserId(sparseArray.get(0),
                    Integer.parseInt(mChatPartner.getAccountID()));
            if (account != null) {
                Log.d(TAG, "Found account in inbox, checking if it's new, account: " + account.getMessage());
                // The count arrives as a string; a non-numeric value throws here.
                final int newMsgCount = Integer.parseInt(account.getNew_msg_count());
                if (newMsgCount > 0) {
                    // Voice-only partners first download the message file off the main thread and
                    // then fetch on the main thread; other partners fetch at once.
                    if (mChatPartner != null && mChatPartner.isPhoneGuys()) {
                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... params) {
                                Log.d(TAG, "[IVR FLOW:NewMessagesListener] Account is new since newMsgCount" + " > 0, newMsgCount: " + newMsgCount);
                                FileLoader loader = new FileLoader(getApplication());
                                try {
                                    loader.download(account.getMessage());
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                // The fetch starts only after the download attempt has ended,
                                // whether it succeeded or not.
                                retrieveNewChatMessages(account);
                            }

                            ;
                        }.execute();
                    } else {
                        retrieveNewChatMessages();
                    }
                }
            }
        }
    }

}
