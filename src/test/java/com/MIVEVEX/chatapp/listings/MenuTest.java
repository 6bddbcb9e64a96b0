package com.MIVEVEX.chatapp.listings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.activities.LiveChatActivity;
import com.MIVEVEX.chatapp.activities.LoginActivity;
import com.MIVEVEX.chatapp.activities.MyProfileActivity;
import com.MIVEVEX.chatapp.activities.Settings;
import com.MIVEVEX.chatapp.billing.ui.MainActivity;
import com.MIVEVEX.chatapp.lists.MainMenuItem.Position;
import com.MIVEVEX.chatapp.services.NetResponse;

import chatserver.ChatServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** J18 the sliding menu: where each row leads; back asks before quitting. */
public class MenuTest extends ListingsTestCase {

	@Test
	public void eachRowLeadsWhereItsHandlerSays() throws Exception {
		AppData.getInstance().userProfile.setIntegerForKey("gender", 1);
		ChatServer.Account phone = member("pat@chat.example", "Pat", 41.8790, -87.6290);
		phone.profile.addProperty("type", "ivr");
		ListingsActivity activity = openListings();
		assertEquals(Arrays.asList("Pat", "Ann", "Bob", "Cat"), names(activity.listItems));

		clickMenu(activity, Position.APP);
		waitFor(() -> activity.getAccountListingsTaskType == NetResponse.GetUserDataType.APP
				&& names(activity.listItems).equals(Arrays.asList("Ann", "Bob", "Cat")));
		clickMenu(activity, Position.ONLINE);
		waitFor(() -> names(activity.listItems).size() == 4);

		clickMenu(activity, Position.PHONE);
		started(activity, LiveChatActivity.class);
		clickMenu(activity, Position.PROFILE);
		started(activity, MyProfileActivity.class);
		clickMenu(activity, Position.CREDITS_BALANCE);
		started(activity, MainActivity.class);
		clickMenu(activity, Position.SETTINGS);
		started(activity, Settings.class);
		clickMenu(activity, Position.HARDLINE_EVENTS);
		Intent events = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, events.getAction());
		assertEquals("http://www.chat-events.example/category/events", events.getDataString());

		// back asks first; "No" stays
		activity.onBackPressed();
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(!activity.isFinishing());

		// sign out: the server forgets the token, the login screen opens
		clickMenu(activity, Position.SIGNOUT);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(activity::isFinishing);
		started(activity, LoginActivity.class);
	}
}
