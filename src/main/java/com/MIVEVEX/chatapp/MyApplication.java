package com.MIVEVEX.chatapp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;

import com.MIVEVEX.chatapp.activities.PhotoManagerActivity;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.MIVEVEX.chatapp.services.PowerStateReceiver;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The application: the shared lists the screens hand each other, the image loader, and a few
 * process-wide flags.
 */
public class MyApplication extends Application {
	private static Context context;
	private static boolean activityVisible;

	/** Unread messages, as the last announcement reported them. */
	public static int appMsgsInt;
	public static boolean batteryIsOkay = true;
	public static boolean deviceIsCharging;
	public static String myVoiceGreetingPath;

	public List notificationEvents = new ArrayList();
	/** The last page of the listings, for swiping through profiles. */
	public LinkedList<NetResponse.Account> listItems = new LinkedList<NetResponse.Account>();
	public LinkedList<NetResponse.Account> inboxItems = new LinkedList<NetResponse.Account>();
	public LinkedList<NetResponse.Account> searchResults = new LinkedList<NetResponse.Account>();
	/** The photo manager's slots: public pictures 1 to 5 (1 the main one), private ones 6 to 10. */
	public static List<PhotoManagerActivity.PhotoManagerThumb> publicThumbs = new ArrayList<PhotoManagerActivity.PhotoManagerThumb>();
	public static List<PhotoManagerActivity.PhotoManagerThumb> privateThumbs = new ArrayList<PhotoManagerActivity.PhotoManagerThumb>();
	static {
		for (int order = 1; order <= 5; order++) {
			publicThumbs.add(new PhotoManagerActivity.PhotoManagerThumb(order, 0, order == 1));
			privateThumbs.add(new PhotoManagerActivity.PhotoManagerThumb(order + 5, 0, false, false));
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		AppData.setup(this);
		// the battery and power broadcasts reach only receivers registered at run time
		IntentFilter powerStates = new IntentFilter(Intent.ACTION_BATTERY_LOW);
		powerStates.addAction(Intent.ACTION_BATTERY_OKAY);
		powerStates.addAction(Intent.ACTION_POWER_CONNECTED);
		powerStates.addAction(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(new PowerStateReceiver(), powerStates);
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(options)
				.imageDownloader(new HeaderImageDownloader(this))
				.build());
	}

	public static Context getContext() {
		return context;
	}

	public static Resources getRes() {
		return context.getResources();
	}

	public static String getResString(int resId) {
		return context.getString(resId);
	}

	public ImageLoader getImageLoader() {
		return ImageLoader.getInstance();
	}

	public LinkedList<NetResponse.Account> getInboxItems() {
		return inboxItems;
	}

	public void setListItems(LinkedList<NetResponse.Account> listItems) {
		this.listItems = listItems;
	}

	public static boolean isApiLevelSupported(int level) {
		return Build.VERSION.SDK_INT >= level;
	}

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}

	/**
	 * Sends the headers that the display options carry as their extra for the downloader (the
	 * adapters put the access token there) with each image request, to the server that
	 * NetConnection's setting names.
	 */
	private static class HeaderImageDownloader extends BaseImageDownloader {
		HeaderImageDownloader(Context context) {
			super(context);
		}

		@Override
		protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
			HttpURLConnection connection = super.createConnection(NetConnection.route(url), extra);
			if (extra instanceof Map) {
				for (Map.Entry<?, ?> header : ((Map<?, ?>) extra).entrySet()) {
					connection.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
				}
			}
			return connection;
		}
	}
}
