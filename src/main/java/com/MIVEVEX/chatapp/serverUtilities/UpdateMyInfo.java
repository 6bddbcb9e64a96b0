package com.MIVEVEX.chatapp.serverUtilities;

import android.app.Activity;
import android.app.Dialog;
import android.util.Base64;
import android.util.Log;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.model.DialogParams;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.services.NetURL;
import com.MIVEVEX.chatapp.utils.Utils;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Sends the changed profile fields (server names, e.g. first_name, gender) the way
 * Settings.UpdateSettings sends the settings: as Base64 JSON in the part "data" of update_my_info.
 * The listener hears of every outcome, a failed request included (null), since the screens that
 * use this close only from it.
 */
public class UpdateMyInfo extends BaseTask<Void, Void, Response> {
	private static final String TAG = "UpdateMyInfo";

	private final JsonObject fieldsToChange;
	private final WeakReference<Activity> weakActivity;
	private final Dialog refreshDialog;

	public UpdateMyInfo(JsonObject fieldsToChange, Activity activity) {
		this.fieldsToChange = fieldsToChange;
		weakActivity = new WeakReference<Activity>(activity);
		refreshDialog = Utils.customDialog(new DialogParams(activity.getString(R.string.dialog_updating_settings)), activity);
	}

	@Override
	protected void onPreExecute() {
		refreshDialog.show();
	}

	@Override
	protected Response doInBackground(Void... params) {
		UserProfile userProfile = AppData.getInstance().userProfile;
		String url = NetURL.updateMyInfo(userProfile.accountID(), userProfile.password());
		String data = Base64.encodeToString(fieldsToChange.toString().getBytes(), Base64.DEFAULT);
		try {
			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity.addPart("data", new StringBody(data));
			return NetConnection.getInstance().postX(url, reqEntity, "http://api2.example");
		} catch (Exception e) {
			Log.e(TAG, "exception: ", e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Response response) {
		if (weakActivity.get() != null && refreshDialog.isShowing()) {
			refreshDialog.dismiss();
		}
		if (onPostExecuteListener != null) {
			onPostExecuteListener.onFinish(response);
		}
	}
}
