/*
 * Asks the server to delete media of one type for the current user, optionally limited to one item
 * by its order, with a progress dialog shown meanwhile. Callers pick the type from FieldValue and,
 * with the three-argument constructor, a position. onPreExecute shows the dialog and
 * doInBackground sends the delete. onPostExecute dismisses the dialog, then either notifies the
 * post-execute listener or shows an error popup when no response came back.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.app.Activity;
import android.app.Dialog;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.commonUtilities.SignOutMultiple;
import com.MIVEVEX.chatapp.model.DialogParams;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Delete all or specified media for this user.
 */
public class DeleteMediaTask extends BaseTask<Void, Void, Response> {
    private final String fieldValue;
    /**
     * Stays 0 with the two-argument constructor, which keeps the order field out of the request.
     */
    private int order;
    private DialogParams dialogParams;
    private Dialog refreshDialog;
    private WeakReference<Activity> weakActivity;

    public DeleteMediaTask(Activity activity, String fieldValue) {
        this.weakActivity = new WeakReference<Activity>(activity);
        // Reads the activity right away, so it must be non-null when the task is built.
        this.dialogParams = new DialogParams(this.weakActivity.get().getString(R.string.dialog_deleting_media));
        this.refreshDialog = Utils.customDialog(dialogParams, this.weakActivity.get());
        this.fieldValue = fieldValue;
    }
    
    public DeleteMediaTask(Activity activity, String fieldValue, int order) {
        this.weakActivity = new WeakReference<Activity>(activity);
        this.dialogParams = new DialogParams(this.weakActivity.get().getString(R.string.dialog_deleting_media));
        this.refreshDialog = Utils.customDialog(dialogParams, this.weakActivity.get());
        this.fieldValue = fieldValue;
        this.order = order;
    }

    public static class Field {
        public static final String TYPE = "type";
        public static final String ORDER = "order";
    }

    /**
     * Values for the type field, selecting which kind of media is deleted.
     */
    public static class FieldValue {
        public static final String VOICE_GREETING = "voice_greeting";
        public static final String PROFILE_PICTURE = "profile_picture";
    }
    
    @Override
    protected void onPreExecute() {
        refreshDialog.show();
    }

    @Override
    protected Response doInBackground(Void... params) {
        final NetConnection netConnection = NetConnection.getInstance();
        final List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair(Field.TYPE, fieldValue));
        // Only positive orders are sent: order 2 adds order=2, while 0 or a negative value deletes
        // without an order filter.
        if (order > 0) {
            pairs.add(new BasicNameValuePair(Field.ORDER, Integer.toString(order)));
        }
        Response response = netConnection.deleteX("/media", pairs); 
        // A null response is checked before matching the "Invalid Credentials" text, which
        // triggers a forced sign-out from the background thread.
        if(response != null && response.toString().contains("Invalid Credentials")){
    		SignOutMultiple sOut = new SignOutMultiple(weakActivity.get());
    		sOut.forceSignOut();
    	}
        return response;
    }

    @Override
    protected void onPostExecute(final Response response) {
        final Activity activity = this.weakActivity.get();
        if (activity != null) {
			if (refreshDialog != null) {
				if (refreshDialog.isShowing()) {
					try {
						refreshDialog.dismiss();
						refreshDialog = null;
					} catch (Exception e) {
					}
				}
			}
		}
        // A null response goes to the error popup instead of the listener, so the listener only
        // ever receives a real response.
        if (response != null) {
	        if (onPostExecuteListener != null) {
	            onPostExecuteListener.onFinish(response);
	        }
        } else {
            Utils.errorPopup(null, activity);
        }
    }
}
