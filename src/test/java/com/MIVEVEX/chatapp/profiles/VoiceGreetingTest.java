/*
 * Exercises the voice greeting screen as My Profile opens it, against the chat test server and
 * Robolectric's media shadows. openGreeting builds My Profile, clicks its greeting button and
 * builds the greeting activity from the intent that click recorded, so the mode carried in that
 * intent decides whether the screen records or plays. The first test records, saves, plays and
 * deletes, checking the server profile, the local UserProfile and the greeting flag after each
 * step. The second checks that leaving the screen stops the shared AudioRecorder and AudioPlayer
 * singletons.
 */
package com.MIVEVEX.chatapp.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.activities.MyProfileActivity;
import com.MIVEVEX.chatapp.activities.VoiceGreetingActivity;
import com.MIVEVEX.chatapp.activities.liveChatActivity.AudioPlayer;
import com.MIVEVEX.chatapp.activities.liveChatActivity.AudioRecorder;
import com.MIVEVEX.chatapp.chat.ChatTestCase;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.services.NetConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;

/** J29: my voice greeting, recorded, played back and deleted from My Profile. */
@RunWith(RobolectricTestRunner.class)
public class VoiceGreetingTest extends ChatTestCase {

	@Test
	public void myGreetingIsRecordedReplayedAndDeleted() throws Exception {
		UserProfile userProfile = AppData.getInstance().userProfile;
		// With no greeting saved yet, My Profile starts the screen in RECORD mode.
		VoiceGreetingActivity recorder = openGreeting().get();
		assertEquals(VoiceGreetingActivity.VoiceGreeting.RECORD, recorder.getIntent().getIntExtra("voiceGreetingMode", 0));
		// One button both starts and stops recording, so the recorder singleton's state is checked
		// after each click.
		recorder.findViewById(R.id.button_record_or_stop).performClick();
		assertTrue(AudioRecorder.getInstance().isRecording());
		recorder.findViewById(R.id.button_record_or_stop).performClick();
		assertFalse(AudioRecorder.getInstance().isRecording());
		// the host's recorder writes nothing: the recording's bytes stand in for the microphone
		try (FileOutputStream out = new FileOutputStream(AudioRecorder.getInstance().getAudioFile())) {
			out.write(new byte[] {0, 0, 0, 32, 'f', 't', 'y', 'p'});
		}
		// Save is expected to be enabled after stop; the file written just above gives the save
		// step bytes to send.
		assertTrue(recorder.findViewById(R.id.button_save).isEnabled());
		recorder.findViewById(R.id.button_save).performClick();
		// Saving finishes the screen; the URL the server then holds must equal the local greeting,
		// and the greeting flag must read "1" both locally and on the server.
		waitFor(recorder::isFinishing);
		assertEquals("Your voice greeting has been saved", ShadowToast.getTextOfLatestToast());
		String greeting = me.profile.get("greeting").getAsString();
		assertEquals(greeting, userProfile.getVoiceGreeting());
		assertEquals("1", userProfile.ivrGreet());
		assertEquals("1", me.profile.get("has_ivr_greet").getAsString());

		// with a greeting, My Profile opens it to play, and offers to delete it
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(greeting), new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Now that a greeting exists, the same button opens the screen in PLAY mode.
		VoiceGreetingActivity player = openGreeting().get();
		assertEquals(VoiceGreetingActivity.VoiceGreeting.PLAY, player.getIntent().getIntExtra("voiceGreetingMode", 0));
		player.findViewById(R.id.button_play).performClick();
		// Playback starts asynchronously, so the test polls the player singleton until it reports
		// playing.
		waitFor(() -> AudioPlayer.getInstance().getMediaPlayer().isPlaying());

		// the server out of reach: the deletion fails and says so
		NetConnection.server = "http://127.0.0.1:1";     // nothing answers there
		// The first delete is confirmed while nothing answers at the server address, so it ends in
		// the error dialog; the real server URL is restored before the second delete.
		player.findViewById(R.id.button_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Something went wrong, please try again later.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		NetConnection.server = server.url();
		// The second delete reaches the working server: the screen finishes, the server flag
		// becomes empty, the local greeting is cleared and ivrGreet reads "~".
		player.findViewById(R.id.button_delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(player::isFinishing);
		assertEquals("Your voice greeting has been deleted", ShadowToast.getTextOfLatestToast());
		assertEquals("", me.profile.get("has_ivr_greet").getAsString());
		assertTrue(android.text.TextUtils.isEmpty(userProfile.getVoiceGreeting()));
		assertEquals("~", userProfile.ivrGreet());
	}

	/** Back pressed while recording, or while playing, stops the recorder and the player with the screen. */
	@Test
	public void backStopsTheRecordingAndThePlaying() throws Exception {
		// Back while recording, followed by the lifecycle teardown, must leave the shared recorder
		// stopped.
		ActivityController<VoiceGreetingActivity> recorder = openGreeting();
		recorder.get().findViewById(R.id.button_record_or_stop).performClick();
		assertTrue(AudioRecorder.getInstance().isRecording());
		recorder.get().onBackPressed();
		recorder.pause().stop().destroy();
		assertFalse(AudioRecorder.getInstance().isRecording());

		// A greeting is put on the server and into both profiles directly, so the second screen
		// opens in PLAY mode without going through recording.
		String greeting = server.putMedia(new byte[] {1}, "audio/mpeg");
		me.profile.addProperty("greeting", greeting);
		AppData.getInstance().userProfile.setVoiceGreeting(greeting);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(greeting), new ShadowMediaPlayer.MediaInfo(2000, 0));
		ActivityController<VoiceGreetingActivity> player = openGreeting();
		player.get().findViewById(R.id.button_play).performClick();
		waitFor(() -> AudioPlayer.getInstance().getMediaPlayer().isPlaying());
		player.get().onBackPressed();
		player.pause().stop().destroy();
		// After teardown the player singleton holds no media player at all, not merely a stopped
		// one.
		assertNull(AudioPlayer.getInstance().getMediaPlayer());
	}

	/** The greeting button of My Profile, and the screen it opens. */
	private static ActivityController<VoiceGreetingActivity> openGreeting() {
		// A fresh My Profile on each call reads the current greeting state, and that state picks
		// the mode of the screen it opens.
		MyProfileActivity myProfile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
		myProfile.findViewById(R.id.my_profile_voice_greeting).performClick();
		Intent intent = shadowOf(myProfile).getNextStartedActivity();
		return Robolectric.buildActivity(VoiceGreetingActivity.class, intent).setup();
	}
}
