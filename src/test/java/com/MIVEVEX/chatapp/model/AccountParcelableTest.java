/*
 * Checks that AccountParcelable, built from a NetResponse.Account parsed by Gson, keeps what the
 * screens read after a round trip through a Bundle written into a Parcel. It also checks how its
 * getters turn the reply's string fields into numbers, booleans and names. The last test parses
 * the own-profile reply into both AccountParcelable and AccountParce.
 */
package com.MIVEVEX.chatapp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import com.MIVEVEX.chatapp.services.NetResponse;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A member's profile goes from a list's JSON to the screens as the extra "accountParcelable". */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AccountParcelableTest {

	/**
	 * Every value is a string, even numbers and flags; new_msg_count is the text "null", and the
	 * pictures are listed out of order with the second marked private.
	 */
	private static final String MEMBER = "{\"account_id\":\"7\",\"type\":\"app\",\"age\":\"31\",\"blocked\":\"1\","
			+ "\"hotlist\":\"0\",\"unlocked_me\":\"1\",\"new_msg_count\":\"null\",\"ethnicity\":\"2\",\"open_to\":\"5\","
			+ "\"profile_pics\":[{\"order\":\"2\",\"thumb\":\"t2\",\"private\":\"1\"},{\"order\":\"1\",\"thumb\":\"t1\"}]}";

	@Test
	public void survivesAnExtraWithWhatTheScreensRead() {
		NetResponse.Account account = new Gson().fromJson(MEMBER, NetResponse.Account.class);
		Bundle extras = new Bundle();
		extras.putParcelable("accountParcelable", new AccountParcelable(account, 3));
		// The Bundle is written into a Parcel, the position is rewound to 0, and the Bundle is
		// read back with AccountParcelable's class loader so the parcelable can be rebuilt.
		Parcel parcel = Parcel.obtain();
		extras.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle read = parcel.readBundle(AccountParcelable.class.getClassLoader());
		AccountParcelable profile = read.getParcelable("accountParcelable");

		// The list index given to the constructor survives the parcel round trip.
		assertEquals(3, profile.getCurrentListItemsIndex());
		assertTrue(profile.isAppGuys());
		assertEquals(31, profile.getAge());
		assertTrue(profile.getBlocked());
		assertTrue(profile.getUnlockedMeBoolean());
		// The text "null" reads as a count of 0.
		assertEquals(0, profile.getNewMsgCountInt());
		// Pictures are looked up by their order field, so order 1 gives "t1" even though it is
		// second in the array.
		assertEquals("t1", profile.getProfilePicThumb(1));
		assertTrue(profile.isPicturePrivate(2));
		assertTrue(profile.hasPrivatePicture());
		assertTrue(profile.hasExtraInfo());
		List<NetResponse.Account.Profile_pic> pictures = profile.getProfilePictures();
		// Sorting by ascending order puts the picture with order 1, "t1", first.
		Collections.sort(pictures, NetResponse.Account.Profile_pic.Comparators.ORDER_ASC);
		assertEquals("t1", pictures.get(0).getThumb());
	}

	@Test
	public void choicesReadAsNames() {
		// A list index of -1 is accepted when only the choices are read.
		AccountParcelable profile = new AccountParcelable(new Gson().fromJson(MEMBER, NetResponse.Account.class), -1);
		// a profile keeps its ethnicity as the index of one name (0 is not set)
		assertEquals(EthnicityValues.getHuman(2), profile.getEthnicityHuman());
		assertEquals(OpenToValues.getHuman(5), profile.getOpen_toHuman());

		// A reply with only a type: the getters must give an empty picture list rather than fail.
		NetResponse.Account phone = new Gson().fromJson("{\"type\":\"ivr\"}", NetResponse.Account.class);
		AccountParcelable phoneProfile = new AccountParcelable(phone, 0);
		assertTrue(phoneProfile.isPhoneGuys());
		assertFalse(phoneProfile.hasMainPicture());
		assertTrue(phoneProfile.getProfilePictures().isEmpty());
	}

	@Test
	public void ownProfileReplyIsReadBothWays() {
		// GET /account: the profile at the top level and again in "account"
		String reply = "{\"position\":\"Top\",\"open_to\":\"3\",\"profile_pics\":[{\"order\":\"1\"}],"
				+ "\"account\":{\"position\":\"Top\",\"user_id\":7}}";
		// AccountParcelable reads position from the top level of the reply.
		assertEquals("Top", new Gson().fromJson(reply, AccountParcelable.class).getPosition());
		// The same reply parsed as AccountParce gives open_to and the pictures' order as strings.
		AccountParce own = new Gson().fromJson(reply, AccountParce.class);
		assertEquals("3", own.getOpenTo());
		assertEquals("1", own.getProfilePics().get(0).getOrder());
	}
}
