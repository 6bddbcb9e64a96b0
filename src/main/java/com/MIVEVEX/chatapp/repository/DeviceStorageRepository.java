package com.MIVEVEX.chatapp.repository;

import android.content.SharedPreferences;

/**
 * Key/value storage on the device, backed by SharedPreferences. A key that was never set reads as
 * "" (strings) or false (booleans), so callers may call equals on what they get.
 */
public class DeviceStorageRepository {
	protected SharedPreferences sharedPreferences;

	public DeviceStorageRepository(SharedPreferences sharedPreferences) {
		this.sharedPreferences = sharedPreferences;
	}

	/**
	 * A null value removes the key, so it reads as unset again.
	 */
	public void setStringForKey(String key, String value) {
		if (value == null) {
			sharedPreferences.edit().remove(key).commit();
		} else {
			sharedPreferences.edit().putString(key, value).commit();
		}
	}

	public String getStringForKey(String key) {
		return sharedPreferences.getString(key, "");
	}

	public void setIntegerForKey(String key, int value) {
		sharedPreferences.edit().putInt(key, value).commit();
	}

	public void setBooleanForKey(String key, Boolean value) {
		sharedPreferences.edit().putBoolean(key, value).commit();
	}

	public boolean getBoolForKey(String key) {
		return sharedPreferences.getBoolean(key, false);
	}

	public void clearAll() {
		sharedPreferences.edit().clear().commit();
	}
}
