package com.MIVEVEX.chatapp.chat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.ServerRule;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.services.NetConnection;

import org.junit.Before;
import org.junit.Rule;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import chatserver.ChatServer;

/** The stand-in server for each test, the app logged in as Max (a man, who pays) and Fay beside him. */
public abstract class ChatTestCase {
	@Rule
	public ServerRule rule = new ServerRule();
	protected ChatServer server;
	protected ChatServer.Account me;
	protected ChatServer.Account partner;

	@Before
	public void signIn() throws Exception {
		server = rule.server;
		me = rule.signIn("max@chat.example", "secret", "Max", 1);
		partner = server.createAccount("fay@chat.example", "secret", "Fay", 2);
	}

	/** Logs the app in as another account, as ServerRule.signIn does. */
	protected void signInAs(ChatServer.Account account) throws Exception {
		UserProfile userProfile = AppData.getInstance().userProfile;
		userProfile.clearAll();
		userProfile.setStringForKey("pass", server.newToken(account));
		userProfile.setStringForKey("userProfileAccountID", Integer.toString(account.id));
		userProfile.loadResponse(NetConnection.getInstance().getX("/account"));
	}

	/** What the server answers the account for a GET of the path (or of a whole URL), or for a POST of the form. */
	protected String fetch(String pathOrUrl, ChatServer.Account as) throws Exception {
		return call(pathOrUrl, null, as);
	}

	protected String post(String path, String form, ChatServer.Account as) throws Exception {
		return call(path, form, as);
	}

	private String call(String pathOrUrl, String form, ChatServer.Account as) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(pathOrUrl.startsWith("/") ? server.url() + pathOrUrl : pathOrUrl).openConnection();
		connection.setRequestProperty("X-Access-Token", server.newToken(as));
		if (form != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Runs the main looper until the condition holds (background tasks post their results there). */
	protected static void waitFor(Condition condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !condition.holds(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
