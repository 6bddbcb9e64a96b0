/*
 * Gives the app's background server tasks a shared base: callers register pre- and post-execute
 * listeners, which are kept in protected fields for subclasses to call, and start the task with
 * executeParallel.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.os.AsyncTask;
import android.os.Build;

import com.MIVEVEX.chatapp.netResponse.Response;

public abstract class BaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>{

    protected OnPreExecuteListener onPreExecuteListener;
    protected OnPostExecuteListener onPostExecuteListener;

    public interface OnPreExecuteListener {
	public void onFinish();
    }

    public interface OnPostExecuteListener {
	public void onFinish(Response response);
    }

    public void setOnPreExecuteListener(OnPreExecuteListener listener) {
        onPreExecuteListener = listener;
    }

    public void setOnPostExecuteListener(OnPostExecuteListener listener) {
        onPostExecuteListener = listener;
    }
	
    /**
     * From Honeycomb onward plain execute() runs tasks one at a time, so the thread pool executor
     * is used to let several tasks run at once; older platforms fall back to execute().
     */
    public void executeParallel(Params... params) {
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	} else {
	    execute(params);
	}
    }

}
