/*
 * Runs account creation, login and account reads through the app's NetConnection and task classes
 * against the test server that ServerRule starts for each test. Tasks report through Listener,
 * which stores the response in the one-slot reply array. logIn and the GetAccountTask step clear
 * that slot before execute and then poll with waitFor until it is filled, so one task at a time is
 * awaited. The login's access token is saved as the profile's "pass" before GetAccountTask runs.
 */
package com.MIVEVEX.chatapp.start;

import static com.MIVEVEX.chatapp.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.ServerRule;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.serverUtilities.BaseTask;
import com.MIVEVEX.chatapp.serverUtilities.GetAccountTask;
import com.MIVEVEX.chatapp.serverUtilities.PostLoginTask;
import com.MIVEVEX.chatapp.services.NetConnection;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** An account made and logged in through the app's own NetConnection and tasks, on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

	@Rule
	public ServerRule server = new ServerRule();

	/**
	 * Holds the latest task response; null means no answer yet, which is the condition waitFor
	 * polls on.
	 */
	private final Response[] reply = new Response[1];

	@Test
	public void accountIsCreatedLoggedInAndRead() throws Exception {
		MultipartEntity signUp = new MultipartEntity();
		signUp.addPart("email", new StringBody("ann@example.com"));
		signUp.addPart("password", new StringBody("secret"));
		signUp.addPart("profile_name", new StringBody("Ann"));
		signUp.addPart("gender", new StringBody("2"));
		// Sign-up posts the multipart fields and receives the response directly, unlike login and
		// the account read, which go through tasks.
		Response created = NetConnection.getInstance().postHttps("/account", signUp);
		assertTrue(created.isOK());

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Response login = logIn(activity, "ann@example.com", "secret");
		assertTrue(login.isOK());
		// The access token from login is stored as the profile's "pass" before the account read.
		AppData.getInstance().userProfile.setStringForKey("pass", login.getAccount().getAccessToken());

		GetAccountTask getAccount = new GetAccountTask();
		getAccount.setOnPostExecuteListener(new Listener());
		// Cleared before execute so the wait cannot be satisfied by the login response still in
		// the slot.
		reply[0] = null;
		getAccount.execute();
		waitFor(() -> reply[0] != null);
		assertTrue(reply[0].isOK());
		assertEquals("Ann", reply[0].getAccount().profile_name);
		assertEquals(2, reply[0].getAccount().getGender());
		// The account read must name the same user id as the login, not just carry the same
		// profile fields.
		assertEquals(login.getAccount().getUserId(), reply[0].getAccount().getUserId());
	}

	@Test
	public void wrongPasswordGetsTheServersError() throws Exception {
		// The account is made directly on the server, skipping the sign-up request.
		server.server.createAccount("ann@example.com", "secret", "Ann", 2);
		Response login = logIn(Robolectric.buildActivity(Activity.class).setup().get(), "ann@example.com", "guess");
		assertFalse(login.isOK());
		// A refused login still reaches onFinish, with isOK false, the server's error text, and a
		// string form that includes the 401 status.
		assertEquals("The email or password is incorrect", login.getError());
		assertTrue(login.toString().contains("401"));
	}

	@Test
	public void theAccountsReadsAnswerAsTheirCallersExpect() throws Exception {
		server.signIn("ann@example.com", "secret", "Ann", 2);
		assertEquals("Ann", NetConnection.getInstance().get("https://api2.chatbackend.example/account").getString("profile_name"));

		// no answer from the server: no response, no announcements, an empty profile, a failed request
		NetConnection.server = "http://127.0.0.1:1";
		assertNull(NetConnection.getInstance().getX("/account"));
		assertNull(NetConnection.getInstance().getXInfo("/a/0/0/json"));
		assertEquals("", NetConnection.getInstance().getUserProfile());
		try {
			NetConnection.getInstance().get("/account", "https://api2.service.example");
			fail();
		} catch (IOException expected) {
		}
	}

	/**
	 * Builds the login fields under PostLoginTask's field names, runs the task on the given
	 * activity and returns once Listener has stored the response.
	 */
	private Response logIn(Activity activity, String email, String password) throws Exception {
		MultipartEntity parts = new MultipartEntity();
		parts.addPart(PostLoginTask.Field.EMAIL, new StringBody(email));
		parts.addPart(PostLoginTask.Field.PASSWORD, new StringBody(password));
		PostLoginTask task = new PostLoginTask(activity);
		task.setParams(parts);
		task.setOnPostExecuteListener(new Listener());
		reply[0] = null;
		task.execute();
		waitFor(() -> reply[0] != null);
		return reply[0];
	}

	/**
	 * Receives each task's result on completion and stores it for the waiting test.
	 */
	private class Listener implements BaseTask.OnPostExecuteListener {
		@Override
		public void onFinish(Response response) {
			reply[0] = response;
		}
	}
}
