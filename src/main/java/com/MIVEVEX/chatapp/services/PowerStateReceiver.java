/*
 * Keeps two battery flags in MyApplication up to date from system power broadcasts. After each
 * broadcast it turns LocationPollingBroadcastReceiver on or off, so polling runs only when the
 * battery is okay or the device is charging.
 */
package com.MIVEVEX.chatapp.services;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.MIVEVEX.chatapp.MyApplication;

public class PowerStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PackageManager pm = MyApplication.getContext().getPackageManager();
        ComponentName locationPollingReceiver = new ComponentName(MyApplication.getContext().getPackageName(), LocationPollingBroadcastReceiver.class.getName());

        // Each of the four actions sets exactly one flag. Any other action leaves both flags as
        // they were, but the component state below is still re-applied.
        if(intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
            MyApplication.batteryIsOkay = false;
        } else if(intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {
            MyApplication.batteryIsOkay = true;
        } else if(intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
            MyApplication.deviceIsCharging = false;
        } else if(intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
            MyApplication.deviceIsCharging = true;
        }

        // The receiver is disabled only when the battery is not okay and the device is not
        // charging. For example, BATTERY_LOW while plugged in keeps it enabled.
        if(MyApplication.batteryIsOkay) {
            // DONT_KILL_APP keeps the app process alive while the component state changes.
            pm.setComponentEnabledSetting(locationPollingReceiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }else if(MyApplication.deviceIsCharging) {
            pm.setComponentEnabledSetting(locationPollingReceiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }else {
            pm.setComponentEnabledSetting(locationPollingReceiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }
}
