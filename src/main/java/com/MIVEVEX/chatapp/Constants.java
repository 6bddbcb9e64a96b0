package com.MIVEVEX.chatapp;

import android.Manifest;

public final class Constants {
	/**
	 * The runtime permissions the app's features use (location, camera, microphone). Storage
	 * permissions are left out: they can't be granted on current Android, and SplashActivity sends
	 * the user to the login screen while any of these is missing.
	 */
	public static final String[] RequiredPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.CAMERA,
			Manifest.permission.RECORD_AUDIO
	};

	private Constants() {
	}
}
