/*
 * Tests the UserProfile held by the AppData singleton. write maps server JSON field names onto the
 * keys the screens read; loadResponse takes a parsed account response and toAccount turns the
 * stored profile back into a network account. The remaining tests check what unset keys read as
 * and how setting the voice greeting moves the greeting flag. The profile field is taken from the
 * singleton when each test instance is created.
 */
package com.MIVEVEX.chatapp.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.Credit;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.MIVEVEX.chatapp.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {
	private final UserProfile userProfile = AppData.getInstance().userProfile;

	@Test
	public void writeStoresServerFieldsUnderTheKeysTheScreensRead() {
		// The token is stored under "pass" before write, and the JSON's own "password" field does
		// not replace it: password() still returns the token.
		userProfile.setStringForKey("pass", "token");
		JsonObject json = new JsonObject();
		json.addProperty("profile_name", "Sam");
		json.addProperty("status_message", "hi");
		json.addProperty("first_name", "Samuel");
		json.addProperty("last_name", "Smith");
		json.addProperty("phone_number", "555");
		// Numeric JSON fields are read back as strings, and phone_number and category land under
		// the "phone" and "categories" keys.
		json.addProperty("category", 3);
		json.addProperty("open_to", 5);
		json.addProperty("weight", "70");
		json.addProperty("password", "secret");
		userProfile.write(json);

		assertEquals("Sam", userProfile.profileName());
		assertEquals("hi", userProfile.statusMessage());
		assertEquals("Samuel", userProfile.firstName());
		assertEquals("Smith", userProfile.lastName());
		assertEquals("555", userProfile.getStringForKey("phone"));
		assertEquals("3", userProfile.getStringForKey("categories"));
		assertEquals(5, Integer.parseInt(userProfile.open_to()));
		assertEquals("70", userProfile.weight());
		assertEquals("token", userProfile.password());
	}

	@Test
	public void loadResponseTakesTheAccountOfGetAccountAndToAccountGivesItBack() {
		// The response holds a credit balance beside the account. The balance goes to the Credit
		// singleton and the account fields to the profile, with the picture whose order is "1"
		// read back by getPicture(1).
		userProfile.loadResponse(new Gson().fromJson("{\"balance_credit\":9,\"account\":{\"account_id\":\"7\",\"user_id\":7,"
				+ "\"access_token\":\"t\",\"gender\":2,\"status\":1,\"status_message\":\"hey\",\"profile_name\":\"Ann\","
				+ "\"opt_in\":\"1\",\"profile_pics\":[{\"order\":\"1\",\"picture\":\"http://p/1\",\"thumb\":\"http://t/1\"}]}}",
				Response.class));

		assertEquals(2, userProfile.getGender());
		assertEquals("7", userProfile.accountID());
		assertEquals("hey", userProfile.statusMessage());
		assertEquals("1", userProfile.optIn());
		// The account carries no password, and password() reads the empty string rather than null.
		assertEquals("", userProfile.password());
		assertEquals("http://p/1", userProfile.getPicture(1));
		assertEquals(9, Credit.INSTANCE.balance());
		// A balance of 9 makes isCreditEmpty false, and isMale is also false for this account.
		assertTrue(Credit.INSTANCE.isCreditEmpty() == false && Credit.INSTANCE.isMale() == false);
		// toAccount rebuilds the network account from the stored profile, taking the thumbnail URL
		// from the thumb of picture 1.
		NetResponse.Account me = userProfile.toAccount();
		assertEquals("7", me.getAccount_id());
		assertEquals("Ann", me.getProfile_name());
		assertEquals("hey", me.getStatus_message());
		assertEquals("http://t/1", me.getProfileThumbURL());
		assertTrue(me.isAppGuys());
	}

	@Test
	public void unsetKeysReadAsTheirCallersExpect() {
		// Unset view modes read "GRID"; setting APP_VIEW_MODE changes only the list view mode, not
		// the IVR one.
		assertEquals("GRID", userProfile.listViewMode());
		assertEquals("GRID", userProfile.ivrViewMode());
		userProfile.setStringForKey(UserProfile.APP_VIEW_MODE, "LIST");
		assertEquals("LIST", userProfile.listViewMode());
		assertEquals("GRID", userProfile.ivrViewMode());

		// Each of these getters returns a string that parses to 0 when unset, so callers that run
		// Integer.parseInt on it do not throw.
		for (String number : new String[]{userProfile.height(), userProfile.weight(), userProfile.ethnicity(),
				userProfile.relationshipStatus(), userProfile.open_to(), userProfile.notifications(), userProfile.debugLevel()}) {
			assertEquals(0, Integer.parseInt(number));
		}
		assertEquals("", userProfile.getStringForKey("versionAccountId"));
		// With nothing set, the metric string reads "mi", weightHuman(0) gives the empty string
		// and a location update is reported as required.
		assertEquals("mi", userProfile.metricString());
		assertEquals("", userProfile.weightHuman(0));
		assertTrue(userProfile.isLocationUpdateRequired(true));
	}

	@Test
	public void voiceGreetingKeepsTheGreetingFlagInStep() {
		// The flag follows the greeting as judged by Utils.isEmptyResult: a URL makes ivrGreet
		// non-empty, and null makes it empty again.
		assertTrue(Utils.isEmptyResult(userProfile.ivrGreet()));
		userProfile.setVoiceGreeting("http://media/greeting.mp3");
		assertTrue(!Utils.isEmptyResult(userProfile.ivrGreet()));
		userProfile.setVoiceGreeting(null);
		assertTrue(Utils.isEmptyResult(userProfile.ivrGreet()));
	}
}
