/*
 * Sends a login request to "/login" through postHttps and reports the server's Response to the
 * BaseTask listener. The caller builds the multipart body and hands it over through setParams; the
 * task adds no parts of its own. setParams must run before execute, because doInBackground reads
 * the multipart field on the worker thread. The constructor builds a "logging in" dialog that
 * onPreExecute shows and onPostExecute dismisses, provided the activity is still reachable.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.model.DialogParams;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.utils.Utils;

import java.lang.ref.WeakReference;

import org.apache.http.entity.mime.MultipartEntity;

public class PostLoginTask extends BaseTask<Void, Void, Response> {

    private static final String TAG = "PostLoginTask";
    private Dialog refreshDialog;
    private DialogParams dialogParams;
    private MultipartEntity multipart;
    private WeakReference<Activity> weakActivity;

    public PostLoginTask(Activity activity) {
        weakActivity = new WeakReference<>(activity);
        // Requires a non-null activity, since get() is dereferenced at once to build the dialog.
        dialogParams = new DialogParams(weakActivity.get().getString(R.string.dialog_logging_in));
        refreshDialog = Utils.customDialog(dialogParams, weakActivity.get());
    }

    protected void onPreExecute() {
        refreshDialog.show();
    }

    @Override
    protected Response doInBackground(Void... voids) {
        NetConnection net = NetConnection.getInstance();
        try {
            // Any exception from the request is logged and turned into a null result, so
            // onPostExecute calls no listener.
            return net.postHttps("/login", multipart);
        } catch (Exception e) {
            Log.e(TAG, "exception: ", e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Response response) {
        Activity activity = weakActivity.get();
        if (activity != null) {
            // A failing dismiss is swallowed. The field is cleared only after a dismiss succeeds.
            if (refreshDialog != null && refreshDialog.isShowing()) {
                try {
                    refreshDialog.dismiss();
                    refreshDialog = null;
                } catch (Exception ignored) {

                }
            }
        }

        if (response != null && onPostExecuteListener != null)
            onPostExecuteListener.onFinish(response);

    }

    /**
     * Stores the body that doInBackground will send. Call it before execute.
     */
    public void setParams(MultipartEntity multipart) {
        this.multipart = multipart;
    }

    /**
     * Platform value a caller can put in the body under Field.PLATFORM.
     */
    public static final class Platform {
        public static final String ANDROID = "android";
    }

    /**
     * Part names a caller uses when it builds the multipart body for setParams.
     */
    public static class Field {
        public static final String PRODUCT = "product";
        public static final String EMAIL = "email";
        public static final String PASSWORD = "password";
        public static final String PLATFORM = "platform";
        public static final String DEVICE_ID = "device_uid";
        public static final String FACEBOOK = "facebook";
        public static final String FACEBOOK_ACCESS_TOKEN = "facebook_access_token";
        public static final String FACEBOOK_DATA = "facebook_data";
    }
}
