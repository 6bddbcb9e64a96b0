/*
 * On an IntentService worker thread, posts a STATUS action with the connection id and auth to
 * /live_conn. It then rebroadcasts the raw response under the LIVE_CONNECT_PROCESSED action.
 * Extras arrive from StatusServiceReceiver. Nothing is broadcast if a connection value is missing
 * or the post throws one of the caught exceptions.
 */
package com.MIVEVEX.chatapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.MIVEVEX.chatapp.model.AccountParcelable;

import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class StatusService extends IntentService {
    /**
     * This singleton handle is fetched once when the class loads and shared by every request.
     */
    public static NetConnection netConnection = NetConnection.getInstance();
    private static final String TAG = "StatusService";
    private static final String ACTION = "STATUS";
    private static final String API_END_POINT = "/live_conn";

    public StatusService() {
        super(TAG);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.e(TAG,"StatusService --- ");

        String accountID = intent.getStringExtra("accountID");
        String password = intent.getStringExtra("password");
        String conn_id = intent.getStringExtra("connID");
        String conn_auth = intent.getStringExtra("connAuth");
        AccountParcelable accountParcelable = intent.getParcelableExtra("accountParcelable");
        Log.e(TAG, String.format("%s, %s", conn_id, conn_auth));

        // The request stops before it is built if the shared connection or either connection value
        // is absent.
        if (netConnection == null || conn_id == null || conn_auth == null) {
            Log.e(TAG, "ConnID or ConnAuth is NULL");
            return;
        }

        MultipartEntity entity = new MultipartEntity();
        String response = "";

        try {
            entity.addPart("action", new StringBody(ACTION));
            entity.addPart("conn_id", new StringBody(conn_id));
            entity.addPart("conn_auth", new StringBody(conn_auth));

            // The response string becomes the stateResponse extra below, and stays "" only if post
            // returns it empty.
            response = netConnection.post(API_END_POINT, entity, "https://api2.chatservice.example");

        } catch (SocketException exception) {
            // Each caught failure returns early, so listeners only hear about posts that
            // completed.
            exception.printStackTrace();
            return;
        } catch (UnknownHostException exception) {
            exception.printStackTrace();
            return;
        } catch (UnsupportedEncodingException exception) {
            exception.printStackTrace();
            return;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return;
        }

        // Listeners match on this action string and read the reply from the stateResponse extra.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MIVEVEX.chatapp.intent.action.LIVE_CONNECT_PROCESSED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("stateResponse", response);
        sendBroadcast(broadcastIntent);
    }

}
