/*
 * Wraps a form post in an AsyncTask. postAPICall and performUpload build a multipart entity and
 * the address; load may show a non-cancelable progress dialog, then adds the params, posts through
 * NetConnection on the thread pool and parses the reply as a JSONObject. Any exception, including
 * a null reply or unparsable JSON, becomes the task's result. onPostExecute dismisses the dialog
 * and sends a JSONObject to onLoadFinished and anything else to onError. setMessage and
 * setShowsLoadingMessage must be called before the request to take effect.
 */
package com.MIVEVEX.chatapp.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.services.NetConnection;

import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

/**
 * Calls the legacy API (/{call}/{account}/0/json; the token travels only in NetConnection's
 * X-Access-Token header) with a multipart form, or uploads a file to it, off the UI thread; the
 * reply's JSON object goes to onLoadFinished, a failure to onError, both on the UI thread.
 */
public abstract class JSONLoaderImpl<T extends JSONObject> {

	private static final String API_HOST = "https://api2.example";

	private final Context context;
	private String message;
	private boolean showsLoadingMessage;

	public JSONLoaderImpl(Context context) {
		this.context = context;
	}

	public abstract void onLoadFinished(T result);

	public abstract void onError(Throwable error);

	public void setMessage(String message) {
		this.message = message;
	}

	public void setShowsLoadingMessage(boolean showsLoadingMessage) {
		this.showsLoadingMessage = showsLoadingMessage;
	}

	public void postAPICall(String apiCall, Map<String, String> params) {
		load(path(apiCall), new MultipartEntity(), params);
	}

	public void performUpload(String apiCall, String filename, String mimeType, String field, byte[] data,
			Map<String, String> params) {
		performUpload(apiCall, filename, mimeType, field, data, params, false);
	}

	/** With isURL, apiCall is the whole address to upload to. */
	public void performUpload(String apiCall, String filename, String mimeType, String field, byte[] data,
			Map<String, String> params, boolean isURL) {
		MultipartEntity entity = new MultipartEntity();
		entity.addPart(field, new ByteArrayBody(data, mimeType, filename));
		load(isURL ? apiCall : path(apiCall), entity, params);
	}

	private static String path(String apiCall) {
		UserProfile userProfile = AppData.getInstance().userProfile;
		// For apiCall "login" and account "123" this gives API_HOST + "/login/123/0/json"; it
		// needs a signed-in UserProfile.
		return API_HOST + "/" + apiCall + "/" + userProfile.accountID() + "/0/json";
	}

	private void load(final String url, final MultipartEntity entity, final Map<String, String> params) {
		// Either a message or the flag alone brings up the dialog; with only the flag set, its
		// message is null.
		final ProgressDialog dialog = showsLoadingMessage || message != null ? new ProgressDialog(context) : null;
		if (dialog != null) {
			dialog.setMessage(message);
			dialog.setCancelable(false);
			dialog.show();
		}
		// THREAD_POOL_EXECUTOR lets several loads run at once instead of one after another.
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... voids) {
				try {
					if (params != null) {
						for (Map.Entry<String, String> param : params.entrySet()) {
							entity.addPart(param.getKey(), new StringBody(param.getValue()));
						}
					}
					String reply = NetConnection.getInstance().post(url, entity, "");
					if (reply == null) {
						throw new java.io.IOException("No reply from " + url);
					}
					return new JSONObject(reply);
				} catch (Exception e) {
					// The exception is returned rather than thrown, so the failure reaches the UI
					// thread, where the type check below sends it to onError.
					return e;
				}
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void onPostExecute(Object result) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				if (result instanceof JSONObject) {
					onLoadFinished((T) result);
				} else {
					onError((Throwable) result);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
