/*
 * Runs one private-photo action (unlock, lock, request an unlock, or ignore a request) against
 * another account as a background task, and reports the outcome with toasts. Each constructor
 * stores the action and target account, and binds the task to either an activity or a
 * ProfileViewFragment through a weak reference, so a closed screen is not kept alive.
 * doInBackground posts a multipart form off the UI thread and returns the raw JSON or null.
 * onPostExecute runs on the UI thread, parses that reply and treats response code 200 as success;
 * for LOCK and UNLOCK it also records the new state on the fragment.
 */
package com.MIVEVEX.chatapp.activities.profileActivity;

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

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class MyPrivatePhotos extends AsyncTask<Void, Void, String> {

    private final WeakReference<Activity> weakActivity;
    private static final boolean DEBUG = false;
    private static final String TAG = "MyPrivatePhotos";

    /**
     * Each constant carries the action string sent in the "action" form part; UNLOCKME, for
     * example, posts unlock_me.
     */
    public enum ActionType {
        UNLOCK("unlock"), LOCK("lock"), UNLOCKME("unlock_me"), IGNORE_REQUEST("ignore_request");

        private final String value;

        ActionType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private final ActionType action;

    private final String accountID;

    private final String profileName;

    /**
     * Static map shared by all instances and rebuilt with the same four messages by every
     * constructor; onPostExecute looks up the success toast for the task's action here.
     */
    private static HashMap<ActionType, String> successText;

    /**
     * Each instance sets only one of weakFragment and weakActivity and leaves the other null;
     * onPostExecute picks the screen from whichever one is present.
     */
    private final WeakReference<ProfileViewFragment> weakFragment;

    private boolean showToast = true;

    /**
     * A null account leaves accountID and profileName null, which makes doInBackground skip the
     * request and end in the failure toast.
     */
    public MyPrivatePhotos(Activity activity, ActionType action, AccountParcelable account) {
        this.weakFragment = null;
        this.weakActivity = new WeakReference<Activity>(activity);
        this.action = action;
        if (account != null) {
            this.accountID = account.getAccountID();
            this.profileName = account.getProfileName();
        } else {
            this.accountID = null;
            this.profileName = null;
        }
        setupSuccessText();
    }

    public MyPrivatePhotos(ProfileViewFragment fragment, ActionType action, AccountParcelable account) {
        this.weakFragment = new WeakReference<ProfileViewFragment>(fragment);
        this.weakActivity = null;
        this.action = action;
        if (account != null) {
            this.accountID = account.getAccountID();
            this.profileName = account.getProfileName();
        } else {
            this.accountID = null;
            this.profileName = null;
        }
        setupSuccessText();
    }

    /**
     * Takes the target's ID and name directly; a null for either has the same effect as a null
     * account.
     */
    public MyPrivatePhotos(ProfileViewFragment fragment, ActionType action, String accountID, String profileName) {
        this.weakFragment = new WeakReference<ProfileViewFragment>(fragment);
        this.weakActivity = null;
        this.action = action;
        this.accountID = accountID;
        this.profileName = profileName;
        setupSuccessText();
    }


    private void setupSuccessText() {
        successText = new HashMap<ActionType, String>();
        successText.put(ActionType.UNLOCK, "Your private photos are now unlocked for this user");
        successText.put(ActionType.LOCK, "Your private photos are now locked for this user");
        successText.put(ActionType.UNLOCKME, "Unlock request sent!");
        successText.put(ActionType.IGNORE_REQUEST, "Unlock request deleted");

    }

    /**
     * Only onPostExecute reads this flag, so it must be set before the task finishes; false
     * suppresses just the success toast and none of the failure toasts.
     */
    public void showToast(boolean b) {
        this.showToast = b;
    }

    @Override
    protected String doInBackground(Void... arg0) {
        String jsonResult = null;
        // profileName is only tested for null here; the profile_name part below sends the
        // signed-in user's own name, not the target's.
        if (accountID != null && profileName != null) {
            final NetConnection netConnection = NetConnection.getInstance();
            final MultipartEntity multipartEntity = new MultipartEntity();
            try {

                UserProfile localUserProfile = AppData.getInstance().userProfile;
                // The URL is built from the signed-in user's account ID and password, so AppData
                // must hold a user profile before the task runs.
                String url = NetURL.privatePhotoPostAuth(localUserProfile.accountID(), localUserProfile.password());

                multipartEntity.addPart("type", new StringBody("PRIVPICS"));
                multipartEntity.addPart("action", new StringBody(action.getValue()));
                // account_id names the other account the action applies to.
                multipartEntity.addPart("account_id", new StringBody(accountID));
                multipartEntity.addPart("profile_name", new StringBody(localUserProfile.profileName()));

                jsonResult = netConnection.post(url, multipartEntity, "http://api2.example");

            } catch (Exception e) {
                // a failed request yields null, reported in onPostExecute
            }
        }

        return jsonResult;
    }

    @Override
    protected void onPostExecute(final String jsonResult) {
        Activity activity = null;
        ProfileViewFragment fragment = null;
        if (weakFragment != null) {
            fragment = weakFragment.get();
            // A fragment that is no longer attached returns a null activity, which silences every
            // toast below while the reply is still parsed.
            activity = fragment != null ? fragment.getActivity() : null;
        } else if (weakActivity != null) {
            activity = weakActivity.get();
        }
        if(jsonResult == null && activity != null){
            Utils.toast("Unable to perform this action please try again later", activity);
        }
        Gson gson = new Gson();
        NetResponse response = null;
        try {
            response = gson.fromJson(jsonResult, NetResponse.class);
        } catch (JsonSyntaxException e) {
            // a reply that is not JSON (an error page) is reported as a failure below
        }
        if (response != null) {

            boolean success = false;
            // Only response code 200 counts as success; any other code, like an unparseable reply,
            // ends in the generic failure toast.
            if (response.getResponseCode() == 200) {
                success = true;
            }
            if (!success) {
                if (activity != null) {
                    Utils.toast("Unable to perform this action please try again later", activity);
                }
                return;
            } else {

                if (activity != null) {
                    // The fragment's lock flag changes only for LOCK and UNLOCK, and only while
                    // its activity is still available; UNLOCKME and IGNORE_REQUEST only show their
                    // toast.
                    if (action == ActionType.LOCK && success && fragment != null) {
                        fragment.isMyPrivatePhotosLocked = true;
                    }
                    if (action == ActionType.UNLOCK && success && fragment != null) {
                        fragment.isMyPrivatePhotosLocked = false;
                    }
                    if (showToast) {
                        Utils.toast(successText.get(action), activity);
                    }
                }
            }
        }else{
            if (activity != null) {
                Utils.toast("Unable to perform this action please try again later", activity);
            }
        }
    }

}
