package com.MIVEVEX.chatapp;

import static org.junit.Assert.assertSame;

import com.MIVEVEX.chatapp.services.NetConnection;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import chatserver.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

	@Test
	public void imagesComeFromTheServerSettingWithTheTokenTheAdaptersPass() throws Exception {
		ChatServer server = new ChatServer();
		final AtomicReference<ChatServer.Account> asker = new AtomicReference<>();
		// Any GET under /picture/ lands here. The reply body is empty because only the caller's
		// account matters.
		server.route("GET", "/picture/", request -> {
			asker.set(request.account);
			return new ChatServer.Reply(200, "image/png", new byte[0]);
		});
		server.start();
		try {
			NetConnection.server = server.url();
			ChatServer.Account account = server.createAccount("ann@example.com", "pw", "Ann", 2);
			// The token goes in as a header map through extraForDownloader, the way the adapters
			// pass it.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.extraForDownloader(Collections.singletonMap("X-Access-Token", server.newToken(account))).build();
			((MyApplication) RuntimeEnvironment.getApplication()).getImageLoader()
					.loadImageSync("http://media1.chatservice.example/picture/1", options);
			// This holds only if the request reached this server, even though the URL names
			// another host, and carried this account's token.
			assertSame(account, asker.get());
		} finally {
			NetConnection.server = "";
			server.stop();
		}
	}
}
