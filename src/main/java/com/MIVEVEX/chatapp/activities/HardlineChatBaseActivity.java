package com.MIVEVEX.chatapp.activities;

import androidx.fragment.app.FragmentActivity;

import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.services.AnnouncementReceiver;
import com.MIVEVEX.chatapp.services.TouchReceiver;

/**
 * Base of the signed-in screens: while one is in front the app reports itself visible, keeps the
 * account online (touch) and fetches the announcements. The subclasses stop both when they close.
 */
public class HardlineChatBaseActivity extends FragmentActivity {

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.activityResumed();
		touchStart();
		announcementStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyApplication.activityPaused();
	}

	public void touchStart() {
		TouchReceiver.start(this);
	}

	public void touchStop() {
		TouchReceiver.stop(this);
	}

	public void announcementStart() {
		AnnouncementReceiver.start(this);
	}

	public void announcementStop() {
		AnnouncementReceiver.stop(this);
	}
}
