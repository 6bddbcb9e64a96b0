/*
 * Posts a HOT or UNHOT action about another account to the misc endpoint, addressed with the
 * signed-in user's account ID and session value, and reports the outcome. doInBackground returns
 * the raw reply, or null when credentials are missing or the request fails. onPostExecute parses
 * it into a NetResponse on the main thread, passes any parsed response to the post listener, and
 * shows a toast when nothing usable came back or the code is not 200.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.app.Activity;
import android.os.AsyncTask;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.MIVEVEX.chatapp.services.NetURL;
import com.MIVEVEX.chatapp.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class MiscTask extends AsyncTask<Void, Void, String> {

    public interface OnPreExecuteListener {
        void onFinish();
    }

    public interface OnPostExecuteListener {
        void onFinish(NetResponse response);
    }

    /**
     * The value is sent as the action part of the request.
     */
    public enum MiscTaskType {
        HOT("HOT"),
        UNHOT("UNHOT");

        private final String value;
        MiscTaskType(String value) {
            this.value = value;
        }
        public String getValue() {
            return this.value;
        }
    }

    private static final boolean DEBUG = false;
    private static final String TAG = "MiscTask";

    // httpPost
    private final NetConnection netConnection;
    /**
     * Held weakly, so toasts are skipped once the activity is gone.
     */
    private final WeakReference<Activity> weakActivity;
    private final AccountParcelable accountParcelable;

    private final MiscTaskType action;

    private OnPreExecuteListener onPreExecuteListener;
    private OnPostExecuteListener onPostExecuteListener;


    public MiscTask(Activity activity, AccountParcelable accountParcelable, MiscTaskType action) {
        this.weakActivity = new WeakReference<Activity>(activity);
        this.accountParcelable = accountParcelable;
        this.action = action;
        this.netConnection = NetConnection.getInstance();
    }

    public void setOnPreExecuteListener(OnPreExecuteListener onPreExecuteListener) {
        this.onPreExecuteListener = onPreExecuteListener;
    }

    public void setOnPostExecuteListener(OnPostExecuteListener onPostExecuteListener) {
        this.onPostExecuteListener = onPostExecuteListener;
    }


    /**
     * Executed right after onPreExecute()
     * */
    protected String doInBackground(Void... params) {
        String jsonString = null;
        UserProfile userProfile = AppData.getInstance().userProfile;
        final String sessionID = userProfile.password();
        final String accountID = userProfile.accountID();
        // Without stored credentials no request is made, and the null result leads to a toast in
        // onPostExecute.
        if (accountID == null || sessionID == null) {
            return jsonString;
        }
        // The path takes the value from password() as the session ID.
        String path = NetURL.misc(accountID, sessionID);
        MultipartEntity entity = new MultipartEntity();
        // If encoding fails partway, the request is still sent with only the parts added before
        // the failure.
        try {
            entity.addPart("action", new StringBody(action.getValue()));
            entity.addPart("account_id", new StringBody(accountParcelable.getAccountID()));
            entity.addPart("profile_name", new StringBody(userProfile.profileName()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            // Socket and unknown-host failures leave the result null.
            jsonString = netConnection.post(path, entity, "https://api2.chat-host.example");
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return jsonString;
    }

    /*
    * If jsonString == null
    * shows unable to perform this action we can try again later
    * */

    /**
     * Called after doInBackground()
     * */
    @Override
    protected void onPostExecute(String jsonString) {
        Activity activity = weakActivity.get();

        if (jsonString == null && activity != null) {
            Utils.toast("Unable to perform this action please try again later", activity);
        }

        //Json Parsing
        Gson gson = new Gson();
        // Gson returns null for a null body, so a failed request skips the block below; a body
        // that is not JSON fails the same way.
        NetResponse response = null;
        try {
            response = gson.fromJson(jsonString, NetResponse.class);
        } catch (JsonSyntaxException e) {
            // Each failure path shows one toast: a null body toasts above, a non-JSON body here,
            // and a non-200 code below.
            if (activity != null) {
                Utils.toast("Unable to perform this action please try again later", activity);
            }
        }



        if(response != null) {
            // The listener gets every parsed response, including non-200 ones, and runs before the
            // failure toast.
            if (onPostExecuteListener != null) {
                onPostExecuteListener.onFinish(response);
            }

            // Only code 200 counts as success; any other code, such as 403, shows the toast.
            boolean isOK = response.getResponseCode() == 200;
            if(!isOK  && activity != null) {
                Utils.toast("Unable to perform this action please try again later", activity);
            }
        }
    }
}
