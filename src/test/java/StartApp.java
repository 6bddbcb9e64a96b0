import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.MIVEVEX.chatapp.activities.SplashActivity;
import com.MIVEVEX.chatapp.services.NetConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import chatserver.ChatServer;

/**
 * Starts the app the way a device would, with Robolectric as the host: the stand-in server comes
 * up, the setting points the app at it, the launcher (SplashActivity) runs and routes, and the
 * screen the user lands on is printed. The README's start command runs it:
 * mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ChatServer server = new ChatServer().start();
		NetConnection.server = server.url();
		try {
			Robolectric.buildActivity(SplashActivity.class).setup();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			Activity screen = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			StringBuilder out = new StringBuilder("\nThe app (stand-in server at " + server.url() + ") shows "
					+ screen.getClass().getSimpleName() + ":\n");
			describe(screen.findViewById(android.R.id.content), out);
			System.out.println(out);
		} finally {
			server.stop();
		}
	}

	private static void describe(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			boolean hint = view instanceof EditText && text.getText().length() == 0;
			out.append("  [").append(view.getClass().getSimpleName()).append("] ")
					.append(hint ? text.getHint() : text.getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
