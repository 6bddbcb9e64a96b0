package com.MIVEVEX.chatapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.serverUtilities.PostLoginTask;
import com.MIVEVEX.chatapp.services.NetConnection;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import chatserver.ChatServer;

/**
 * Test side of the stand-in server: starts it for each test, points the app at it (the setting
 * NetConnection.server) and sets up AppData; signIn makes an account and stores its login the way
 * the app does after logging in.
 */
public class ServerRule extends ExternalResource {

	public ChatServer server;

	@Override
	protected void before() throws Throwable {
		server = new ChatServer().start();
		NetConnection.server = server.url();
		AppData.setup(RuntimeEnvironment.getApplication());
	}

	@Override
	protected void after() {
		server.stop();
		NetConnection.server = "";
	}

	/** A new account, logged in on this app: its token in "pass", its profile loaded from GET /account. */
	public ChatServer.Account signIn(String email, String password, String profileName, int gender) throws Exception {
		ChatServer.Account account = server.createAccount(email, password, profileName, gender);
		UserProfile userProfile = AppData.getInstance().userProfile;
		userProfile.setStringForKey("pass", server.newToken(account));
		userProfile.setStringForKey("userProfileAccountID", Integer.toString(account.id));
		userProfile.loadResponse(NetConnection.getInstance().getX("/account"));
		return account;
	}

	/** Logs the account in through POST /login with the fields the app's log-in sends (its platform among them). */
	public void logIn(ChatServer.Account account) throws Exception {
		MultipartEntity form = new MultipartEntity();
		form.addPart(PostLoginTask.Field.EMAIL, new StringBody(account.email));
		form.addPart(PostLoginTask.Field.PASSWORD, new StringBody(account.password));
		form.addPart(PostLoginTask.Field.PLATFORM, new StringBody(PostLoginTask.Platform.ANDROID));
		NetConnection.getInstance().postHttps("/login", form);
	}

	/** Runs the main looper until the condition holds (background tasks post their results there). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
