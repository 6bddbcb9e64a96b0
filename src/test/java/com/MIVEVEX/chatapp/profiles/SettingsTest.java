/*
 * Drives the Settings preference screen against the chat test server with a signed-in account,
 * using the inherited helpers to click preference rows by title, pick dialog options and press OK.
 * One test walks each setting in turn, checking the local preference store, the row summaries and,
 * once back is pressed, the fields the server received. The other seeds a blocked partner on the
 * server, follows the Blocked Users row into its screen and unblocks from the long-press menu.
 * AppData and BlockedUsersActivity.listItems are static, so both are read across the screens each
 * test builds.
 */
package com.MIVEVEX.chatapp.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.activities.BlockedUsersActivity;
import com.MIVEVEX.chatapp.activities.MyProfileActivity;
import com.MIVEVEX.chatapp.activities.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J28: the settings and what each does; the blocked members and their unblock. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ProfilesTestCase {

	@Test
	public void eachSettingTakesEffectAndIsSentOnBack() throws Exception {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();

		// The auto-play preference is asserted true first, so one click on its row must flip it to
		// false.
		assertTrue(AppData.getInstance().preferencesSettings.getBoolForKey("autoPlayGreeting"));
		click(settings, "Auto-play Greetings");
		assertFalse(AppData.getInstance().preferencesSettings.getBoolForKey("autoPlayGreeting"));

		// the measuring system: metric shows heights in centimetres on My Profile
		click(settings, "Measuring System");
		choose("Metric");
		// The profile keeps the metric choice as the string "1", while the row's summary shows the
		// label that was picked.
		assertEquals("1", AppData.getInstance().userProfile.metric());
		assertEquals("Metric", preference(settings, "Measuring System").getSummary().toString());
		// My Profile is built only after the choice, so its rows are laid out with metric already
		// stored: the plain "Height" row is absent and the centimetre one is present.
		MyProfileActivity myProfile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
		assertEquals(null, myProfile.findPreference("Height"));
		assertTrue(myProfile.findPreference("Height (cm)") != null);

		// notifications: the chosen kinds are sent to the server when the screen is left
		click(settings, "Notifications");
		// Each choose toggles one kind in the open dialog and OK confirms both; the summary then
		// lists the two, joined by a comma.
		choose("New Messages");
		choose("Viewed Me");
		ok();
		assertEquals("New Messages, Viewed Me", preference(settings, "Notifications").getSummary().toString());

		// Clearing the cache asks for confirmation first; after OK the row's summary reports the
		// emptied size.
		click(settings, "Clear Image Cache");
		ok();
		assertEquals("0 B", preference(settings, "Clear Image Cache").getSummary().toString());

		// The server copy is checked only after back and finishing, because these values reach the
		// server when the screen is left, not as each choice is made.
		settings.onBackPressed();
		waitFor(settings::isFinishing);
		assertEquals("5", me.profile.get("notifications").getAsString());
		assertEquals("1", me.profile.get("metric").getAsString());
	}

	@Test
	public void theBlockedMembersAreListedAndUnblocked() throws Exception {
		// The partner goes on the server's blocked list before Settings opens, so the Blocked
		// Users screen finds one entry when it loads; computeIfAbsent creates the list if there is
		// none yet.
		me.lists.computeIfAbsent("blocked", k -> new java.util.LinkedHashSet<>()).add(partner.id);
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		click(settings, "Blocked Users");
		// Under Robolectric the row click only records the started intent, so the test builds the
		// blocked-users activity from that intent itself.
		Intent intent = shadowOf(settings).getNextStartedActivity();
		BlockedUsersActivity blocked = Robolectric.buildActivity(BlockedUsersActivity.class, intent).setup().get();
		ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) blocked.findViewById(R.id.blocked_list)).getRefreshableView();
		// Both the static item list and the rendered rows are awaited, because the first member
		// row is read at child index 1 and so more than one child must exist.
		waitFor(() -> BlockedUsersActivity.listItems.size() == 1 && list.getChildCount() > 1);
		assertEquals("Fay", ((TextView) list.getChildAt(1).findViewById(R.id.profileNameView)).getText().toString());

		// The local list empties at once after Unblock, while the server's list is polled because
		// the removal reaches it later.
		list.getChildAt(1).findViewById(R.id.listRowView).performLongClick();
		choose("Unblock");
		assertTrue(BlockedUsersActivity.listItems.isEmpty());
		waitFor(() -> !me.lists.get("blocked").contains(partner.id));
	}
}
