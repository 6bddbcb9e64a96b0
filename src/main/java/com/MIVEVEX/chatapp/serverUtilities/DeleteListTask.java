/*
 * Deletes one user from a server list of the given type, showing a progress dialog while the
 * request runs. The constructor builds the dialog from the activity and onPreExecute shows it.
 * doInBackground sends the delete and forces a sign-out on an "Invalid Credentials" reply.
 * onPostExecute then dismisses the dialog and passes any non-null response to the post-execute
 * listener.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.commonUtilities.SignOutMultiple;
import com.MIVEVEX.chatapp.model.DialogParams;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.MIVEVEX.chatapp.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DeleteListTask extends BaseTask<Integer, Void, Response> {
    private static final String TAG = "DeleteListTask";
    private final NetResponse.GetUserDataType type;
    private DialogParams dialogParams;
    private Dialog refreshDialog;
    private WeakReference<Activity> weakActivity;

    public DeleteListTask(Activity activity, NetResponse.GetUserDataType getUserDataType) {
        this.weakActivity = new WeakReference<Activity>(activity);
        // The activity is read immediately, so the task must be built while it is alive.
        this.dialogParams = new DialogParams(weakActivity.get().getString(R.string.dialog_deleting_users));
        this.refreshDialog = Utils.customDialog(dialogParams, weakActivity.get());
        this.type = getUserDataType;
    }

    public static class Field {
        public static final String USER_ID = "user_id";
    }

    @Override
    protected void onPreExecute() {
        refreshDialog.show();
    }
    
    @Override
    protected Response doInBackground(Integer... params) {
        // Expects at least one non-null Integer; the first is the id of the user to remove.
        final int userId = params[0];

        final NetConnection netConnection = NetConnection.getInstance();
        final String path = "/list/" + type.getValue();
        final List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        try {
            pairs.add(new BasicNameValuePair(Field.USER_ID, Integer.toString(userId)));
            Response response = netConnection.deleteX(path, pairs); 
            // The forced sign-out runs on the background thread, before onPostExecute.
            if(response.toString().contains("Invalid Credentials")){
        		SignOutMultiple sOut = new SignOutMultiple(weakActivity.get());
        		sOut.forceSignOut();
        	}
            return response;
        } catch (Exception e) {
            Log.e(TAG, "exception: ", e);
            // A null result marks failure; onPostExecute then dismisses the dialog but skips the
            // listener.
            return null;
        }
    }

    @Override
    protected void onPostExecute(final Response response) {
		// The dialog is dismissed only while the activity still exists, and the field is cleared
		// so it is not dismissed twice.
		if (weakActivity.get() != null) {
			if (refreshDialog != null) {
				if (refreshDialog.isShowing()) {
					// Errors from dismiss are ignored so the listener call below still happens.
					try {
						refreshDialog.dismiss();
						refreshDialog = null;
					} catch (Exception e) {
					}
				}
			}
		}
        if (response != null && onPostExecuteListener != null) {
            onPostExecuteListener.onFinish(response);
        }
    }

}
