/*
 * Fetches one page of accounts of the given type from the list endpoint, optionally narrowed by a
 * search term, and merges it into a list owned by the caller. onPreExecute runs the pre runnable
 * and then the pre listener. doInBackground builds the path, parses the JSON reply and hands the
 * accounts to the background listener. onPostExecute clears the shared list unless told not to,
 * appends the result, then runs the post runnable and post listener. Hooks and the search term are
 * read during the run, so set them before execute.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GetUserDataTask extends AsyncTask<Integer, Void, List<NetResponse.Account>> {

    private static final String TAG = "GetUserDataTask";
    /**
     * Page size used when execute gets only a start offset.
     */
    private static final int DEFAULT_LIMIT = 20;


    private final NetResponse.GetUserDataType type;
    private NetConnection netConnection;
    private Runnable preExecuteRunnable;
    private Runnable postExecuteRunnable;

    private String paramsSearchString;

    /**
     * True makes each run replace the contents of listItems; false appends the new page after the
     * existing items, as paging needs.
     */
    private boolean clearListItem = true;


    public interface OnPreExecuteListener {
        void onFinish();
    }

    public interface OnPostExecuteListener {
        void onFinish(List<NetResponse.Account> accountList);
    }

    public interface DoInBackgroundListener {
        void onFinish(List<NetResponse.Account> accountList);
    }

    private LinkedList<NetResponse.Account> listItems;
    private OnPreExecuteListener onPreExecuteListener;
    private OnPostExecuteListener onPostExecuteListener;
    private DoInBackgroundListener doInBackgroundListener;

    public GetUserDataTask(NetResponse.GetUserDataType type, LinkedList<NetResponse.Account> listItems) {
        this.type = type;
        this.netConnection = NetConnection.getInstance();
        this.listItems = listItems;
    }

    public void setOnPostExecuteListener(OnPostExecuteListener onPostExecuteListener) {
        this.onPostExecuteListener = onPostExecuteListener;
    }

    public void setOnPreExecuteListener(OnPreExecuteListener onPreExecuteListener) {
        this.onPreExecuteListener = onPreExecuteListener;
    }

    public void setParamsSearchString(String paramsSearchString) {
        this.paramsSearchString = paramsSearchString;
    }

    /**
     * Called before execution of the AsyncTask
     * */
    @Override
    protected void onPreExecute() {

        if (preExecuteRunnable != null) {
            preExecuteRunnable.run();
        }

        if (onPreExecuteListener != null) {
            onPreExecuteListener.onFinish();
        }

    }

    /**
     * Executed right after onPreExecute.
     * */
    @Override
    protected List<NetResponse.Account> doInBackground(Integer... params) {
        // Stays null when any step below throws, and onPostExecute then receives null.
        List<NetResponse.Account> accounts = null;


        //Obvious error if start does not exist
        try {
            // A missing start throws here, and the catch turns that into a null result.
            int start = params[0];

            //Default limit if it needs one
            int limit = params.length == 2 ? params[1] : DEFAULT_LIMIT;

            // Only exactly two parameters override the limit; with one or three or more the
            // default applies. For start 40 with no limit, the path ends /40/20 after the type
            // value.
            final String path = "/list/" + TextUtils.join("/", new String[]{type.getValue(), Integer.toString(start), Integer.toString(limit)});

            //Exception checking will be done here as the function may throw
            final List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            if (paramsSearchString != null) {
                pairs.add(new BasicNameValuePair("search", paramsSearchString));
            }
            final String jsonString = netConnection.get(path, pairs, "https://api2.chat-host.example");

            //Json parsing
            Gson gson = new Gson();
            TypeToken<List<NetResponse.Account>> token = new TypeToken<List<NetResponse.Account>>() {
            };
            // A body that is not a JSON list of accounts throws here; one that parses to null
            // throws at the size log below. Both land in the catch, so the background listener is
            // skipped.
            accounts = gson.fromJson(jsonString, token.getType());

            Log.i(TAG, "jsonResponse" + jsonString);

            Log.i(TAG, "[search] toServer: " + path + " type:" + type.getValue() + " start:" + Integer.toString(start) + " limit:" + Integer.toString(limit));
            Log.i(TAG, "[search] fromServer: " + accounts.size() + "");

            // Runs on the worker thread, before onPostExecute, with the same list instance that is
            // later appended to listItems.
            if (doInBackgroundListener != null) {
                doInBackgroundListener.onFinish(accounts);
            }


        } catch (Exception e) {
            Log.i(TAG, "[search] EXCEPTION: " + e.toString());
        }

        return accounts;
    }

    public void setClearListItem(boolean clearListItem) {
        this.clearListItem = clearListItem;
    }

    /**
     * Called after doInBackground()
     * */
    @Override
    protected void onPostExecute(List<NetResponse.Account> result) {

        // Clearing happens even when the fetch failed, so with the default setting a failed run
        // leaves the caller's list empty.
        if (clearListItem) {
            this.listItems.clear();
        }

        if (result != null && !result.isEmpty())
            listItems.addAll(result);

        // Runs after listItems is updated, so it sees the new contents; the listener then gets the
        // raw result, which may be null.
        if (postExecuteRunnable != null) {
            postExecuteRunnable.run();
        }

        if (onPostExecuteListener != null) {
            onPostExecuteListener.onFinish(result);
        }

    }

    public void setPostExecuteRunnable(Runnable postExecuteRunnable) {
        this.postExecuteRunnable = postExecuteRunnable;
    }

    public void setPreExecuteRunnable(Runnable preExecuteRunnable) {
        this.preExecuteRunnable = preExecuteRunnable;
    }

    public void setDoInBackgroundListener(DoInBackgroundListener doInBackgroundListener) {
        this.doInBackgroundListener = doInBackgroundListener;
    }
}
