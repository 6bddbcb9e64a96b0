package com.MIVEVEX.chatapp.utils;

import android.content.Context;

import java.io.File;

/**
 * Where downloaded media (voice greetings, messages) are kept: one file per URL in the app's
 * cache folder.
 */
public class FileCache {

	private final File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "media");
		cacheDir.mkdirs();
	}

	/** The file that holds, or will hold, the media at this URL; it may not exist yet. */
	public File getFile(String url) {
		return new File(cacheDir, Integer.toHexString(url.hashCode()));
	}

	public void clear() {
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/** The bytes held under a folder, its subfolders included; 0 for a missing folder. */
	public static long dirSize(File dir) {
		long size = 0;
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			for (File file : files) {
				size += file.isDirectory() ? dirSize(file) : file.length();
			}
		}
		return size;
	}
}
