/*
 * Loads one account's profile and fills a ProfileViewFragment's views with it, as an AsyncTask
 * that fetches on a worker thread and binds on the UI thread. It either fetches the account from
 * the REST endpoint in doInBackground or, when built with an AccountParcelable, skips the network
 * and binds that parcelable instead. onPostExecute turns the result into an AccountParcelable and
 * stores it on the fragment. It then sets the status, panels, greeting, pictures, detail rows and
 * click listeners, and finally hands the parcelable to passData. The refresh dialog shows only
 * when setAccountID was called before the task starts; executeParallel runs the task on the shared
 * thread pool.
 */
package com.MIVEVEX.chatapp.activities.profileActivity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.activities.LiveConnectionActivity;
import com.MIVEVEX.chatapp.activities.ProfileActivity;
import com.MIVEVEX.chatapp.activities.profilePicture.ProfilePictureGestureListener;
import com.MIVEVEX.chatapp.fontedViews.TextViews;
import com.MIVEVEX.chatapp.helpers.CustomWidgetProgressBar;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.MIVEVEX.chatapp.utils.ButtonHighlighterOnTouchListener;
import com.MIVEVEX.chatapp.utils.Utils;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Parameters are the account id and an optional data type, progress is unused, and the result is
 * the parsed account or null.
 */
public class GetProfileTask extends AsyncTask<String,  Void, NetResponse.Account> {

    private static final String TAG = "GetProfileTask";

    /**
     * Held weakly so a pending task does not keep a destroyed fragment alive; onPostExecute stops
     * early once the reference has been cleared.
     */
    private WeakReference<Fragment> weakFragment;
    /**
     * Created in the constructor and shown in onPreExecute only for a known id. It is dismissed in
     * onPostExecute, and the success path then sets the field to null.
     */
    private ProgressDialog refreshDialog;
    /**
     * Set by setAccountID before execution to decide whether the dialog shows, then overwritten by
     * the first id in doInBackground and read again at the end of onPostExecute.
     */
    private String accountID;
    /**
     * When non-null, the network fetch is skipped and this parcelable is bound as it is.
     */
    AccountParcelable ap;
    NetConnection netConnection;

    /**
     * The fragment must already be attached when the task is built, because the dialog takes the
     * fragment's activity as its context here.
     */
    public GetProfileTask(Fragment profileViewFragment, AccountParcelable accountParcelable){
        weakFragment = new WeakReference<>(profileViewFragment);
        refreshDialog = new ProgressDialog(weakFragment.get().getActivity());
        this.ap = accountParcelable;
        netConnection = NetConnection.getInstance();
    }

    @Override
    protected void onPreExecute() {
        refreshDialog.setMessage("Refreshing..");
        refreshDialog.setCancelable(true);
        refreshDialog.setTitle("");
        try {
            // Only a fetch by a known id shows the dialog; a task with no id set runs without it.
            // Exceptions from show are logged and the task carries on.
            if (this.accountID != null && !TextUtils.isEmpty(this.accountID)){
                refreshDialog.show();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: ", e);
        }
    }

    /* Set the AccountID */
    public void setAccountID(String accountID) {
        // Must be called before executeParallel, because onPreExecute reads this value to decide
        // on the dialog.
        this.accountID = accountID;
    }

    /* Background thread code */
    private static boolean DEBUG = false;
    /**
     * Filled in onPostExecute and read later by the global layout listener, which runs after
     * onPostExecute has returned.
     */
    private Resources resources;
    @Override
    protected NetResponse.Account doInBackground(String... ids) {

        // A task built with a parcelable returns null here. onPostExecute then falls back to that
        // parcelable instead of reporting a failure.
        if (this.ap != null){
            //no need to fetch if we already have
            return null;
        }

        // Callers must pass at least one id, because this read is outside the try block; the value
        // may be empty.
        this.accountID = ids[0];
        boolean isFetchingIVRGreet = false;
        // A second argument equal to the IVR type value selects the IVR data type. Any other
        // value, a null, or no second argument selects the user type.
        if (ids.length == 2){
            if (ids[1] != null && ids[1].equals(NetResponse.GetUserDataType.IVR.getValue())){
                isFetchingIVRGreet = true;
            }
        }
        String type = null;
        if (isFetchingIVRGreet){
            type = NetResponse.GetUserDataType.IVR.getValue();
        }else{
            type = NetResponse.GetUserDataType.USER.getValue();
        }
        NetResponse.Account netResponse = null;
        UserProfile userProfile = AppData.getInstance().userProfile; // tho we might not use this...
        // [REST]
        try {

            String endpoint = "/account";
            // An empty or null id asks for the bare /account endpoint; otherwise the id is
            // appended, so id 42 gives /account/42.
            if (!TextUtils.isEmpty(accountID)){
                endpoint = "/account/"+accountID+"";
            }

            // the type tells the server which kind of account the id belongs to
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("type", type));
            String json = netConnection.get(endpoint, nvps, "https://api2.service.example");
            // Gson maps the JSON body onto NetResponse.Account, ignoring fields it does not know
            // and leaving missing ones at their defaults.
            netResponse = new Gson().fromJson(json, NetResponse.Account.class);

            Log.i(TAG, "[profile] netResponse: "+netResponse.toString());

            Log.i(TAG, "[profile] toServer: "+endpoint+" type: "+type+" account_id: "+accountID+"");
            Log.i(TAG, "[profile] fromServer: "+netResponse);
            // an error reply ({"error": ...}, e.g. no such member) names no account
            if (netResponse.account_id == null) netResponse = null;

        } catch (Exception e) {
            // Any exception in the request, parsing or logging is printed and swallowed. The
            // method then returns whatever netResponse held, which is null if parsing had not
            // completed.
            e.printStackTrace();
        }
        return netResponse;
    }

    @Override
    protected void onPostExecute(NetResponse.Account netResponse) {
        // get a reference to the fragment if it is still there
        final ProfileViewFragment profileViewFragment = (ProfileViewFragment) weakFragment.get();

        // Cleared first so that a detached fragment leaves it null and the check below returns.
        resources = null;
        // A fragment that has been collected or is no longer added ends the method before any
        // view, listener or the dialog is touched.
        if (profileViewFragment == null){
            return;
        }
        if (profileViewFragment.isAdded()){
            resources = profileViewFragment.getResources();
        }

        if (resources == null) return;
        // build the parcelable from the response,
        //or else use the one we were given.
        final AccountParcelable accountParcelable;
        if (netResponse != null){
            if(netResponse == null) return;

            // A fetched account is converted through Utils and replaces whatever parcelable the
            // fragment held.
            accountParcelable = Utils.createAccountParcelable(netResponse, -1);
            profileViewFragment.accountParcelable = accountParcelable;
        }else{
            // With no fetched account, the constructor's parcelable is used; it is null when a
            // fetch by id failed, which leads to the error popup below.
            accountParcelable = this.ap;
            profileViewFragment.accountParcelable = accountParcelable;
            netResponse = null;
        }

        if (accountParcelable == null) {
            // nothing was fetched: the refresh dialog goes and the user is told
            if (this.refreshDialog != null && this.refreshDialog.isShowing()) {
                this.refreshDialog.dismiss();
            }
            Utils.errorPopup("There seems to be a problem communicating with the server. Please try your action again", profileViewFragment.getActivity());
            return;
        }
        if(DEBUG) Log.i(TAG, "[profileView] GetProfileTask accountParcelable: " + accountParcelable.isPositionEmpty());
        // set stuff
        profileViewFragment.thisProfileIsBlocked = accountParcelable.getBlocked();
        profileViewFragment.thisProfileIsHotlisted = accountParcelable.getHotlist();

        if (profileViewFragment.thisProfileIsHotlisted) {
            profileViewFragment.profileHotlist.setImageResource(R.drawable.icon_favorite);
        } else {
            profileViewFragment.profileHotlist.setImageResource(R.drawable.icon_favorite_remove);
        }
        // Read here only for the distance unit used in the top panel further down.
        UserProfile userProfile = AppData.getInstance().userProfile;

        // App-user profiles hide this picture view; for them setupPictures runs further down
        // instead.
        if (accountParcelable.isAppGuys()){
            profileViewFragment.profilePicture.setVisibility(View.GONE);
        }else{
            profileViewFragment.profilePicture.setVisibility(View.VISIBLE);
        }

        // The text is set before the listener is added, so the measured height the listener reads
        // includes the new message.
        profileViewFragment.profileStatusMessage.setText(accountParcelable.getStatusMessage());
        // Sizing waits for a layout pass because the status message's height is known only once it
        // has been measured.
        profileViewFragment.profileStatusMessage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                if (profileViewFragment != null && profileViewFragment.getActivity() != null) {
                    TextViews.RobotoLight profileStatusMessage = (TextViews.RobotoLight) profileViewFragment.profileStatusMessage;
                    float mDensityScale = resources.getDisplayMetrics().density;
                    int profile_top_info_height = (int) profileViewFragment.getResources().getDimension(R.dimen.profile_top_info_height);
                    int profile_top_info_padding = (int) profileViewFragment.getResources().getDimension(R.dimen.profile_top_info_padding);
                    // calculate the height
                    int height = profile_top_info_height + profile_top_info_padding + profile_top_info_padding;

                    ViewGroup.LayoutParams layoutParams = profileViewFragment.profileBottomPanel.getLayoutParams();
                    // expand the panel to fit the status message when there is one.
                    if (accountParcelable.getStatusMessage() != null && !accountParcelable.getStatusMessage().equals("")) {
                        // Example with density 2, info height 40px and padding 8px: the base is 40
                        // + 8 + 8 = 56px. A 60px message adds 60 + 34 for 150px in total, while a
                        // null or empty message leaves 56px.
                        profileViewFragment.profileBottomPanelMinHeight = profileStatusMessage.getHeight() + height + (int) (mDensityScale * 17);
                    } else {
                        profileViewFragment.profileBottomPanelMinHeight = height;
                    }
                    layoutParams.height = profileViewFragment.profileBottomPanelMinHeight;
                    profileViewFragment.profileBottomPanel.setLayoutParams(layoutParams);
                    // The listener removes itself after one successful sizing, so later layout
                    // passes do not resize the panel again.
                    profileStatusMessage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        // live connection: set visibility and set onlicklisteners
        profileViewFragment.profileIVRLiveConnect.setVisibility(View.VISIBLE);
        // Phone users always go through checkIfOKToRecord. App users do so only when
        // canConnectLive, and otherwise get an error popup. An account of neither kind gets no
        // action.
        profileViewFragment.profileIVRLiveConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (accountParcelable.isPhoneGuys()){
                    profileViewFragment.checkIfOKToRecord("Sending a Live Request", "You need to have a voice greeting before sending a Live Request. Would you like to record one now?", new Runnable(){
                        public void run(){
                            // Runs only if checkIfOKToRecord lets the request go ahead; the live
                            // activity receives this parcelable and requestor set to true.
                            Intent liveConnectionActivity = new Intent(profileViewFragment.getActivity(), LiveConnectionActivity.class);
                            liveConnectionActivity.putExtra("accountParcelable", accountParcelable);
                            liveConnectionActivity.putExtra("requestor", true);
                            profileViewFragment.startActivity(liveConnectionActivity);
                        }
                    }, 51);
                    return;
                } else if (accountParcelable.isAppGuys()){
                    if (accountParcelable.canConnectLive()){
                        profileViewFragment.checkIfOKToRecord("Sending a Live Request", "You need to have a voice greeting before sending a Live Request. Would you like to record one now?", new Runnable(){
                            public void run(){
                                Intent liveConnectionActivity = new Intent(profileViewFragment.getActivity(), LiveConnectionActivity.class);
                                liveConnectionActivity.putExtra("accountParcelable", accountParcelable);
                                liveConnectionActivity.putExtra("requestor", true);
                                profileViewFragment.startActivity(liveConnectionActivity);
                            }
                        }, 51);
                    }else{
                        Utils.errorPopup("This user is using a device which does not support live connections", profileViewFragment.getActivity());
                    }
                }
            }
        });

        // The video control is shown only when the account flags a profile video.
        if (accountParcelable.getProfileVideoBoolean()){
            profileViewFragment.video.setVisibility(View.VISIBLE);
        }else{
            profileViewFragment.video.setVisibility(View.GONE);

        }

        // The greeting is loaded for every account, before its visibility is decided, whether or
        // not it has one.
        profileViewFragment.loadVoiceGreeting(accountParcelable);
        if (accountParcelable.getHasIVRGreetBoolean()) {
            profileViewFragment.voiceGreeting.setVisibility(View.VISIBLE);
            profileViewFragment.voiceGreeting.setEnabled(true);
        }else{
            profileViewFragment.voiceGreeting.setVisibility(View.GONE);
        }
        if (accountParcelable.getHasIVRGreetBoolean()) {
            profileViewFragment.voiceGreeting.setVisibility(View.VISIBLE);
            profileViewFragment.voiceGreeting.setEnabled(true);

            // When noSwipeForInboxMessages is set, the media player is not prepared here.
            if(profileViewFragment.noSwipeForInboxMessages){

            }else{
                try {
                Log.i(TAG, "[onPostExecute] is preparing async");

                // When this throws, the toast is shown and the rest of the profile is still set
                // up below: the status row, panel setup, click listeners and dismissing the
                // refresh dialog.
                profileViewFragment.mediaPlayer.prepareAsync();
                }catch(Exception e){
                    // A failure to prepare is reported with a short centred toast, using the
                    // application context of the fragment's activity.
                    Toast toast = Toast.makeText(profileViewFragment.getActivity().getApplicationContext(), "Cannot Play Greeting at this time", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }

        }else{
            // Without a greeting, the widget goes straight into its complete state.
            profileViewFragment.voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_COMPLETE);
        }
        int onlineState = accountParcelable.getStatusInt(); // 0 = green 1 = yellow, 2 = grey

        // set distance and status icon
        LinearLayout statusLinearLayout = (LinearLayout)profileViewFragment.root.findViewById(R.id.profile_top_info1);
        TextViews.RobotoLight profileTopInfoStatus = (TextViews.RobotoLight)profileViewFragment.root.findViewById(R.id.profile_top_info_status_message);
        ImageView profileTopInfoStatusIcon = (ImageView)profileViewFragment.root.findViewById(R.id.profile_top_info_status_icon);

        // The row is made visible for every state. A value other than 0, 1 or 2 leaves its text
        // and icon as they were.
        statusLinearLayout.setVisibility(View.VISIBLE);
        if(onlineState == 0) {
            profileTopInfoStatus.setText(resources.getString(R.string.online));
            profileTopInfoStatusIcon.setBackgroundResource(R.drawable.icon_status_online);
        }else if(onlineState == 1) {
            profileTopInfoStatus.setText(resources.getString(R.string.away));
            profileTopInfoStatusIcon.setBackgroundResource(R.drawable.icon_status_away);
        }else if(onlineState == 2) {
            profileTopInfoStatus.setText(resources.getString(R.string.offline));
            profileTopInfoStatusIcon.setBackgroundResource(R.drawable.icon_status_offline);
        }

        String metricString = "";

        // Without a user profile, the unit after the distance is left empty.
        if(userProfile != null) {
            metricString = userProfile.metricString();
        }

        TextViews.RobotoLight profileTopInfoDistance = (TextViews.RobotoLight)profileViewFragment.root.findViewById(R.id.profile_top_info2);
        TextViews.RobotoLight profileTopInfoAgeAndPosition = (TextViews.RobotoLight)profileViewFragment.root.findViewById(R.id.profile_top_info3);
        TextViews.RobotoLight profileTopInfoRHS = (TextViews.RobotoLight)profileViewFragment.root.findViewById(R.id.profile_top_info4);

        // top panel logic
        profileTopInfoDistance.setText(accountParcelable.getDistance() + " " + metricString);
        profileTopInfoDistance.setVisibility(View.VISIBLE);

        // bit flags: always-set, distance, age, position; the last visible item gets the right edge background
        ArrayList mylist = new ArrayList();
        // The two leading digits are always 1, so the parsed value lies between 12 and 15 and one
        // of the four cases always matches. For example, an empty age with a position gives
        // "1101", which is 13, so the position view gets the right edge.
        mylist.add("1");
        mylist.add("1");
        mylist.add((accountParcelable.isAgeEmpty()) ? "0" : "1");
        mylist.add((accountParcelable.isPositionEmpty()) ? "0" : "1");
        CharSequence[] strings = (CharSequence[]) mylist.toArray(new CharSequence[mylist.size()]);
        String s = TextUtils.join("", strings);
        int num = Integer.parseInt(s, 2);
        switch (num){
            case 0b1111:
                profileTopInfoRHS.setBackgroundResource(R.drawable.profile_info_right);
                break;
            case 0b1110:
                profileTopInfoAgeAndPosition.setBackgroundResource(R.drawable.profile_info_right);
                break;
            case 0b1101:
                profileTopInfoRHS.setBackgroundResource(R.drawable.profile_info_right);
                break;
            case 0b1100:
                profileTopInfoDistance.setBackgroundResource(R.drawable.profile_info_right);
                break;
        }
        // The detail rows below appear only for app users, and each is only ever set visible here,
        // never hidden.
        if (accountParcelable.isAppGuys()) {

            if (accountParcelable.isAgeEmpty() != true) {
                String yrs = resources.getString(R.string.yrs);
                profileTopInfoAgeAndPosition.setText(Integer.toString(accountParcelable.getAge()) + yrs);
                profileTopInfoAgeAndPosition.setVisibility(View.VISIBLE);
            }

            if (accountParcelable.isPositionEmpty() != true) {
                profileTopInfoRHS.setText(accountParcelable.getPosition());
                profileTopInfoRHS.setVisibility(View.VISIBLE);
            }

            if (accountParcelable.isHeightEmpty() != true) {
                LinearLayout profileHeightWrapper = (LinearLayout) profileViewFragment.root.findViewById(R.id.profile_height);
                TextViews.RobotoLight profileHeightValue = (TextViews.RobotoLight) profileViewFragment.root.findViewById(R.id.profile_height_value);
                profileHeightValue.setText(accountParcelable.getHeightHuman());
                profileHeightWrapper.setVisibility(View.VISIBLE);
            }

            if (accountParcelable.isWeightEmpty() != true) {
                LinearLayout profileWeightWrapper = (LinearLayout) profileViewFragment.root.findViewById(R.id.profile_weight);
                TextViews.RobotoLight profileWeightValue = (TextViews.RobotoLight) profileViewFragment.root.findViewById(R.id.profile_weight_value);
                profileWeightValue.setText(accountParcelable.getWeightHuman());
                profileWeightWrapper.setVisibility(View.VISIBLE);
            }

            // Coded fields treat "0" as unset and show their human-readable form; the free-text
            // fields further down treat the empty string as unset instead.
            if (accountParcelable.getEthnicity() != null && !accountParcelable.getEthnicity().equals("0")) {
                LinearLayout profileEthnicityWrapper = (LinearLayout) profileViewFragment.root.findViewById(R.id.profile_ethnicity);
                TextViews.RobotoLight profileEthnicityValue = (TextViews.RobotoLight) profileViewFragment.root.findViewById(R.id.profile_ethnicity_value);
                profileEthnicityValue.setText(accountParcelable.getEthnicityHuman());
                profileEthnicityWrapper.setVisibility(View.VISIBLE);
            }

            if (accountParcelable.getBody_hair() != null && !accountParcelable.getBody_hair().equals("0")) {
                LinearLayout profileBodyHairWrapper = (LinearLayout) profileViewFragment.root.findViewById(R.id.profile_body_hair);
                TextViews.RobotoLight profileBodyHairValue = (TextViews.RobotoLight) profileViewFragment.root.findViewById(R.id.profile_body_hair_value);
                profileBodyHairValue.setText(accountParcelable.getBody_hairHuman());
                profileBodyHairWrapper.setVisibility(View.VISIBLE);
            }

            if (accountParcelable.getRelationship_status() != null && !accountParcelable.getRelationship_status().equals("0")) {
                LinearLayout profileRStatusWrapper = (LinearLayout) profileViewFragment.root.findViewById(R.id.profile_relationship_status);
                TextViews.RobotoLight profileRStatusValue = (TextViews.RobotoLight) profileViewFragment.root.findViewById(R.id.profile_relationship_status_value);
                profileRStatusValue.setText(accountParcelable.getRelationship_statusHuman());
                profileRStatusWrapper.setVisibility(View.VISIBLE);
            }

            if (accountParcelable.getCategory() != null && !accountParcelable.getCategory().equals("0")) {
                LinearLayout profileCategoriesWrapper = (LinearLayout) profileViewFragment.root.findViewById(R.id.profile_categories);
                TextViews.RobotoLight profileCategoriesValue = (TextViews.RobotoLight) profileViewFragment.root.findViewById(R.id.profile_categories_value);
                profileCategoriesValue.setText(accountParcelable.getCategoryHuman());
                profileCategoriesWrapper.setVisibility(View.VISIBLE);
            }

            if (accountParcelable.getOpen_to() != null && !accountParcelable.getOpen_to().equals("0")) {
                LinearLayout openToWrapper = (LinearLayout) profileViewFragment.root.findViewById(R.id.profile_open_to);
                TextViews.RobotoLight openToValue = (TextViews.RobotoLight) profileViewFragment.root.findViewById(R.id.profile_open_to_value);
                openToValue.setText(accountParcelable.getOpen_toHuman());
                openToWrapper.setVisibility(View.VISIBLE);
            }

            if (accountParcelable.getWhat_i_do() != null && !accountParcelable.getWhat_i_do().equals("")) {
                LinearLayout whatIDoWrapper = (LinearLayout) profileViewFragment.root.findViewById(R.id.profile_what_i_do);
                TextViews.RobotoLight whatIDoValue = (TextViews.RobotoLight) profileViewFragment.root.findViewById(R.id.profile_what_i_do_value);
                whatIDoValue.setText(accountParcelable.getWhat_i_do());
                whatIDoWrapper.setVisibility(View.VISIBLE);
            }

            if (accountParcelable.getInterests() != null && !accountParcelable.getInterests().equals("")) {
                LinearLayout interestsWrapper = (LinearLayout) profileViewFragment.root.findViewById(R.id.profile_interests);
                TextViews.RobotoLight interestValue = (TextViews.RobotoLight) profileViewFragment.root.findViewById(R.id.profile_interests_value);
                interestValue.setText(accountParcelable.getInterests());
                interestsWrapper.setVisibility(View.VISIBLE);
            }

            if (accountParcelable.getLooking_for() != null && !accountParcelable.getLooking_for().equals("")) {
                LinearLayout lookingForWrapper = (LinearLayout) profileViewFragment.root.findViewById(R.id.profile_looking_for);
                TextViews.RobotoLight lookingForValue = (TextViews.RobotoLight) profileViewFragment.root.findViewById(R.id.profile_looking_for_value);
                lookingForValue.setText(accountParcelable.getLooking_for());
                lookingForWrapper.setVisibility(View.VISIBLE);
            }

            if (accountParcelable.getWhere_i_live() != null && !accountParcelable.getWhere_i_live().equals("")) {
                LinearLayout whereILiveWrapper = (LinearLayout) profileViewFragment.root.findViewById(R.id.profile_where_i_live);
                TextViews.RobotoLight whereILiveValue = (TextViews.RobotoLight) profileViewFragment.root.findViewById(R.id.profile_where_i_live_value);
                whereILiveValue.setText(accountParcelable.getWhere_i_live());
                whereILiveWrapper.setVisibility(View.VISIBLE);
            }

            // carrot
            if(accountParcelable.showCarrot()) {
                TextViews.RobotoLight profileCarrot = (TextViews.RobotoLight) profileViewFragment.root.findViewById(R.id.profile_carrot);
                profileCarrot.setVisibility(View.VISIBLE);
            }
        }

        // set messageCount
        if(!TextUtils.isEmpty(accountParcelable.getNewMsgCount())) {
            // A non-empty count must be a decimal integer string. Zero hides the badge, and a null
            // or empty count leaves the badge untouched.
            if (Integer.parseInt(accountParcelable.getNewMsgCount()) > 0) {
                profileViewFragment.profileNewMessages.setText(accountParcelable.getNewMsgCount());
                profileViewFragment.profileNewMessages.setVisibility(View.VISIBLE);
            } else {
                profileViewFragment.profileNewMessages.setText(accountParcelable.getNewMsgCount());
                profileViewFragment.profileNewMessages.setVisibility(View.GONE);
            }
        }

        // dismiss refresh dialog..
        if (profileViewFragment != null && this.refreshDialog != null && this.refreshDialog.isShowing()) {
            try{
                this.refreshDialog.dismiss();
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
            this.refreshDialog = null;
        }


        // bottom panel touch handling
        if (accountParcelable.isAppGuys()){
            // App users get the panel touch listener; for everyone else, null removes any listener
            // the panel already had.
            ProfileActivity.ProfileBottomPanelOnTouchListener profileBottomPanelOnTouchListener = new ProfileActivity.ProfileBottomPanelOnTouchListener(profileViewFragment, accountParcelable);
            profileViewFragment.profileBottomPanel.setOnTouchListener(profileBottomPanelOnTouchListener);
        }else{
            profileViewFragment.profileBottomPanel.setOnTouchListener(null);
        }

        // show control panel when requested
        if (profileViewFragment.showControlPanel){
            // Each panel is animated in only when it is currently gone, so a panel that is already
            // visible does not replay its animation.
            if (profileViewFragment.profileBottomPanel.getVisibility() == View.GONE){
                profileViewFragment.profileBottomPanel.startAnimation(profileViewFragment.bottomToTop);
                profileViewFragment.profileBottomPanel.setVisibility(View.VISIBLE);
            }
            if (profileViewFragment.profileRightPanel.getVisibility() == View.GONE){
                profileViewFragment.profileRightPanel.startAnimation(profileViewFragment.rightToLeft);
                profileViewFragment.profileRightPanel.setVisibility(View.VISIBLE);
            }

        }else{

            // Without the request, app-user panels are hidden and every other account's panels are
            // shown.
            if (!profileViewFragment.showControlPanel && accountParcelable.isAppGuys()){
                profileViewFragment.profileBottomPanel.setVisibility(View.GONE);
                profileViewFragment.profileRightPanel.setVisibility(View.GONE);
            }else{
                profileViewFragment.profileBottomPanel.setVisibility(View.VISIBLE);
                profileViewFragment.profileRightPanel.setVisibility(View.VISIBLE);
            }
        }

        // [NEWMESSAGECHAT]
        if (accountParcelable.isPhoneGuys()){
            Log.i(TAG, "[phoneguys] loading..");
            if (profileViewFragment.missingGuyIndex <= -1){
                accountParcelable.getCurrentListItemsIndex();
            }
            try {
                // Phone users always show the reversed default photo. An OutOfMemoryError while
                // loading it is logged and the rest of the binding goes on.
                profileViewFragment.profilePicture.setImageResource(Utils.loadDefaultProfilePhotoReverse());
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "exception", e);
            }
        }

        // load default if none
        if (accountParcelable.isAppGuys()){
            // An account with no picture gets a default one: the plain photo on the user's own
            // profile in ProfileActivity, and the reversed photo everywhere else.
            if (Utils.isEmptyResult(accountParcelable.getProfilePic())){
                if (profileViewFragment.getActivity() instanceof ProfileActivity){
                    if (((ProfileActivity)profileViewFragment.getActivity()).isMyProfile == true){
                        profileViewFragment.profilePictureLinearLayout.setBackgroundResource(Utils.loadDefaultProfilePhoto());
                    }else{
                        profileViewFragment.profilePictureLinearLayout.setBackgroundResource(Utils.loadDefaultProfilePhotoReverse());
                    }
                }else{
                    profileViewFragment.profilePictureLinearLayout.setBackgroundResource(Utils.loadDefaultProfilePhotoReverse());
                }
            }
        }

        // [PICTURES]
        if (accountParcelable.isAppGuys()){

            // setupPictures runs before the pager null check, so the check sees the pager it
            // prepares.
            Log.d(TAG, "[pictures] setup pager accountParcelable: " + accountParcelable);
            // top viewpager

            profileViewFragment.setupPictures();
            profileViewFragment.setThisProfileIsBlocked(accountParcelable.getBlocked());

            // setup viewpager and indicator

                if (profileViewFragment.picturesVerticalViewPager != null){

                // Taps on the indicator feed this detector, which hands them to
                // ProfilePictureGestureListener.
                final GestureDetector tapGestureDetector = new GestureDetector(profileViewFragment.getActivity(), new ProfilePictureGestureListener(profileViewFragment));
                profileViewFragment.multiPictureIndicator.setViewPager(profileViewFragment.picturesVerticalViewPager);
                profileViewFragment.multiPictureIndicator.setOrientation(LinearLayout.VERTICAL);

                // forward indicator touches to the tap detector
                profileViewFragment.multiPictureIndicator.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        tapGestureDetector.onTouchEvent(event);
                        // Returning false leaves the event unconsumed, so the indicator still
                        // handles its own touches.
                        return false;
                    }
                });
                // keep the indicator in sync with the pager when swiping to the next profile
                if (profileViewFragment.swipeToNextProfile && accountParcelable.isAppGuys()) {
                    if (profileViewFragment.multiPictureIndicator != null && profileViewFragment.picturesVerticalViewPager != null) {
                        // When swiping between profiles, the indicator is moved to the pager's
                        // current page so the two agree.
                        profileViewFragment.multiPictureIndicator.setCurrentItem(profileViewFragment.picturesVerticalViewPager.getCurrentItem());
                    } else {
                        profileViewFragment.multiPictureIndicator.setCurrentItem(0);
                    }
                }
            }
        }

        // [ONCLICKLISTENERS]
        profileViewFragment.profileBlock.setOnTouchListener(new ButtonHighlighterOnTouchListener(profileViewFragment.profileBlock));
        // Blocking stops any greeting playback before the block runs.
        profileViewFragment.profileBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profileViewFragment.mediaPlayerStop();
                profileViewFragment.doBlock();
            }
        });
        // The hotlist button is hidden for phone users and shown for all others.
        profileViewFragment.profileHotlist.setVisibility((!accountParcelable.isPhoneGuys()) ? View.VISIBLE : View.GONE);

        String unlockedString = accountParcelable.getUnlocked();
        // Only "1" unlocks the private photos; "0", null or any other value locks them.
        if (unlockedString != null && unlockedString.equals("1")){
            profileViewFragment.isMyPrivatePhotosLocked = false;
        }else if (unlockedString != null &&unlockedString.equals("0")){
            profileViewFragment.isMyPrivatePhotosLocked = true;
        }else{
            profileViewFragment.isMyPrivatePhotosLocked =  true;
        }
        if (DEBUG) Log.d(TAG, "[private] ProfileActivity.isMyPrivatePhotosLocked: "+profileViewFragment.isMyPrivatePhotosLocked);

        // The picture and its wrapper get separate instances of the same click listener built from
        // this account, so a tap on either behaves the same way.
        profileViewFragment.profilePicture.setOnClickListener(new ProfileActivity.ProfilePictureOnClickListener(profileViewFragment, accountParcelable));
        profileViewFragment.profilePictureLinearLayout.setOnClickListener(new ProfileActivity.ProfilePictureOnClickListener(profileViewFragment, accountParcelable));

        if (profileViewFragment.getActivity() instanceof ProfileActivity ){

            // show the panels when the activity asks for it
            if (((ProfileActivity)profileViewFragment.getActivity()).showControlPanel){
                profileViewFragment.showBottomPanel();
                profileViewFragment.showRightPanel();
            }

            // On the user's own profile or a blocked one, chat, hotlist and live connect are
            // disabled, and a gray multiply filter shows that they are off.
            if (((ProfileActivity)profileViewFragment.getActivity()).isMyProfile ||  accountParcelable.getBlocked()){
                // disable stuff..
                profileViewFragment.profileChat.setEnabled(false);
                profileViewFragment.profileHotlist.setEnabled(false);
                profileViewFragment.profileIVRLiveConnect.setEnabled(false);
                // gray them out
                profileViewFragment.profileChat.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                profileViewFragment.profileHotlist.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                profileViewFragment.profileIVRLiveConnect.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            }

            // if we have a profile id and fetched its account
            if (netResponse != null && this.accountID != null && !TextUtils.isEmpty(this.accountID)){

                ((ProfileActivity)profileViewFragment.getActivity()).listItems.clear();
                ((ProfileActivity)profileViewFragment.getActivity()).listItems.add(netResponse);// add our guy to this
            }
        }else if (profileViewFragment.getActivity() instanceof LiveConnectionActivity) {
            // this is a livecconnectionActivity

            profileViewFragment.showBottomPanel();
            // A live connection screen always shows both panels and disables the live connect
            // button.
            profileViewFragment.showRightPanel();
            profileViewFragment.profileIVRLiveConnect.setEnabled(false);
            profileViewFragment.profileIVRLiveConnect.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);

            Log.i(TAG, "is live connection activity");
            if (ap != null && ap.isPhoneGuys() && !TextUtils.isEmpty(ap.getMessage())){
                Log.i(TAG, "is loading voice message");
            }
        }

        // OnClickListeners

        profileViewFragment.profileChat.setOnClickListener(new ProfileActivity.ProfileChatOnClickListener(profileViewFragment, accountParcelable, profileViewFragment.insertIntoPreviousChat));

        // pass data to our other include
        profileViewFragment.passData(accountParcelable);
    }

    /**
     * Runs the task on AsyncTask's shared thread pool so that several fetches can overlap, because
     * from Honeycomb on plain execute runs tasks one after another. Older versions fall back to
     * execute.
     */
    public void executeParallel(String... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            execute(params);
        }
    }
}
