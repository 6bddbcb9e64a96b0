package com.MIVEVEX.chatapp.profiles;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;

import com.MIVEVEX.chatapp.chat.ChatTestCase;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The stand-in server with "me" signed in (ChatTestCase), and the dialogs and preference rows the screens show. */
abstract class ProfilesTestCase extends ChatTestCase {

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the option with this text in the dialog that is showing. */
	static void choose(String option) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().equals(option)) {
				shadowOf(dialog).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError(option + " not offered: " + Arrays.toString(items));
	}

	/** Presses the positive button of the dialog that is showing. */
	static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static Preference preference(PreferenceActivity activity, String title) {
		ListAdapter rows = activity.getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) instanceof Preference && title.equals(String.valueOf(((Preference) rows.getItem(i)).getTitle()))) {
				return (Preference) rows.getItem(i);
			}
		}
		throw new AssertionError("no preference " + title);
	}

	/** Clicks the row of the preference with this title. */
	static void click(PreferenceActivity activity, String title) {
		Preference preference = preference(activity, title);
		ListAdapter rows = activity.getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) == preference) {
				activity.getListView().performItemClick(null, i, i);
				idle();
				return;
			}
		}
	}
}
