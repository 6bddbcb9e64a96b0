package com.MIVEVEX.chatapp.chat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.services.NetConnection;

import org.junit.After;
import org.junit.Before;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import chatserver.ChatServer;

/** The stand-in server started for each test, with the app pointed at it and signed in as "me". */
public abstract class ChatTestCase {
	protected ChatServer server;
	protected ChatServer.Account me;
	protected ChatServer.Account partner;

	@Before
	public void startServer() throws Exception {
		server = new ChatServer().start();
		NetConnection.server = server.url();
		me = server.createAccount("max@chat.example", "secret", "Max", 1);
		partner = server.createAccount("fay@chat.example", "secret", "Fay", 2);
		signIn(me);
	}

	@After
	public void stopServer() {
		server.stop();
		NetConnection.server = "";
	}

	/** Stores the account's id, a fresh token, its gender and balance, as a log-in does. */
	protected UserProfile signIn(ChatServer.Account account) {
		UserProfile userProfile = AppData.getInstance().userProfile;
		userProfile.setStringForKey("userProfileAccountID", String.valueOf(account.id));
		userProfile.setStringForKey("pass", server.newToken(account));
		userProfile.setIntegerForKey("gender", account.profile.get("gender").getAsInt());
		userProfile.setStringForKey("balance_credit", account.profile.get("balance_credit").getAsString());
		return userProfile;
	}

	/** What the server answers the account for a GET of the path (or of a whole URL). */
	protected String fetch(String pathOrUrl, ChatServer.Account as) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(pathOrUrl.startsWith("/") ? server.url() + pathOrUrl : pathOrUrl).openConnection();
		connection.setRequestProperty("X-Access-Token", server.newToken(as));
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	/** Runs the main looper until the condition holds (background tasks post their results there). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
		}
		fail("timed out");
	}
}
