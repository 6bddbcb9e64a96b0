/*
 * Tests the credit flow. They cover the packages screen listing what the server offers, purchases
 * whose outcome the test sets through PayingStore and ConfirmingStore, and a packages screen left
 * empty when the list cannot be had. They also cover the chat screen's warnings before a text
 * costs a credit. Checks compare the app's Credit balance with the balance_credit field the server
 * keeps in the account's profile. A paid receipt set with PayingStore.pay would otherwise carry
 * over, so storeUnpaid resets it after every test.
 */
package com.MIVEVEX.chatapp.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.Constants;
import com.MIVEVEX.chatapp.Credit;
import com.MIVEVEX.chatapp.activities.ChatScreenActivity;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.billing.ui.MainActivity;
import com.MIVEVEX.chatapp.lists.MainMenuItem;
import com.MIVEVEX.chatapp.services.NetConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import appstore.PayingStore;
import chatserver.ConfirmingStore;

@RunWith(RobolectricTestRunner.class)
public class CreditsTest extends ChatTestCase {

	@After
	public void storeUnpaid() {
		PayingStore.unpaid();
	}

	/** J36: the menu's credits row opens the server's packages; the store stand-in answers unpaid. */
	@Test
	public void packagesAreListedAndAPurchaseEndsUnpaid() throws Exception {
		// The permissions are granted before the listings screen is built.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.RequiredPermissions);
		ListingsActivity listings = Robolectric.buildActivity(ListingsActivity.class).setup().get();
		ListView menu = listings.findViewById(R.id.menu_list);
		// Clicks every menu row whose position is CREDITS_BALANCE. The loop does not stop at the
		// first match.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (((MainMenuItem) menu.getAdapter().getItem(i)).getPosition() == MainMenuItem.Position.CREDITS_BALANCE) {
				menu.performItemClick(null, i, i);
			}
		}
		// The Intent that the click started builds the packages screen. Its list gets an adapter
		// once the server's package list has arrived.
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(listings).getNextStartedActivity()).setup().get();
		final ListView packages = activity.findViewById(R.id.credits_packages);
		waitFor(() -> packages.getAdapter() != null);
		assertEquals(3, packages.getAdapter().getCount());
		assertEquals("25 credits for $4.99", packages.getAdapter().getItem(0));
		assertEquals("Your balance: 20 credits", ((TextView) activity.findViewById(R.id.credits_balance)).getText().toString());

		packages.performItemClick(null, 0, 0);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("The purchase was not completed. No credits were added.", ShadowToast.getTextOfLatestToast());
		// An unpaid purchase leaves both the app's balance and the server's balance at the
		// starting 20.
		assertEquals(20, Credit.INSTANCE.balance());
		assertEquals(20, me.profile.get("balance_credit").getAsInt());
	}

	/**
	 * A paid purchase (only a test can arrange one) is refused by the server, as no store confirms
	 * it; once a test has the server confirm purchases, it is verified once and adds the credits.
	 */
	@Test
	public void aPaidPurchaseIsVerifiedOnlyWhenConfirmedAndOnce() throws Exception {
		// The store will answer the next purchase with this receipt, with product credits_60 and a
		// fixed purchase token. Every later click therefore presents the same token.
		PayingStore.pay("{\"productId\":\"credits_60\",\"purchaseToken\":\"token-credits_60\"}");
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView packages = activity.findViewById(R.id.credits_packages);
		final TextView balance = activity.findViewById(R.id.credits_balance);
		waitFor(() -> packages.getAdapter() != null);

		packages.performItemClick(null, 1, 1);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Without a store confirming it, the server refuses the receipt and the server's balance
		// stays 20.
		assertEquals("The purchase could not be verified", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(20, me.profile.get("balance_credit").getAsInt());
		// Clears the recorded dialogs, so a later wait for an alert can only be met by a new one.
		ShadowAlertDialog.reset();

		// From here the server confirms purchases, so the same receipt is accepted and adds 60
		// credits: 20 + 60 = 80.
		ConfirmingStore.confirmPurchases(server);
		packages.performItemClick(null, 1, 1);
		waitFor(() -> balance.getText().toString().equals("Your balance: 80 credits"));
		assertEquals(80, Credit.INSTANCE.balance());

		// the same purchase token a second time adds nothing
		packages.performItemClick(null, 1, 1);
		// The token has already been used, so the server refuses it and both balances stay at 80.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("The purchase could not be verified", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(80, Credit.INSTANCE.balance());
		assertEquals(80, me.profile.get("balance_credit").getAsInt());
	}

	/** J36: when the server can't be reached or refuses the session, the screen shows that there are no packages. */
	@Test
	public void noPackagesWithoutTheServersList() throws Exception {
		// An unknown token makes the server refuse the session. The screen still sets an adapter,
		// but with no rows.
		AppData.getInstance().userProfile.setStringForKey("pass", "unknown");
		final ListView refused = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.credits_packages);
		waitFor(() -> refused.getAdapter() != null);
		assertEquals(0, refused.getAdapter().getCount());

		// Nothing listens on port 1 of the loopback address, so the connection fails and the list
		// again ends up empty.
		NetConnection.server = "http://127.0.0.1:1";
		final ListView unreached = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.credits_packages);
		waitFor(() -> unreached.getAdapter() != null);
		assertEquals(0, unreached.getAdapter().getCount());
	}

	/** J36: a paying member confirms before a text costs a credit, sees the balance run low, and is sent to buy more. */
	@Test
	public void warningsBeforeSendingAndTheBalanceAfter() throws Exception {
		ChatScreenActivity chat = openFromProfile(partner);
		type(chat, "Hello");
		chat.findViewById(R.id.chat_button_send).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog warning = (AlertDialog) ((DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("tagExtrasDialog")).getDialog();
		assertEquals("Each message you send uses one credit. Send it?", shadowOf(warning).getMessage().toString());
		// Cancelling the warning sends nothing and leaves the typed text in the input.
		warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(List.of(), bubbles(chat));

		// Sets the balance to 1 directly in the server's profile. The next send reuses the "Hello"
		// still in the input, without retyping.
		me.profile.addProperty("balance_credit", 1);
		chat.findViewById(R.id.chat_button_send).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ((DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("tagExtrasDialog")).getDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the one-credit text the balance is 0. The credit counter then becomes visible and
		// shows "0".
		waitFor(() -> Credit.INSTANCE.balance() == 0);
		settle();
		assertEquals(List.of("> Hello"), bubbles(chat));
		assertEquals(View.VISIBLE, chat.findViewById(R.id.credit_container).getVisibility());
		assertEquals("0", ((TextView) chat.findViewById(R.id.credits)).getText().toString());

		// With no credits left, a dialog replaces the send warning. Its positive button starts the
		// packages screen, and the server still holds only the first message.
		type(chat, "Still there?");
		chat.findViewById(R.id.chat_button_send).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog empty = (AlertDialog) ((DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("tagExtrasDialog")).getDialog();
		assertEquals("No credits left", shadowOf(empty).getTitle().toString());
		empty.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, messages(partner, me).size());
	}
}
