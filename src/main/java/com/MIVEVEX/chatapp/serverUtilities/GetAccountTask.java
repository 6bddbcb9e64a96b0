/*
 * Fetches the current account from "/account" in the background and hands the Response to the
 * post-execute listener inherited from BaseTask. The pre-execute listener is notified before the
 * request. When the request throws, the result is null and no listener is called.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.util.Log;

import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.services.NetConnection;

public class GetAccountTask extends BaseTask<Void, Void, Response> {

    private final static String TAG = "GetAccountTask";

    @Override
    protected void onPreExecute() {
        if (onPreExecuteListener != null) {
            onPreExecuteListener.onFinish();
        }
    }

    @Override
    protected Response doInBackground(Void ... voids) {
        NetConnection netConnection = NetConnection.getInstance();
        try {
            return netConnection.getX("/account");
        }
        catch (Exception ex) {
            Log.e(TAG, "exception:" + ex);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Response netResponse) {
        if (netResponse != null && onPostExecuteListener != null) {
            onPostExecuteListener.onFinish(netResponse);
        }
    }
}
