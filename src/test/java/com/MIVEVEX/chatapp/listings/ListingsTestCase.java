package com.MIVEVEX.chatapp.listings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.ServerRule;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.lists.MainMenuItem;
import com.MIVEVEX.chatapp.services.NetResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;

/**
 * The stand-in server with members around Chicago, the app pointed at it and signed in as Max,
 * who stands in the Loop.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ListingsTestCase {
	protected ChatServer server;
	protected ChatServer.Account me, ann, bob, cat;
	protected ActivityController<ListingsActivity> controller;

	@Rule
	public final ServerRule rule = new ServerRule();

	@Before
	public void signIn() throws Exception {
		server = rule.server;
		ListingsActivity.isMapView = false;
		ListingsActivity.ignoreParams = false;
		me = rule.signIn("max@chat.example", "secret", "Max", 1);
		place(me, 41.8781, -87.6298);
		AppData.getInstance().userProfile.setStringForKey("lat", "41.8781");
		AppData.getInstance().userProfile.setStringForKey("long", "-87.6298");
		ann = member("ann@chat.example", "Ann", 41.8800, -87.6300);     // a few streets away
		bob = member("bob@chat.example", "Bob", 41.9500, -87.6500);     // the north side
		cat = member("cat@chat.example", "Cat", 40.7128, -74.0060);     // New York
	}

	@After
	public void closeListings() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	protected ChatServer.Account member(String email, String name, double latitude, double longitude) {
		return place(server.createAccount(email, "secret", name, 1), latitude, longitude);
	}

	private static ChatServer.Account place(ChatServer.Account account, double latitude, double longitude) {
		account.profile.addProperty("latitude", String.valueOf(latitude));
		account.profile.addProperty("longitude", String.valueOf(longitude));
		return account;
	}

	/** The listings screen as the app opens it, with its first page loaded. */
	protected ListingsActivity openListings() throws Exception {
		controller = Robolectric.buildActivity(ListingsActivity.class).setup();
		final ListingsActivity activity = controller.get();
		waitFor(() -> activity.getAccountListingsTask == null && !activity.listItems.isEmpty());
		return activity;
	}

	/** A call a member makes with a fresh token of theirs, e.g. call("POST", "/list/hotlist", ann, "user_id", "2"). */
	protected void call(String method, String path, ChatServer.Account as, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("X-Access-Token", server.newToken(as));
		if (form.length > 0) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		if (connection.getResponseCode() != 200) {
			fail(path + " answered " + connection.getResponseCode());
		}
	}

	/** The row the listings' list shows for that item (the list's first row is the pull header). */
	protected static View row(ListingsActivity activity, int item) {
		ListView list = activity.mainListView.getRefreshableView();
		return shownItem(list, item + list.getHeaderViewsCount());
	}

	/** Clicks the menu row of that position, as a tap on it does. */
	protected void clickMenu(ListingsActivity activity, MainMenuItem.Position position) {
		ListView menuList = (ListView) activity.findViewById(R.id.menu_list);
		for (int i = 0; i < menuList.getAdapter().getCount(); i++) {
			if (((MainMenuItem) menuList.getAdapter().getItem(i)).getPosition() == position) {
				menuList.performItemClick(menuList.getAdapter().getView(i, null, menuList), i, i);
				return;
			}
		}
		fail("no menu row " + position);
	}

	/** Picks the item of the long-press dialog shown under that tag. */
	protected void pickOption(FragmentActivity activity, String tag, int item) throws Exception {
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		ListView options = (ListView) dialog.getDialog().findViewById(R.id.dialog_media_listview);
		options.performItemClick(options.getAdapter().getView(item, null, options), item, item);
	}

	/** The cells or rows the grid or list of the listings shows now. */
	protected static View shownItem(AbsListView list, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** A finger pulling the view down from its top and letting go. */
	protected static void pull(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 60; y <= 600; y += 60) {
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 700, MotionEvent.ACTION_UP, 50, 600, 0));
	}

	/** The activity the screen started last, by its class. */
	/** Taps the city in the menu's city search. */
	protected static void searchByCity(ListingsActivity activity, String city) {
		ListView byCity = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.search_by_city)
				.getView().findViewById(R.id.search_results_by_city);
		int row = 0;
		while (!byCity.getAdapter().getItem(row).toString().equals(city)) {
			row++;
		}
		byCity.performItemClick(byCity.getAdapter().getView(row, null, byCity), row, row);
	}

	protected static Intent started(android.app.Activity activity, Class<?> expected) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	protected static List<String> names(List<NetResponse.Account> accounts) {
		List<String> names = new ArrayList<>();
		for (NetResponse.Account account : accounts) {
			names.add(account.getProfile_name());
		}
		return names;
	}

	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		ServerRule.waitFor(condition);
	}
}
