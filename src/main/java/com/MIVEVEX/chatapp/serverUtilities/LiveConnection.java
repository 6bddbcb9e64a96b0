/*
 * Sends one live connection action to the /live_conn endpoint as a multipart post and drives
 * LiveConnectionActivity from the outcome. onPreExecute builds a progress dialog, and
 * doInBackground posts the action with the connection credentials from the parcelable, or with the
 * user ID and type for ADD. onPostExecute dismisses the dialog, broadcasts to
 * AnnouncementReceiver, then dispatches on the action and status code. A successful DISCONNECT can
 * chain a follow-up action in a new task. The activity is held weakly and cast to
 * LiveConnectionActivity in each branch that acts on it, so it must be that activity when one of
 * those branches runs.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.activities.LiveConnectionActivity;
import com.MIVEVEX.chatapp.commonUtilities.SignOutMultiple;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.model.DialogParams;
import com.MIVEVEX.chatapp.netResponse.LiveConnectionResponse;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.services.AnnouncementReceiver;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class LiveConnection extends AsyncTask<LiveConnection.Action, Void, LiveConnectionResponse> {

    public interface OnPostDisconnect {
        void onFinish();
    }

    /**
     * Numeric connection states; findByInt maps a code back, so 5 gives CONNECTED, and returns
     * null for a code with no state, such as 10.
     */
    public enum State {
        NEW(0),
        RECEIVED(1),
        ACCEPTED(2),
        REJECTED(3),
        CANCELLED(4),
        CONNECTED(5),
        DISCONNECTED(6),
        UNSUPPORTED(7),
        BUSY(8),
        EXPIRED(9);

        private final int value;

        State(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        public static State findByInt(int value) {
            for (State state : values()) {
                if (state.getValue() == value) return state;
            }
            return null;
        }
    }


    /**
     * Each value is sent as the action part of the request.
     */
    public enum Action {
        ADD("ADD"),
        ACK("ACK"),
        ACCEPT("ACCEPT"),
        REJECT("REJECT"),
        CONNECT("CONNECT"),
        DISCONNECT("DISCONNECT"),
        CANCEL("CANCEL");

        private final String value;

        Action(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }


    private static final String TAG = "LiveConnection";
    /**
     * Lets the activity be collected while the request runs; each use in the callbacks checks for
     * null.
     */
    private final WeakReference<Activity> weakActivity;
    private final AccountParcelable accountParcelable;
    private static final String API_END_POINT = "/live_conn";
    private UserProfile userProfile;
    /**
     * Static, so all instances share it; each constructor reassigns it from the singleton.
     */
    private static NetConnection netConnection;
    private boolean showProgressBar = false;

    /**
     * Set in doInBackground from the single parameter and read in onPostExecute to pick a branch;
     * it stays null when execute gets other than one action, and then no success branch matches.
     */
    private Action action;
    /**
     * Follow-up action, run only after a DISCONNECT that succeeds.
     */
    private Action after;

    private Dialog progressDialog;
    private DialogParams dialogParams;

    /**
     * Sent only with ADD, and copied to any chained task.
     */
    private String accountID;
    private String accountType;
    private OnPostDisconnect onPostDisconnect;


    public LiveConnection(Activity activity, AccountParcelable accountParcelable) {
        this.weakActivity = new WeakReference<Activity>(activity);
        this.userProfile = AppData.getInstance().userProfile;
        this.netConnection = NetConnection.getInstance();
        this.accountParcelable = accountParcelable;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void after(Action action) {
        this.after = action;
    }

    public void showProgressBar(boolean show) {
        this.showProgressBar = show;
    }


    /**
     * Called before execution of the AsyncTask
     * */
    protected void onPreExecute() {
        Activity activity = weakActivity.get();
        if (activity != null) {
            // The dialog is built whenever the activity is alive so onPostExecute can dismiss it,
            // but shown only when showProgressBar was set.
            dialogParams = new DialogParams(activity.getString(R.string.dialog_sending_request));
            progressDialog = Utils.customDialog(dialogParams, activity);
            if (showProgressBar) {
                progressDialog.show();
            }
        }

    }



    /**
     * Executed right after onPreExecute()
     * */
    protected LiveConnectionResponse doInBackground(Action... params) {
        // With no connection the result is null, and onPostExecute only dismisses the dialog and
        // broadcasts.
        if (netConnection == null) {
            return null;
        }


        LiveConnectionResponse response;
        MultipartEntity entity = new MultipartEntity();

        try {
            // With zero or several actions the entity is posted without any parts.
            if (params.length == 1) {
                action = params[0];
                entity.addPart("action", new StringBody(action.getValue()));
                // Non-ADD actions carry conn_id and conn_auth only when both are present; ADD
                // carries user_id and type only when both were set. Otherwise only the action part
                // is sent.
                if (action != Action.ADD && accountParcelable.getConnId() != null && accountParcelable.getConnAuth() != null) {
                    entity.addPart("conn_id", new StringBody(accountParcelable.getConnId()));
                    entity.addPart("conn_auth", new StringBody(accountParcelable.getConnAuth()));

                } else if (action == Action.ADD && accountID != null && accountType != null) {
                    entity.addPart("user_id", new StringBody(accountID));
                    entity.addPart("type", new StringBody(accountType));
                }
            }
            response = netConnection.postXLiveConnection(API_END_POINT, entity, "https://api2.chat-host.example");


            // A reply containing Invalid Credentials forces a sign-out, but the response is still
            // returned and handled as usual.
            if (response != null && response.toString() != null && response.toString().contains("Invalid Credentials") && weakActivity!= null) {
                // sign out
                Activity activity = weakActivity.get();
                SignOutMultiple signOutMultiple = new SignOutMultiple(activity);
                signOutMultiple.forceSignOut();
            }

            Log.i(TAG, "[LIVE CONNECTION] Action." + action);
            return response;
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Called after doInBackground()
     * */
    @Override
    protected void onPostExecute(LiveConnectionResponse response) {

        //get Activity reference
        Activity activity = weakActivity.get();

        //If activity not null dismisses processing dialog
        // closes progress dialog
        if (activity != null) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        //Notifies AnnouncementReceiver
        if (activity != null) {
            // Sent on every completion while the activity is alive, whatever the outcome, telling
            // the receiver that no live connection is being received.
            Intent i = new Intent(activity, AnnouncementReceiver.class);
            i.putExtra("accountID", userProfile.accountID());
            i.putExtra("password", userProfile.password());
            i.putExtra("receivingLiveConnection", false);
            activity.sendBroadcast(i);
        }

        // Only an OK response runs the per-action handling; a successful ACK matches none of the
        // branches, so for it nothing happens beyond the dialog and broadcast.
        if (response != null && response.isOK()) {

            //ACCEPT
            if (activity != null && action == Action.ACCEPT) {

                Log.d(TAG, "Action.ACCEPT");
                LiveConnectionActivity liveConnectionActivity = (LiveConnectionActivity) activity;
                liveConnectionActivity.statusServiceStart();

                //DISCONNECT
            } else if (activity != null && action == Action.DISCONNECT) {

                //AFTER
                if (after != null) {
                    // A new task is needed because an AsyncTask runs only once. It gets the
                    // parcelable and account fields but not showProgressBar, after or
                    // onPostDisconnect, so its dialog stays hidden and it chains nothing further.
                    LiveConnection liveConnection = new LiveConnection(activity, accountParcelable);
                    liveConnection.setAccountID(accountID);
                    liveConnection.setAccountType(accountType);
                    liveConnection.execute(after);
                } else {


                    Log.d(TAG, "Action.DISCONNECT");
                    // A set onPostDisconnect replaces the default of stopping the status service
                    // and finishing the activity.
                    if (onPostDisconnect != null) {
                        onPostDisconnect.onFinish();
                    } else {

                        LiveConnectionActivity liveConnectionActivity = (LiveConnectionActivity) activity;
                        liveConnectionActivity.statusServiceStop();
                        //CLOSES LIVE CONNECTION ACTIVITY
                        liveConnectionActivity.finish();
                    }
                }


                //ADD
            } else if (activity != null && action == Action.ADD) {

                Log.d(TAG, "Action.ADD");
                LiveConnectionActivity liveConnectionActivity = (LiveConnectionActivity) activity;
                // The service gets the conn_id and conn_auth issued by the server, and the
                // countdown uses the server's conn_timeout.
                liveConnectionActivity.statusServiceStart(response.getConn_id(), response.getConn_auth());

                liveConnectionActivity.showReceivedMessage("Sending request. Please wait..");
                liveConnectionActivity.startCountdownTimer(response.getConn_timeout());
                // Stays true until a successful CONNECT clears it.
                liveConnectionActivity.isSendingRequest = true;


                //CANCEL
            } else if (activity != null && action == Action.CANCEL) {

                Log.d(TAG, "Action.CANCEL");
                LiveConnectionActivity liveConnectionActivity = (LiveConnectionActivity) activity;
                liveConnectionActivity.finish();

                //CONNECT
            } else if (activity != null && action == Action.CONNECT) {

                Log.d(TAG, "Action.CONNECT");
                LiveConnectionActivity liveConnectionActivity = (LiveConnectionActivity) activity;
                liveConnectionActivity.showLiveConnectionContainer();
                liveConnectionActivity.isSendingRequest = false;

                //REJECT
            } else if (activity != null && action == Action.REJECT) {
                Log.d(TAG, "Action.REJECT");
                LiveConnectionActivity liveConnectionActivity = (LiveConnectionActivity) activity;
                liveConnectionActivity.finish();
            }

        } else if (response != null && response.isStatusCode(403)) {

            //CANCEL
            if (activity != null && action == Action.CANCEL) {
                // A 403 is handled only for CANCEL, where the activity is finished as on success;
                // other actions ignore it.
                Log.d(TAG, "netResponse == 403 && Action.CANCEL");
                LiveConnectionActivity liveConnectionActivity = (LiveConnectionActivity) activity;
                //CLOSES LIVE CONNECTION ACTIVITY
                liveConnectionActivity.finish();
            }
        } else if (response != null && (response.isStatusCode(426) || response.isStatusCode(423) || response.isStatusCode(444))) {
            if (activity != null) {
                LiveConnectionActivity liveConnectionActivity = (LiveConnectionActivity) activity;
                // Status 426, 423 or 444 hands the server's error text to the activity for
                // confirmation, whatever the action.
                liveConnectionActivity.confirmState(response.getError(), true);

                return;
            }
        }
    }

    public void setOnPostDisconnect(OnPostDisconnect onPostDisconnect) {
        this.onPostDisconnect = onPostDisconnect;
    }
}
