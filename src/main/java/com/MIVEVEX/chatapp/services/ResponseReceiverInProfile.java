/*
 * Reads an online-totals JSON string from a broadcast and shows or hides the inbox badge on the
 * receiving Activity to match new_msg_count. Parsing happens on the receiving thread, and the view
 * change is posted with runOnUiThread. The cast requires the context to be an Activity.
 */
package com.MIVEVEX.chatapp.services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.activities.ListingsActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseReceiverInProfile extends BroadcastReceiver {

    private static final String TAG = "ResponseReceiverInProfile";
    public static final String ACTION_RESP =
            "com.MIVEVEX.chatapp.intent.action.MESSAGE_PROCESSED";

    @Override
    public void onReceive(final Context context, Intent intent) {
        // A missing extra leaves json null, and the parse below then ends in one of the catch
        // blocks without changing the badge.
        String json = intent.getStringExtra("getOnlineTotals");
        // This count is only compared in order to log a difference; the badge is updated either
        // way.
        final int newMessageCount = ListingsActivity.newMessageCount;

        try {
            JSONObject js = new JSONObject(json);
            if (js.has("new_msg_count")) {
                final String appMsgs = js.getString("new_msg_count");
                // Integer.parseInt throws NumberFormatException for non-numeric text, which
                // neither catch block handles.
                final int appMsgsInt = Integer.parseInt(appMsgs);
                if (appMsgsInt != newMessageCount) {
                    Log.d(TAG, "[Profile] Reload Inbox items..");
                }
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View v = ((Activity) context).getWindow().getDecorView();
                        // The badge is looked up on each update, so the Activity's current layout
                        // must contain new_messages_badge.
                        TextView inboxBadgeCounter = (TextView) v.findViewById(R.id.new_messages_badge);
                        // A count of zero or below hides the badge and resets its text to "0". For
                        // example, "3" shows the badge reading "3".
                        if (appMsgsInt > 0) {
                            inboxBadgeCounter.setVisibility(View.VISIBLE);
                            inboxBadgeCounter.setText(appMsgs);
                        } else {
                            inboxBadgeCounter.setVisibility(View.GONE);
                            inboxBadgeCounter.setText("0");
                        }
                    }
                });


            } else if (js.has("response_code")) {
                js.getInt("response_code");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
