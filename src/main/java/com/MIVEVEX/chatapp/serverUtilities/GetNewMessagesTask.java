package com.MIVEVEX.chatapp.serverUtilities;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.MIVEVEX.chatapp.commonUtilities.SignOutMultiple;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fetches one page of inbox accounts other than phone members and hands it on in a SparseArray:
 * key 0 the conversations with new messages, key 1 the others. An empty array means no list was
 * obtained.
 */
public class GetNewMessagesTask extends AsyncTask<Integer, Void, SparseArray<List<NetResponse.Account>>> {

    public interface OnPreExecuteListener {
        void onFinish();
    }

    public interface OnPostExecuteListener {
        void onFinish(SparseArray<List<NetResponse.Account>> sparseArray);
    }

    private static final boolean DEBUG = false;
    private static final String TAG = "GetNewMessagesTask";
    /**
     * Page size, sent as the last path segment of every inbox request.
     */
    private static final int NEW_MESSAGES_LIMIT = 40;

    private NetConnection netConnection = NetConnection.getInstance();
    private Context context;
    private OnPreExecuteListener onPreExecuteListener;
    private OnPostExecuteListener onPostExecuteListener;


    public GetNewMessagesTask(Context context) {
        this.context = context;
    }

    /**
     * Called before execution of the AsyncTask
     * */
    @Override
    protected void onPreExecute() {
        if (onPreExecuteListener != null) {
            onPreExecuteListener.onFinish();
        }
    }

    /**
     * Executed right after onPreExecute.
     * */
    @Override
    protected SparseArray<List<NetResponse.Account>> doInBackground(Integer... params) {
        SparseArray<List<NetResponse.Account>> sparseArray = new SparseArray<>();

        List<NetResponse.Account> accounts = null;
        List<NetResponse.Account> realAccount = null;
        try {
            // The first execute argument is the start offset. Calling with no arguments throws
            // here, and the task then yields an empty array.
            int start = params[0];
            // With start 0 the path is "/list/" + the inbox type value + "/0/40".
            final String path = "/list/" + TextUtils.join("/", new String[]{NetResponse.GetUserDataType.INBOX.getValue(), Integer.toString(start), Integer.toString(NEW_MESSAGES_LIMIT)});
            final String jsonString = netConnection.get(path, "https://api2.chat-host.example");

            Log.d("Obhea", jsonString);


            // A credentials failure signs the user out, but parsing still goes on with the same
            // body.
            if (jsonString.contains("Invalid Credentials")) {
                new SignOutMultiple(context).forceSignOut();
            }

            //Json parsing
            Gson gson = new Gson();
            TypeToken<List<NetResponse.Account>> token = new TypeToken<List<NetResponse.Account>>() {
            };
            accounts = gson.fromJson(jsonString, token.getType());

            for (final NetResponse.Account account : accounts) {
                // Every fetched account is tagged with inbox type 1 before the list is handed on.
                account.setInboxType(1);
            }

        } catch (JsonSyntaxException e) {
            // parse errors fall through to the checks below
        } catch (Exception e) {
            Log.e(TAG, "EXCEPTION: " + e.toString());
            return sparseArray;
        } finally {
            // keep only accounts with a type other than IVR
            realAccount = new ArrayList<>();
            // This covers an empty body, a parse failure and a network exception alike. In each
            // case the caller gets an empty array, never null.
            if (accounts == null)
                return sparseArray;
            for (NetResponse.Account account : accounts) {
                if (account.getType() != null) {
                    if (!account.getType().equals(NetResponse.GetUserDataType.IVR.getValue())) {
                        realAccount.add(account);
                    }
                }
            }

            // latest chat first
            Collections.sort(realAccount, Comparators.LAST_MESSAGE_TIMESTAMP);
        }

        // Callers read the conversations with new messages from key 0 and the previous chats from
        // key 1.
        List<NetResponse.Account> previousChats = new ArrayList<>();
        for (NetResponse.Account account : realAccount) {
            if (!String.valueOf(account.getNew_msg_count()).matches("[1-9][0-9]*")) {
                previousChats.add(account);
            }
        }
        realAccount.removeAll(previousChats);
        sparseArray.put(0, realAccount);
        sparseArray.put(1, previousChats);
        return sparseArray;
    }

    public void setOnPreExecuteListener(OnPreExecuteListener onPreExecuteListener) {
        this.onPreExecuteListener = onPreExecuteListener;
    }

    public void setOnPostExecuteListener(OnPostExecuteListener onPostExecuteListener) {
        this.onPostExecuteListener = onPostExecuteListener;
    }


    /**
     * Called after doInBackground()
     * */
    @Override
    protected void onPostExecute(SparseArray<List<NetResponse.Account>> sparseArray) {
        if (onPostExecuteListener != null) {
            onPostExecuteListener.onFinish(sparseArray);
        }
    }


    // AsyncTask Compat

    /**
     * Executes the asynchronous task with {@code args} in parallel taking
     * advantage of added API level 11 APIs where available.
     *
     * @param args The optional arguments to pass to {@link #doInBackground(Object[])}
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void executeParallel(Integer ... args) {
        // From Honeycomb on, this runs on the shared thread pool beside other tasks instead of
        // queueing behind them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        } else {
            execute(args);
        }
    }

    public static class Comparators {
        /**
         * Orders newest first, so a timestamp of 200 sorts ahead of 100. A value that cannot be
         * parsed counts as -1, so it sorts after every real timestamp.
         */
        public static Comparator<NetResponse.Account> LAST_MESSAGE_TIMESTAMP = new Comparator<NetResponse.Account>() {
            public int compare(final NetResponse.Account profile1, final NetResponse.Account profile2) {
                long lastMessageTimeStamp1 = -1;
                long lastMessageTimeStamp2 = -1;

                try {
                    lastMessageTimeStamp1 = Long.parseLong(profile1.getLast_message_timestamp());
                } catch (Exception ignore) {

                }
                try {
                    lastMessageTimeStamp2 = Long.parseLong(profile2.getLast_message_timestamp());
                } catch (Exception ignore) {

                }

                if (lastMessageTimeStamp1 < lastMessageTimeStamp2) {
                    return 1;
                } else if (lastMessageTimeStamp1 > lastMessageTimeStamp2) {
                    return -1;
                } else {
                    return 0;
                }
            }
        };

    }
}
