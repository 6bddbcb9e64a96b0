package com.MIVEVEX.chatapp.commonUtilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.LoginActivity;
import com.MIVEVEX.chatapp.repository.MessagesDatabaseHelper;
import com.MIVEVEX.chatapp.serverUtilities.GetMessageTask;
import com.MIVEVEX.chatapp.services.AnnouncementReceiver;
import com.MIVEVEX.chatapp.services.TouchReceiver;
import com.MIVEVEX.chatapp.utils.Utils;
import com.facebook.login.LoginManager;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;

/**
 * Signs the user out when the server no longer knows the access token ("Invalid Credentials").
 * Several tasks may find that at once, on their worker threads: the first one clears the stored
 * token, so the others find nothing left to sign out. The rest is what ListingsActivity's sign-out
 * does after the server call, then the login screen opens.
 */
public class SignOutMultiple {
	private static final String TAG = "SignOutMultiple";

	private final Context context;

	public SignOutMultiple(Context context) {
		this.context = context != null ? context.getApplicationContext() : MyApplication.getContext();
	}

	public void forceSignOut() {
		final AppData appData = AppData.getInstance();
		synchronized (SignOutMultiple.class) {
			if (TextUtils.isEmpty(appData.userProfile.password())) {
				return;
			}
			appData.userProfile.clearAll();
		}
		Log.i(TAG, "forceSignOut");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				LoginManager.getInstance().logOut();
				new MessagesDatabaseHelper(context).deleteAllHistory();
				context.getSharedPreferences(GetMessageTask.SHARED_PREF_OPENED_CONVOS, Context.MODE_PRIVATE).edit().clear().commit();
				appData.preferencesSettings.clearAll();
				GCMRegistrar.unregister(context);
				if (Utils.isExternalStorageWritable()) {
					Uri uri = Utils.getOutputMediaFileUri(101, context);
					if (uri != null && uri.getPath() != null) {
						new File(uri.getPath()).delete();
					}
				}
				TouchReceiver.stop(context);
				AnnouncementReceiver.stop(context);

				Intent loginIntent = new Intent(context, LoginActivity.class);
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(loginIntent);
			}
		});
	}
}
