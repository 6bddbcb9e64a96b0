/*
 * Copies the account and connection extras from an incoming broadcast into an intent for
 * StatusService and starts it. The network post then runs off the main thread.
 */
package com.MIVEVEX.chatapp.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class StatusServiceReceiver extends BroadcastReceiver {

    private static final String TAG = "StatusServiceReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG,"onRecieve --- ");

        String accountID = intent.getStringExtra("accountID");
        String password = intent.getStringExtra("password");
        String conn_id = intent.getStringExtra("connID");
        String conn_auth = intent.getStringExtra("connAuth");
        // getExtras() returns null for an intent without extras, and in that case this line throws
        // before the service is started.
        Log.e(TAG, String.format("Number 2: %s", intent.getExtras().getString("connID")));
        Log.e(TAG, String.format("Number 1: %s", conn_id));

        Log.i(TAG, "StatusServiceReceiver invoked, starting StatusService in background ["
                + accountID + "]");

        Intent stateIntent = new Intent(context, StatusService.class);

        // The same four keys are written twice, once through the Bundle and once by putExtra. Both
        // write identical values, so StatusService reads the same result either way.
        Bundle bundle = new Bundle();
        bundle.putString("accountID", accountID);
        bundle.putString("password", password);
        bundle.putString("connID", conn_id);
        bundle.putString("connAuth", conn_auth);
        stateIntent.putExtras(bundle);

        stateIntent.putExtra("accountID", accountID);
        stateIntent.putExtra("password", password);
        stateIntent.putExtra("connID", conn_id);
        stateIntent.putExtra("connAuth", conn_auth);

        // IntentService handles queued intents one at a time on its own worker thread.
        context.startService(stateIntent);
    }

}
