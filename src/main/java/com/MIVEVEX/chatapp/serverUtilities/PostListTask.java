/*
 * Posts a user ID to a list endpoint chosen by the given GetUserDataType and hands the server's
 * Response to the listener inherited from BaseTask. The constructor builds a progress dialog.
 * onPreExecute shows it on the UI thread, and onPostExecute dismisses it after doInBackground has
 * returned from a worker thread. A reply whose text contains "Invalid Credentials" forces a
 * sign-out, but it is still passed on.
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

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class PostListTask extends BaseTask<Integer, Void, Response> {
    private final static String TAG = "PostListTask";

    private final NetResponse.GetUserDataType type;
    private Dialog refreshDialog;
    private DialogParams dialogParams;
    private WeakReference<Activity> weakActivity;

    public PostListTask(Activity activity, NetResponse.GetUserDataType type) {
        weakActivity = new WeakReference<>(activity);
        // The activity must be non-null here. get() is called at once, while the caller's own
        // reference still keeps it alive, to read the dialog text and build the dialog.
        dialogParams = new DialogParams(weakActivity.get().getString(R.string.dialog_adding_users));
        refreshDialog = Utils.customDialog(dialogParams, weakActivity.get());
        this.type = type;
    }

    protected void onPreExecute() {
        refreshDialog.show();
    }

    @Override
    protected Response doInBackground(Integer... integers) {
        // Only the first argument is read. This line is outside the try, so execute must be given
        // at least one Integer.
        int userId = integers[0];

        NetConnection net = NetConnection.getInstance();
        MultipartEntity multipart = new MultipartEntity();

        // The path is "/list/" followed by whatever the type's getValue returns.
        String url = "/list/" + type.getValue();

        try {
            multipart.addPart(Field.USER_ID, new StringBody(Integer.toString(userId)));

            Response response = net.postX(url, multipart, "https://api2.chat-service.example");

            // A credentials failure forces a sign-out, but the response is still returned, so the
            // listener sees it too.
            if (response.toString().contains("Invalid Credentials")){

                new SignOutMultiple( weakActivity.get()).forceSignOut();
            }

            return response;
        } catch (Exception e) {
            // Exceptions from building the body or making the request end here with a null result.
            Log.e(TAG, "exception: ", e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Response response) {

        // The dialog is dismissed only while the activity is still reachable. A failing dismiss is
        // ignored, and the field is nulled only after a successful dismiss.
        Activity activity = weakActivity.get();
        if (activity != null) {
            if (refreshDialog != null && refreshDialog.isShowing()) {
                try {
                    refreshDialog.dismiss();
                    refreshDialog = null;
                } catch (Exception ignored) {

                }
            }
        }

        // A null result, meaning the request failed, reaches no listener.
        if (response != null && onPostExecuteListener != null)
            onPostExecuteListener.onFinish(response);
    }

    /**
     * Part names for the multipart form bodies sent to the server.
     */
    public static class Field {
        public static final String USER_ID = "user_id";
        public static final String IVR = "ivr";
        public static final String REPORT = "report";
        public static final String REPORT_MESSAGE = "report_message";
    }
}
