/*
 * Queues each non-empty URL on a shared pool, which copies the HTTP body into the file FileCache
 * names for that URL unless that file already exists. put and download do the same thing, and
 * deleteAll empties the cache folder.
 */
package com.MIVEVEX.chatapp.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads media in the background into the FileCache, so a later play reads the local file.
 */
public class FileLoader {

	private static final String TAG = "FileLoader";
	/**
	 * Static, so every FileLoader shares these two threads.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(2);

	private final FileCache fileCache;

	public FileLoader(Context context) {
		fileCache = new FileCache(context);
	}

	public void put(String url) {
		download(url);
	}

	public void download(final String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				fetch(url);
			}
		});
	}

	public void deleteAll() {
		fileCache.clear();
	}

	private void fetch(String url) {
		File file = fileCache.getFile(url);
		if (file.exists()) {
			return;
		}
		// The body goes to a .part file first and is renamed only after a full copy, so the exists
		// check never sees a half-written download; a failure deletes the .part file.
		File part = new File(file.getPath() + ".part");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				connection.disconnect();
			}
			part.renameTo(file);
		} catch (Exception e) {
			Log.e(TAG, "download failed: " + url, e);
			part.delete();
		}
	}
}
