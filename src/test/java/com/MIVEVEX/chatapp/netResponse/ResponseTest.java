/*
 * Checks three things about server replies parsed by Gson: how they judge success, that they carry
 * the server's error text into their string form, and that they survive being passed as a
 * Parcelable extra through an Intent.
 */
package com.MIVEVEX.chatapp.netResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import com.google.gson.Gson;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicStatusLine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResponseTest {

	/**
	 * Builds a reply as the networking code sees it: the JSON body parsed by Gson, then an HTTP
	 * status line attached with an empty reason phrase.
	 */
	private static Response reply(int status, String body) {
		Response response = new Gson().fromJson(body, Response.class);
		response.setHttpStatus(new BasicStatusLine(HttpVersion.HTTP_1_1, status, ""));
		return response;
	}

	@Test
	public void okIsSuccessWithoutError() {
		// Success needs a 200 status and no error field. A 200 with an error, a 404, and a reply
		// with no status at all are each not OK.
		assertTrue(reply(200, "{\"balance_credit\":4}").isOK());
		assertFalse(reply(200, "{\"error\":\"Not enough credits\"}").isOK());
		assertFalse(reply(404, "{}").isOK());
		assertFalse(new Response(null).isOK());
		assertTrue(reply(423, "{}").isStatusCode(423));
	}

	@Test
	public void textCarriesTheServerError() {
		// five tasks sign the user out when the text holds "Invalid Credentials"
		assertTrue(reply(401, "{\"error\":\"Invalid Credentials\"}").toString().contains("Invalid Credentials"));
		LiveConnectionResponse live = new Gson().fromJson("{\"error\":\"Invalid Credentials\"}", LiveConnectionResponse.class);
		assertTrue(live.toString().contains("Invalid Credentials"));
	}

	@Test
	public void infoTravelsInTheBroadcast() {
		Info info = new Gson().fromJson("{\"new_msg_count\":2,\"viewed_me\":1,\"app_count\":5,\"phone_count\":3}", Info.class);
		Intent intent = new Intent().putExtra("responseParcelable", info);
		// Writing the whole Intent to a Parcel and reading it back from position 0 runs the Info
		// parcelable code as a broadcast receiver would get it.
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Info read = Intent.CREATOR.createFromParcel(parcel).getParcelableExtra("responseParcelable");
		assertEquals(2, read.getNewMsgCount());
		// The app count of 5 and the phone count of 3 survive the trip and sum to 8.
		assertEquals(8, read.getAppCount() + read.getPhoneCount());
		// no count sent is unknown, which the badges skip
		assertEquals(-1, new Gson().fromJson("{}", Info.class).getNewMsgCount());
	}
}
