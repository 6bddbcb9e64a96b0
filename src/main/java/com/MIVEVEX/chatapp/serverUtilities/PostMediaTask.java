/*
 * Uploads one file to "/media" as a multipart part. The caller names the part and gives its
 * content type, and may add a recipient and a hub client line. The server's Response goes to the
 * BaseTask listener. The two shorter constructors chain into the five-argument one, which builds
 * the upload dialog that onPreExecute shows and onPostExecute dismisses. A reply containing
 * "Invalid Credentials" forces a sign-out but is still returned.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.util.Log;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.commonUtilities.SignOutMultiple;
import com.MIVEVEX.chatapp.model.DialogParams;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class PostMediaTask extends BaseTask<File, Void, Response> {
    private static final String TAG = "PostMediaTask";

    private final String field, contentType;
    private Dialog refreshDialog;
    private DialogParams dialogParams;
    /**
     * The shorter constructors pass -1, which keeps the "to" part out of the body.
     */
    private int recipientID;
    /**
     * The shorter constructors pass null, which keeps the "hcl" part out of the body.
     */
    private String hubClientLine;
    private WeakReference<Activity> weakActivity;

    public PostMediaTask(Activity activity, String field, String contentType) {
        this(activity, field, contentType, -1, null);
    }

    public PostMediaTask(Activity activity, String field, String contentType, int recipientID) {
        this(activity, field, contentType, recipientID, null);
    }

    public PostMediaTask(Activity activity, String field, String contentType, int recipientID, String hubClientLine) {
        weakActivity = new WeakReference<>(activity);
        // The activity must be non-null here, since get() is dereferenced immediately.
        dialogParams = new DialogParams(weakActivity.get().getString(R.string.dialog_uploading_media));
        refreshDialog = Utils.customDialog(dialogParams, weakActivity.get());
        this.field = field;
        this.contentType = contentType;
        this.recipientID = recipientID;
        this.hubClientLine = hubClientLine;
    }

    protected void onPreExecute() {
        refreshDialog.show();
    }

    @Override
    protected Response doInBackground(File[] files) {
        // Only the first file passed to execute is uploaded.
        File file = files[0];

        NetConnection net = NetConnection.getInstance();
        MultipartEntity multipart = new MultipartEntity();

        try {

            // The file is sent under the caller's part name, tagged with the caller's MIME type,
            // for example Field.PICTURE_MESSAGE with ContentType.IMAGE_JPEG.
            FileBody fileBody = new FileBody(file, contentType);

            multipart.addPart(field, fileBody);
            // Only positive IDs count as a recipient. With recipientID 42 the body gains to=42;
            // with the default -1, or with 0, it carries only the file part.
            if (recipientID > 0) {

                multipart.addPart(Field.TO, new StringBody(Integer.toString(recipientID)));

            }

            // TextUtils.isEmpty is true for both null and "", so the part is added only when the
            // line has text.
            if (!TextUtils.isEmpty(hubClientLine)) {
                multipart.addPart(Field.HUB_CLIENT_LINE, new StringBody(hubClientLine));
            }


            Response response = net.postX("/media", multipart, "https://api2.chat-service.example");

            if (response.toString().contains("Invalid Credentials")) {

                new SignOutMultiple(weakActivity.get()).forceSignOut();
            }

            return response;
        } catch (Exception e) {
            // Failing to build the body or to upload yields null, and onPostExecute then skips the
            // listener.
            Log.e(TAG, "exception:" + e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Response response) {

        // The dialog is dismissed only while the activity is reachable. Dismiss errors are
        // ignored.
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

        if (response != null && onPostExecuteListener != null)
            onPostExecuteListener.onFinish(response);
    }

    /**
     * Multipart part names. The upload kinds can be passed in as the field argument, and TO and
     * HUB_CLIENT_LINE are added by doInBackground.
     */
    public static class Field {
        public static final String PROFILE_VIDEO = "profile_video",
                VOICE_GREETING = "voice_greeting",
                IVR_AUDIO_MESSAGE = "ivr_audio_message",
                PROFILE_PICTURE = "profile_picture",
                PICTURE_MESSAGE = "picture_message",
                AUDIO_MESSAGE = "audio_message",
                VIDEO_MESSAGE = "video_message",
                TO = "to",
                HUB_CLIENT_LINE = "hcl";
    }

    /**
     * MIME types that can be handed to FileBody as the contentType argument.
     */
    public static class ContentType {
        public final static String IMAGE_JPEG = "image/jpeg",
                AUDIO_MPEG = "audio/mpeg",
                VIDEO_MPEG = "video/mpeg";
    }
}
