/*
 * Walks the screens from app start to a signed-in session under Robolectric, with accounts kept on
 * a local ChatServer through the ServerRule field: the splash screen's routing, log-in, the
 * forgotten-password form, sign-up through RegistrationActivity, the Facebook path and three older
 * screens. Each test builds activities, types into their fields, clicks buttons and then reads the
 * next started intent, dialog, toast or field error. The helpers at the end carry the common
 * steps: routeFromSplash runs the splash screen to its choice, nextScreen takes the next explicit
 * started intent, and shows reads the latest alert dialog.
 */
package com.MIVEVEX.chatapp.start;

import static com.MIVEVEX.chatapp.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentTabHost;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.Constants;
import com.MIVEVEX.chatapp.ServerRule;
import com.MIVEVEX.chatapp.activities.FacebookUserActivity;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.activities.LoginActivity;
import com.MIVEVEX.chatapp.activities.MenuActivity;
import com.MIVEVEX.chatapp.activities.MyProfileActivity;
import com.MIVEVEX.chatapp.activities.RegistrationActivity;
import com.MIVEVEX.chatapp.activities.SearchActivity;
import com.MIVEVEX.chatapp.activities.SignUpActivity;
import com.MIVEVEX.chatapp.activities.SplashActivity;
import com.MIVEVEX.QuestChatApp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import chatserver.ChatServer;

/** Start (J1), log in (J2), forgot password (J3), sign up (J4), Facebook (J5), the legacy screens. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	@Rule
	public ServerRule server = new ServerRule();

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void splashRoutesByLoginAndPermissions() throws Exception {
		// Three routings in turn: no session goes to login, a session without the required
		// permissions still goes to login, and only both together reach the listings.
		assertEquals(LoginActivity.class.getName(), routeFromSplash());
		ChatServer.Account me = server.signIn("ann@example.com", "secret", "Ann", 2);
		assertEquals(LoginActivity.class.getName(), routeFromSplash());
		shadowOf(app).grantPermissions(Constants.RequiredPermissions);
		assertEquals(ListingsActivity.class.getName(), routeFromSplash());
		// the start-up call names the greeting server: this machine
		waitFor(() -> server.server.url().endsWith(":" + AppData.getInstance().getGreetServerPort()));
		assertEquals("127.0.0.1", AppData.getInstance().getGreetServerIP());
	}

	@Test
	public void logInRoutesThroughSplashAndWrongPasswordShowsTheServersError() throws Exception {
		server.server.createAccount("ann@example.com", "secret", "Ann", 2);
		// Only the account exists on the server, with no session; the saved e-mail is what the
		// login form shows in its email field.
		app.getSharedPreferences("email", Context.MODE_PRIVATE).edit().putString("userEmail", "ann@example.com").commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("ann@example.com", text(login, R.id.email));
		// Opening the login screen requests permissions with request code 400.
		assertEquals(400, shadowOf(login).getLastRequestedPermission().requestCode);

		type(login, R.id.password, "guess");
		login.findViewById(R.id.sign_in_button).performClick();
		// A wrong password shows the server's error text in a dialog and leaves the login screen
		// open.
		waitFor(() -> shows("The email or password is incorrect"));
		assertFalse(login.isFinishing());

		type(login, R.id.password, "secret");
		login.findViewById(R.id.sign_in_button).performClick();
		// A correct log-in goes through the splash screen rather than straight to the listings,
		// and the name and gender come from the server's account.
		assertEquals(SplashActivity.class.getName(), nextScreen(login).getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertEquals("Ann", AppData.getInstance().userProfile.profileName());
		assertEquals(2, AppData.getInstance().userProfile.getGender());
		shadowOf(app).grantPermissions(Constants.RequiredPermissions);
		assertEquals(ListingsActivity.class.getName(), routeFromSplash());
		// Every captured log line is checked for the password, so none may print it.
		for (ShadowLog.LogItem line : ShadowLog.getLogs()) {
			assertFalse(line.msg, line.msg.contains("secret"));
		}
	}

	@Test
	public void forgotPasswordChecksTheEmailAndAsksTheServer() throws Exception {
		server.server.createAccount("ann@example.com", "secret", "Ann", 2);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText email = login.findViewById(R.id.email);
		// Four cases in order: empty e-mail, e-mail without @ (both field errors, no request),
		// unknown e-mail (server's dialog), known e-mail (reset dialog, whose OK closes the
		// screen).
		login.findViewById(R.id.forgot_password_button).performClick();
		assertEquals("This field is required", email.getError().toString());
		type(login, R.id.email, "ann.example.com");
		login.findViewById(R.id.forgot_password_button).performClick();
		assertEquals("This email address is invalid", email.getError().toString());

		type(login, R.id.email, "bob@example.com");
		login.findViewById(R.id.forgot_password_button).performClick();
		waitFor(() -> shows("No account uses this email address"));

		type(login, R.id.email, "ann@example.com");
		login.findViewById(R.id.forgot_password_button).performClick();
		waitFor(() -> shows("reset your password"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(login.isFinishing());
	}

	@Test
	public void signUpGoesFromGenderToTheFormToMyProfileToSplash() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.sign_up_button).performClick();
		Intent signUpIntent = nextScreen(login);
		RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, signUpIntent).setup().get();
		registration.findViewById(R.id.gender_male).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Picking a gender moves the pager from its first page to the form on page 1.
		assertEquals(1, registration.mPager.getCurrentItem());

		type(registration, R.id.email, "bob@example.com");
		type(registration, R.id.password, "secret");
		// The confirmation differs from the password only in case, so the match is case sensitive.
		type(registration, R.id.password_confirm, "secreT");
		type(registration, R.id.profile_name, "Bob");
		Button signUp = registration.findViewById(R.id.sign_up_button);
		signUp.performClick();
		assertEquals("The passwords do not match", ((EditText) registration.findViewById(R.id.password_confirm)).getError().toString());
		type(registration, R.id.password_confirm, "secret");
		signUp.performClick();
		// Matching passwords with the consent box unchecked show the consent text in a dialog
		// instead of signing up.
		assertTrue(shows(registration.getString(R.string.casl_agree)));

		((CheckBox) registration.findViewById(R.id.casl_checkbox)).setChecked(true);
		signUp.performClick();
		ShadowActivity.PermissionsRequest asked = shadowOf(registration).getLastRequestedPermission();
		assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Robolectric does not answer permission requests itself, so the grant is made and the
		// result delivered by hand; 0 is PackageManager.PERMISSION_GRANTED.
		registration.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});

		Intent myProfile = nextScreen(registration);
		assertEquals(MyProfileActivity.class.getName(), myProfile.getComponent().getClassName());
		// The server's new account holds the typed profile name and gender 1 for the male choice,
		// and AppData holds its id.
		ChatServer.Account bob = server.server.accountByEmail("bob@example.com");
		assertEquals("Bob", bob.profile.get("profile_name").getAsString());
		assertEquals(1, bob.profile.get("gender").getAsInt());
		assertEquals(Integer.toString(bob.id), AppData.getInstance().userProfile.accountID());

		// back from My Profile, the location set there too (405)
		shadowOf(registration).receiveResult(myProfile, 405, null);
		assertEquals(SplashActivity.class.getName(), nextScreen(registration).getComponent().getClassName());
		assertTrue(registration.isFinishing());
		// the login screen under it closes on that result
		shadowOf(login).receiveResult(signUpIntent, shadowOf(registration).getResultCode(), null);
		assertTrue(login.isFinishing());
	}

	@Test
	public void facebookAnswersNotSignedInAndItsFastRegistrationSavesTheProfile() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.facebook_login_button).performClick();
		// The Facebook login answers through its callback on the main looper, so the looper is
		// idled before reading the toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Not signed in to Facebook", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());

		// what a Facebook log-in leaves for the registration
		ChatServer.Account me = server.signIn("ann@example.com", "secret", "", 0);
		app.getSharedPreferences("NEW_DATA", Context.MODE_PRIVATE).edit().putString("facebookId", "10")
				.putString("first_name", "Ann").putString("last_name", "Lee").commit();
		RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		// In this path one gender tap is enough: it saves the first and last name from the
		// NEW_DATA preferences with gender 2 and opens My Profile.
		registration.findViewById(R.id.gender_female).performClick();
		assertEquals(MyProfileActivity.class.getName(), nextScreen(registration).getComponent().getClassName());
		assertEquals("Ann", me.profile.get("first_name").getAsString());
		assertEquals("Lee", me.profile.get("last_name").getAsString());
		assertEquals(2, me.profile.get("gender").getAsInt());

		// the Facebook user screen: its email form asks for a reset; cancel leaves
		FacebookUserActivity facebookUser = Robolectric.buildActivity(FacebookUserActivity.class).setup().get();
		type(facebookUser, R.id.email, "ann@example.com");
		facebookUser.findViewById(R.id.forgot_password_button).performClick();
		waitFor(() -> shows("reset your password"));
		facebookUser.findViewById(R.id.cancel_button).performClick();
		assertTrue(facebookUser.isFinishing());
	}

	@Test
	public void legacyScreensDoWhatTheirCodeDoes() {
		SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class,
				new Intent(app, SignUpActivity.class).putExtra("signupEmail", "ann@example.com").putExtra("signUpPassword", "secret"))
				.setup().get();
		assertEquals("ann@example.com", text(signUp, R.id.email));
		// This older sign-up screen marks the confirmation field with an error as soon as it
		// opens, and submitting it empty replaces that error.
		assertEquals("Signup by confirming password", ((EditText) signUp.findViewById(R.id.password_confirm)).getError().toString());
		signUp.findViewById(R.id.sign_up_button).performClick();
		assertEquals("This field is required", ((EditText) signUp.findViewById(R.id.password_confirm)).getError().toString());

		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		ListView rows = menu.getListView();
		// Thirteen plain string rows, the last, at index 12, being sign-out.
		assertEquals(13, rows.getAdapter().getCount());
		assertEquals("Sign Out", rows.getAdapter().getItem(12));

		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// Idling lets the tab host attach the first tab's fragment.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("tab1", ((FragmentTabHost) search.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		assertNotNull(search.getSupportFragmentManager().findFragmentByTag("tab1"));
		// the layout's tab strip stands above the results' container, in one column
		ViewGroup column = (ViewGroup) search.findViewById(android.R.id.tabs).getParent();
		// Both views share the tab strip's parent, and the strip's lower child index puts it above
		// the results' container.
		assertTrue(column.indexOfChild(search.findViewById(android.R.id.tabs)) < column.indexOfChild(search.findViewById(R.id.tab2)));
		search.findViewById(R.id.search_cancel).performClick();
		assertTrue(search.isFinishing());
	}

	/**
	 * Builds a fresh splash screen each call, so state changed between calls (session,
	 * permissions) decides each route.
	 */
	private String routeFromSplash() throws InterruptedException {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Advances the main looper's clock by two seconds so delayed work the splash screen posts
		// within that time runs before its choice is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(splash.isFinishing());
		return nextScreen(splash).getComponent().getClassName();
	}

	/** The next screen the activity opens (the permission requests it makes aside). */
	private static Intent nextScreen(Activity activity) throws InterruptedException {
		// Each getNextStartedActivity call removes the intent it returns; intents with no
		// component (implicit ones, such as permission requests) are skipped until an explicit one
		// appears.
		Intent[] next = new Intent[1];
		waitFor(() -> {
			do {
				next[0] = shadowOf(activity).getNextStartedActivity();
			} while (next[0] != null && next[0].getComponent() == null);
			return next[0] != null;
		});
		return next[0];
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Reads an EditText's current text, e.g. the e-mail a screen filled in on start.
	 */
	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	/** Whether the dialog on top says this. */
	private static boolean shows(String text) {
		// True only when the latest dialog is a showing AlertDialog whose message contains the
		// text; a part is enough, so "reset your password" matches a longer message.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() && shadowOf((AlertDialog) dialog).getMessage() != null
				&& shadowOf((AlertDialog) dialog).getMessage().toString().contains(text);
	}
}
