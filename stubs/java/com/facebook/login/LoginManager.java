// Stand-in for the Facebook SDK's login (not served here): nobody is ever signed in.
// A log-in attempt answers "not signed in" through the registered callback's onError, on the main thread.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {

	private static LoginManager instance;

	private FacebookCallback<LoginResult> callback;

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		final FacebookCallback<LoginResult> answer = callback;
		if (answer != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					answer.onError(new FacebookException("Not signed in to Facebook"));
				}
			});
		}
	}

	public void logOut() {
	}
}
