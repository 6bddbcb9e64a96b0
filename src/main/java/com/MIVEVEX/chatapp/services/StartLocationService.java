/*
 * A broadcast receiver whose onReceive does nothing, so any broadcast delivered to it has no
 * effect.
 */
package com.MIVEVEX.chatapp.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartLocationService extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
