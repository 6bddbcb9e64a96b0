package com.MIVEVEX.chatapp.serverUtilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.MIVEVEX.chatapp.commonUtilities.SignOutMultiple;
import com.MIVEVEX.chatapp.netResponse.Message;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.MessagesDatabaseHelper;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Loads a conversation with one partner by merging the locally stored history with network
 * fetches. Non-IVR messages are stored in MessagesDatabaseHelper. The context is held weakly.
 */
public class GetMessageTask extends BaseTask<Void, Void, Response> {
	private static final String TAG = "GetMessageTask";

	/**
	 * This preferences file is keyed by partner id; an entry is true once that conversation's
	 * first fetch has been stored.
	 */
	public static final String SHARED_PREF_OPENED_CONVOS = "sharedPreferencesConvoesInitiated";

	private boolean mReturnOldMessages;
	private String mChatPartnerId;
	private boolean mIsIvr;
	private WeakReference<Context> mContext;
	private NetConnection mNetConnection;
	private boolean mFetchFailed;

	public GetMessageTask(Context context, String accountIdFrom,
			boolean isIvr, boolean returnOldMessages) {
		mContext = new WeakReference<Context>(context);
		mNetConnection = NetConnection.getInstance();
		mChatPartnerId = accountIdFrom;
		mIsIvr = isIvr;
		mReturnOldMessages = returnOldMessages;
	}

	@Override
	protected Response doInBackground(Void... voids) {
		Log.d(TAG, "doInBackground mIsIvr: " + mIsIvr);
		SharedPreferences sharePref = mContext.get().getSharedPreferences(
				SHARED_PREF_OPENED_CONVOS, Context.MODE_PRIVATE);
		MessagesDatabaseHelper db = new MessagesDatabaseHelper(
				mContext.get());
		List<Message> networkMessageList = new ArrayList<Message>();
		List<Message> oldMessageList = new ArrayList<Message>();
		// first, populate the db using network messages if this conversation
		// has not been opened before; once that fetch succeeds the shared pref
		// entry marks it as opened so later refreshes don't fetch the full
		// history again
		if (!mIsIvr
				&& !sharePref.getBoolean(mChatPartnerId, false)
				&& Utils.isOnline(mContext.get())) {
			networkMessageList.addAll(hitNetworkForMessages(true));
			db.addBatchOfMessages(networkMessageList);
			if (!mFetchFailed) {
				sharePref.edit().putBoolean(mChatPartnerId, true).commit();
			}
		}

		// include older messages, taken from the first network fetch or
		// otherwise from the local history
		if (!mIsIvr && mReturnOldMessages) {
			// When the first-open fetch ran, its messages become the old list and are cleared
			// here, so they are not appended or stored a second time.
			if (networkMessageList.size() > 0) {
				oldMessageList.addAll(networkMessageList);
				networkMessageList.clear();
			} else {
				oldMessageList.addAll(db
						.getMessageHistoryWithUser(mChatPartnerId));
			}
		}

		// IVR conversations always request with the recent flag and never touch the database or
		// the preferences.
		if (mIsIvr) {
			networkMessageList.addAll(hitNetworkForMessages(true));

		} else {
			networkMessageList.addAll(hitNetworkForMessages(false));
		}

		// now do a final network refresh to get the most recent data and add
		// the most recent items after the old ones
		oldMessageList.addAll(networkMessageList);
		if (!mIsIvr) {
			db.addBatchOfMessages(networkMessageList);
		}

		// The response carries only the messages, in the order old then newest.
		Response response = new Response(null);
		response.setMessages(oldMessageList);
		return response;
	}

	/**
	 * Requests "/message/40/<partner id>" when getRecentItems is true and "/message/0/<partner
	 * id>" otherwise. IVR requests add the IVR type parameter set to "1". Returns an empty list
	 * when the body is empty, or when the request or parsing throws, which also sets mFetchFailed.
	 */
	public List<Message> hitNetworkForMessages(boolean getRecentItems) {
		Gson gson = new GsonBuilder().create();
		List<Message> messages = new ArrayList<Message>();
		try {
			String path = TextUtils.join("/", new String[] { "/message",
					(getRecentItems) ? "40" : "0", mChatPartnerId });
			String json;
			if (mIsIvr) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair(
						Message.MessageType.IVR.getValue(), "1"));
				json = mNetConnection.get(path, nameValuePairs,
						"https://api2.service.example");
			} else {
				json = mNetConnection.get(path, "https://api2.service.example");
			}

			// Sign-out is forced, but parsing still continues on the same body.
			if (json.contains("Invalid Credentials")) {
				SignOutMultiple signOutMultiple = new SignOutMultiple(
						mContext.get());
				signOutMultiple.forceSignOut();
			}

			messages = gson.fromJson(json,
					new TypeToken<Collection<Message>>() {
					}.getType());

			if (messages != null) {
				// Logs the full response body.
				Log.d("dev", "[json size:" + messages.size() + "]: " + json);
			}
		} catch (Exception ex) {
			Log.e(TAG, "exception:" + ex);
			mFetchFailed = true;
		}
		return messages != null ? messages : new ArrayList<Message>();
	}

	@Override
	protected void onPostExecute(Response response) {
		if (onPostExecuteListener != null) {
			onPostExecuteListener.onFinish(response);
		}
		super.onPostExecute(response);
	}
}
