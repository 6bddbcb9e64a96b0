/*
 * Refreshes the locally stored user profile from the server as an AsyncTask. doInBackground
 * fetches the profile JSON and parses it twice with Gson into two model types. It then copies
 * selected fields into UserProfile string keys. onPostExecute afterwards runs an optional callback
 * on the UI thread. That callback runs whether or not the fetch succeeded, so callers should read
 * the profile rather than assume it holds new values.
 */
package com.MIVEVEX.chatapp.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.model.AccountParce;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.model.DialogParams;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;

public class UpdateLocalUserProfile extends AsyncTask<String, Void, Void> {

    private static final String TAG = "UpdateLocalUserProfile";
    private final NetConnection netConnection = NetConnection.getInstance();
    private WeakReference<Activity> weakActivity;
    private DialogParams dialogParams;
    private Dialog refreshDialog;
    private Runnable postExecuteRunnable;

    public UpdateLocalUserProfile() {
    }

    public UpdateLocalUserProfile(Activity activity) {
        this.weakActivity = new WeakReference<>(activity);
    }

    @Override
    protected void onPreExecute() {
        if (weakActivity != null) {
            Activity activity = weakActivity.get();
        }
    }

    @Override
    protected Void doInBackground(String... params) {

        // Writes go to the profile held by AppData, not to one passed into this task.
        UserProfile userProfile = AppData.getInstance().userProfile;
        try {
            String jsonResultString = netConnection.getUserProfile();
            Gson gs = new Gson();
            Log.d("JsonResultString1", jsonResultString);
            AccountParcelable accountParcelable = gs.fromJson(jsonResultString, AccountParcelable.class);
            // The same JSON is parsed into both types: position is taken from AccountParcelable,
            // every other field from AccountParce.
            AccountParce pictures = gs.fromJson(jsonResultString, AccountParce.class);

            // Gson returns null for empty input, and then no key is written.
            if (pictures != null) {
                userProfile.setStringForKey("position", accountParcelable.getPosition());
                userProfile.setStringForKey("categories", pictures.getCategory());
                userProfile.setStringForKey("open_to", pictures.getOpenTo());
                userProfile.setStringForKey("height", pictures.getHeight());
                userProfile.setStringForKey("weight", pictures.getWeight());
                userProfile.setStringForKey("ethnicity", pictures.getEthnicity());
                userProfile.setStringForKey("body_hair", pictures.getBodyHair());
                userProfile.setStringForKey("relationship_status", pictures.getRelationshipStatus());
                userProfile.setStringForKey("what_i_do", pictures.getWhatIDo());
                userProfile.setStringForKey("interests", pictures.getInterests());
                userProfile.setStringForKey("looking_for", pictures.getLookingFor());
                // Stores the whole parsed AccountParce re-serialized as JSON, so fields not copied
                // into their own keys above are still kept.
                userProfile.setStringForKey("pictures", gs.toJson(pictures));
            }
        } catch (Exception e) {
            // A failure in the fetch, the parse or a write is only logged. Keys written before it
            // stay written, and the task still finishes and reaches onPostExecute.
            e.printStackTrace();
            String stackTrace = Log.getStackTraceString(e);
            Log.e("Caught", stackTrace);

        }
        Log.i(TAG, "userProfile: " + userProfile.toString());
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs before the activity check, so the callback fires even when the activity has already
        // been collected.
        if (postExecuteRunnable != null) {
            postExecuteRunnable.run();
        }
        if (weakActivity != null) {
            Activity activity = weakActivity.get();
            if (activity != null) {
                if (refreshDialog != null) {
                    if (refreshDialog.isShowing()) {
                        // Errors from dismiss are ignored; in that case refreshDialog keeps its
                        // reference.
                        try {
                            refreshDialog.dismiss();
                            refreshDialog = null;
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    public void onPostExecuteRunnable(Runnable runnable) {
        this.postExecuteRunnable = runnable;
    }

}
