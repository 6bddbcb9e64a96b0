/*
 * Sends one chat Message to "/message" as a multipart form carrying its type, data and recipient
 * ID. It then stores the message in the local messages database and returns the server's Response
 * to the BaseTask listener. It shows no dialog and holds the Context only weakly, reading it on
 * the worker thread for both the database helper and a possible sign-out.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.content.Context;
import android.util.Log;

import com.MIVEVEX.chatapp.commonUtilities.SignOutMultiple;
import com.MIVEVEX.chatapp.netResponse.Message;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.MessagesDatabaseHelper;
import com.MIVEVEX.chatapp.services.NetConnection;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class PostMessageTask extends BaseTask<Void, Void, Response> {
    private static final String TAG = PostMessageTask.class
            .getSimpleName();

    private static final String TYPE = "type";
    private static final String DATA = "data";
    private static final String TO = "to";

    private final Message mMessage;
    private final WeakReference<Context> mContext;

    public PostMessageTask(Context context, Message message) {

        mContext = new WeakReference<>(context);
        mMessage = message;
    }

    @Override
    protected Response doInBackground(Void... voids) {
        MessagesDatabaseHelper messagesDatabaseHelper = new MessagesDatabaseHelper(mContext.get());
        NetConnection net = NetConnection.getInstance();

        try {
            MultipartEntity multipart = new MultipartEntity();

            // The message type is sent as the text of its getValue, and the recipient is sent as a
            // decimal string.
            multipart.addPart(TYPE, new StringBody(mMessage.getType()
                    .getValue()));
            // The message body is encoded with the platform default charset. The other two parts
            // use the one-argument StringBody constructor.
            multipart.addPart(DATA, new StringBody(mMessage.getData(),
                    Charset.defaultCharset()));
            multipart.addPart(TO, new StringBody(Integer.toString(mMessage
                    .getTo())));

            Response response = net.postX("/message", multipart,
                    "https://api2.chat-service.example");

            // Invalid credentials force a sign-out, yet the message is still saved locally and the
            // response is still returned.
            if (response.toString().contains("Invalid Credentials")) {
                new SignOutMultiple(mContext.get()).forceSignOut();
            }

            // The message is saved only once postX has returned. If building the body or the
            // request throws, the message is not stored and null is returned.
            messagesDatabaseHelper.addSingleMessage(mMessage);

            return response;
        } catch (Exception e) {
            Log.e(TAG, "exception: ", e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Response response) {

        // The listener hears only about non-null results, so a failed send is reported to no one.
        if (response != null && onPostExecuteListener != null)
            onPostExecuteListener.onFinish(response);

    }

}
