/*
 * Keeps, in an enum singleton, the profile and settings stores built over two private
 * SharedPreferences files, plus the greeting server's IP and port as plain strings. Until setup
 * runs, userProfile and preferencesSettings are null, so it must come before any code reads them.
 */
package com.MIVEVEX.chatapp;

import android.content.Context;

import com.MIVEVEX.chatapp.repository.PreferencesSettings;
import com.MIVEVEX.chatapp.repository.UserProfile;

/**
 * Process-wide holder of the user's profile and the app settings, and of the voice-greeting
 * server's address that the start-up call reports.
 */
public enum AppData {
	INSTANCE;

	public UserProfile userProfile;
	public PreferencesSettings preferencesSettings;
	/**
	 * The IP and port stay null until their setters run, and nothing here persists them, so they
	 * are lost with the process.
	 */
	private String greetServerIP;
	private String greetServerPort;

	public static AppData getInstance() {
		return INSTANCE;
	}

	public static void setup(Context context) {
		// The application context keeps the stores from holding an activity alive; calling setup
		// again replaces both stores with new ones.
		Context app = context.getApplicationContext();
		INSTANCE.userProfile = new UserProfile(app.getSharedPreferences("userProfile", Context.MODE_PRIVATE));
		INSTANCE.preferencesSettings = new PreferencesSettings(app.getSharedPreferences("preferencesSettings", Context.MODE_PRIVATE));
	}

	public String getGreetServerIP() {
		return greetServerIP;
	}

	public void setGreetServerIP(String greetServerIP) {
		this.greetServerIP = greetServerIP;
	}

	public String getGreetServerPort() {
		return greetServerPort;
	}

	public void setGreetServerPort(String greetServerPort) {
		this.greetServerPort = greetServerPort;
	}
}
