package com.MIVEVEX.chatapp.live;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.ServerRule;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.services.StatusService;

import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.time.Duration;

import chatserver.ChatServer;

/** Members of the stand-in server, and the one signed in on this app switched between them. */
abstract class LiveTestBase {
	@Rule
	public final ServerRule serverRule = new ServerRule();
	final Application app = RuntimeEnvironment.getApplication();

	/** A member who has logged in from the app. */
	ChatServer.Account member(String name, String type) throws Exception {
		ChatServer.Account account = serverRule.server.createAccount(name.toLowerCase() + "@example.com", "secret", name, 1);
		account.profile.addProperty("type", type);
		serverRule.logIn(account);
		account.profile.addProperty("city_name", name + "ville");
		return account;
	}

	/** Signs the member in as the app does after log in; they have a voice greeting. */
	void signIn(ChatServer.Account account) {
		UserProfile userProfile = AppData.getInstance().userProfile;
		userProfile.setStringForKey("pass", serverRule.server.newToken(account));
		userProfile.setStringForKey("userProfileAccountID", String.valueOf(account.id));
		userProfile.setStringForKey("name", account.profile.get("profile_name").getAsString());
		userProfile.setStringForKey("userProfileivrGreet", "1");
	}

	/**
	 * Lets the screens' next status polls go out, and runs the StatusService intents that
	 * StatusServiceReceiver started for them, as the system would.
	 */
	void poll() throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Method onHandleIntent = StatusService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(StatusService.class.getName())) {
				onHandleIntent.invoke(Robolectric.buildService(StatusService.class, intent).create().get(), intent);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
