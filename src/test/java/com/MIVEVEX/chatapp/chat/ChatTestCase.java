/*
 * Shared base for the chat tests. A JUnit rule supplies a running ChatServer, and signIn runs
 * before each test to log the app in as one account and create a second account on the server.
 * Subclasses then drive the app's screens under Robolectric and check the results both on screen
 * and directly against the server. The helpers fall into two groups. The HTTP helpers (fetch,
 * post, send, messages) bypass the app and mint a fresh token for each call. The UI helpers
 * (inbox, openFromInbox, openFromProfile, menu, answer, confirmCreditUse) click views and then run
 * the main looper. Background work reports back through the main looper, so every wait goes
 * through waitFor.
 */
package com.MIVEVEX.chatapp.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.ServerRule;
import com.MIVEVEX.chatapp.activities.ChatScreenActivity;
import com.MIVEVEX.chatapp.activities.ProfileActivity;
import com.MIVEVEX.chatapp.lists.InboxArrayAdapter;
import com.MIVEVEX.chatapp.netResponse.Message;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.serverUtilities.GetNewMessagesTask;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.MIVEVEX.chatapp.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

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
		// Only this account is logged into the app; partner exists only on the server, so anything
		// done as partner has to go through the HTTP helpers.
		me = rule.signIn("max@chat.example", "secret", "Max", 1);
		partner = server.createAccount("fay@chat.example", "secret", "Fay", 2);
	}

	/** Logs the app in as another account, as ServerRule.signIn does. */
	protected void signInAs(ChatServer.Account account) throws Exception {
		// clearAll drops the previous account's keys before the new token and id are written. The
		// /account answer fetched afterwards is what loadResponse reads into the profile.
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
		// A path starting with "/" is resolved against the server's base URL, so "/account/7"
		// becomes server.url() + "/account/7". Any other string, such as a media URL the server
		// returned, is used whole.
		HttpURLConnection connection = (HttpURLConnection) new URL(pathOrUrl.startsWith("/") ? server.url() + pathOrUrl : pathOrUrl).openConnection();
		// A new token is minted per call, so a test can act as any account regardless of who the
		// app is logged in as.
		connection.setRequestProperty("X-Access-Token", server.newToken(as));
		// A non-null form makes the request a POST with a url-encoded UTF-8 body. A null form
		// leaves it a GET.
		if (form != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Status codes of 400 and above are read from the error stream, so a refused request
		// returns the server's error body instead of throwing. ISO-8859-1 maps each byte to one
		// char, so binary or media bodies survive as strings without loss.
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	/**
	 * holds may throw, so a condition can call the server, for example through fetch, while it is
	 * being polled.
	 */
	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Runs the main looper until the condition holds (background tasks post their results there). */
	protected static void waitFor(Condition condition) throws Exception {
		// The condition is checked before each round, so waitFor returns at once if it already
		// holds. Otherwise it idles the looper, sleeps 10 ms so background threads can progress,
		// and fails after about ten seconds.
		for (long end = System.currentTimeMillis() + 10000; !condition.holds(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A message the account sends through the server. */
	protected void send(ChatServer.Account from, ChatServer.Account to, String text) throws Exception {
		// Only the text is URL-encoded, so spaces or "&" in it cannot split the form fields.
		post("/message", "type=text&to=" + to.id + "&data=" + URLEncoder.encode(text, "UTF-8"), from);
	}

	/** My inbox (new chats, then the others), through the app's own task. */
	protected static List<NetResponse.Account> inbox() throws Exception {
		// The listener stores the task's result in this list. Key 0 of the SparseArray holds the
		// new chats and key 1 holds the rest, and they are concatenated in that order.
		final List<SparseArray<List<NetResponse.Account>>> result = new ArrayList<>();
		GetNewMessagesTask task = new GetNewMessagesTask(RuntimeEnvironment.getApplication());
		task.setOnPostExecuteListener(result::add);
		// The task runs on a background thread, and its result reaches the listener only through
		// the main looper, which waitFor idles.
		task.executeParallel(0);
		waitFor(() -> !result.isEmpty());
		List<NetResponse.Account> accounts = new ArrayList<>(result.get(0).get(0));
		accounts.addAll(result.get(0).get(1));
		return accounts;
	}

	/** Opens a conversation as a tap on its inbox row does. */
	protected ChatScreenActivity openFromInbox(int row) throws Exception {
		// A bare FragmentActivity hosts the adapter, so the row's click is recorded as a started
		// Intent instead of being launched. open then builds the real screen from that Intent.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		InboxArrayAdapter adapter = new InboxArrayAdapter(host, R.id.InboxlistItem, new LinkedList<>(inbox()),
				((MyApplication) host.getApplication()).getImageLoader(), host);
		// The row is inflated with a throwaway ListView as its parent. The click goes to the
		// inbox_item view inside it.
		adapter.getView(row, null, new ListView(host)).findViewById(R.id.inbox_item).performClick();
		return open(shadowOf(host).getNextStartedActivity());
	}

	/** Opens a conversation as the chat button of the member's profile does. */
	protected ChatScreenActivity openFromProfile(ChatServer.Account member) throws Exception {
		// The member's account is fetched as me and parsed into the same NetResponse.Account type
		// the app uses. It is then wrapped as the parcelable the profile screen's chat button
		// would carry.
		NetResponse.Account account = new Gson().fromJson(fetch("/account/" + member.id, me), NetResponse.Account.class);
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		new ProfileActivity.ProfileChatOnClickListener(host, Utils.createAccountParcelable(account, -1), true, 0).onClick(null);
		return open(shadowOf(host).getNextStartedActivity());
	}

	/** Builds the screen and waits for its first fetch and the fade from the spinner. */
	protected static ChatScreenActivity open(Intent intent) throws Exception {
		final ChatScreenActivity chat = Robolectric.buildActivity(ChatScreenActivity.class, intent).setup().get();
		// The list becomes visible only after the first fetch has landed, and settle then runs the
		// fade to its end.
		waitFor(() -> chat.findViewById(R.id.chat_list_view).getVisibility() == View.VISIBLE);
		settle();
		return chat;
	}

	/** Lets the screen's animations run to their end. */
	protected static void settle() {
		// Advances the main looper's clock by two seconds, running every posted or delayed task
		// due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/**
	 * Renders the conversation as strings, "< " for incoming and "> " for outgoing. A sent "Hello"
	 * therefore appears as "> Hello", so tests can compare whole conversations with one list.
	 */
	protected static List<String> bubbles(Activity chat) {
		ListAdapter adapter = ((ListView) chat.findViewById(R.id.chat_list_view)).getAdapter();
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Message message = (Message) adapter.getItem(i);
			texts.add((message.getDirection() == Message.Direction.INCOMING ? "< " : "> ") + message.getData());
		}
		return texts;
	}

	protected static void type(Activity chat, String text) {
		((EditText) chat.findViewById(R.id.chat_edit_text_message_input)).setText(text);
	}

	/** Picks an item of the "+" menu. */
	protected static void menu(FragmentActivity chat, int position) {
		// The click shows a DialogFragment, and idling commits it so findFragmentByTag can find
		// it. The position is also passed as the item id.
		chat.findViewById(R.id.chat_button_more).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog menu = ((DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("tagExtrasDialog")).getDialog();
		((ListView) menu.findViewById(R.id.dialog_media_listview)).performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The answer to the last question dialog (dialog_question). */
	protected static void answer(int button) {
		// Only the newest dialog is used, so the question must be the last dialog shown.
		Dialog question = ShadowDialog.getLatestDialog();
		question.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** OK on the credit warning, with "Don't show this again" ticked or not. */
	protected static void confirmCreditUse(ChatScreenActivity chat, boolean dontShowAgain) {
		// The warning uses the same fragment tag as the "+" menu's dialog, so it must be the
		// dialog currently held under that tag.
		AlertDialog warning = (AlertDialog) ((DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("tagExtrasDialog")).getDialog();
		// The checkbox is found by walking the dialog's whole view tree rather than by id.
		checkBox(warning.getWindow().getDecorView()).setChecked(dontShowAgain);
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/**
	 * Depth-first search that returns the view itself if it is a CheckBox, otherwise the first
	 * CheckBox among a ViewGroup's children in order, or null if there is none. Views that are not
	 * groups skip the loop.
	 */
	private static CheckBox checkBox(View view) {
		if (view instanceof CheckBox) {
			return (CheckBox) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			CheckBox found = checkBox(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	protected JsonArray messages(ChatServer.Account of, ChatServer.Account with) throws Exception {
		// The conversation as the first account sees it with the second, as a JSON array with one
		// element per message.
		return JsonParser.parseString(fetch("/message/40/" + with.id, of)).getAsJsonArray();
	}
}
