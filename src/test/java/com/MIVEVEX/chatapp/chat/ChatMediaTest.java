package com.MIVEVEX.chatapp.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.Credit;
import com.MIVEVEX.chatapp.activities.ChatPictureView;
import com.MIVEVEX.chatapp.activities.ChatScreenActivity;
import com.MIVEVEX.chatapp.activities.MapScreen;
import com.MIVEVEX.chatapp.activities.ProfileVideoViewActivity;
import com.MIVEVEX.chatapp.activities.VideoRecorderActivity;
import com.MIVEVEX.chatapp.activities.VoiceMessageActivity;
import com.MIVEVEX.chatapp.activities.liveChatActivity.AudioRecorder;
import com.MIVEVEX.chatapp.lists.ChatListAdapter;
import com.MIVEVEX.chatapp.netResponse.Message;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.MIVEVEX.chatapp.utils.AudioPlayer;
import com.MIVEVEX.chatapp.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Picture, voice and video messages (J32) and opening what a message holds (J35). */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest extends ChatTestCase {

	/** The newest message of my conversation with Fay, as she gets it from the server. */
	private JsonObject lastSent() throws Exception {
		// Asks the server for the conversation as the partner receives it and takes the last
		// entry. With no messages the index is -1 and get throws.
		return messages(partner, me).get(messages(partner, me).size() - 1).getAsJsonObject();
	}

	private static void jpeg(File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A blank 640 by 480 bitmap compressed as JPEG at quality 90 gives a real image file
			// for the screens to read and upload.
			Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Taps the attachment of the conversation's row and gives the screen it opens. */
	private static Intent tapAttachment(ChatScreenActivity chat, int row) {
		ListView list = chat.findViewById(R.id.chat_list_view);
		// getView with no recycled view builds a fresh row for that position, so the click reaches
		// whatever listener the adapter sets on the attachment.
		list.getAdapter().getView(row, null, list).findViewById(R.id.chat_item_attachment).performClick();
		// getNextStartedActivity consumes the intent it returns, so each tap is read once and in
		// order.
		return shadowOf(chat).getNextStartedActivity();
	}

	@Test
	public void picturesVoiceAndVideoAreSentAndServedBack() throws Exception {
		ChatScreenActivity chat = openFromProfile(partner);

		// a photo from the camera
		menu(chat, 1);
		confirmCreditUse(chat, false);
		// The camera is started for a result. The test writes the photo to output media file 101
		// and then reports RESULT_OK with no data intent.
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		jpeg(Utils.getOutputMediaFile(101));
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
		waitFor(() -> messages(partner, me).size() == 1);
		assertEquals("picture", lastSent().get("type").getAsString());
		assertTrue(fetch(lastSent().get("data").getAsString(), partner).startsWith("\u00ff\u00d8"));
		waitFor(() -> bubbles(chat).size() == 1);
		// An outgoing bubble is "> " followed by the message data, here the uploaded file's URL.
		assertEquals("> " + lastSent().get("data").getAsString(), bubbles(chat).get(0));

		// a voice message, recorded on the voice message screen
		menu(chat, 2);
		confirmCreditUse(chat, false);
		Intent recorderIntent = shadowOf(chat).getNextStartedActivityForResult().intent;
		// The recorder screen is built from the very intent the chat started, so it gets the same
		// extras.
		VoiceMessageActivity recorder = Robolectric.buildActivity(VoiceMessageActivity.class, recorderIntent).setup().get();
		// Setting the calling activity makes the screen look started for a result, so its send
		// sets a result for the test to pass back.
		shadowOf(recorder).setCallingActivity(chat.getComponentName());
		// The same button starts recording on the first click and stops it on the second.
		recorder.findViewById(R.id.button_record_or_stop).performClick();
		recorder.findViewById(R.id.button_record_or_stop).performClick();
		// what the microphone gave (Robolectric's MediaRecorder writes no file)
		Files.write(AudioRecorder.INSTANCE.getAudioFile().toPath(), "voice".getBytes());
		recorder.findViewById(R.id.button_send).performClick();
		// The recorder's own result code and intent go back to the chat, as they would when that
		// screen finishes.
		shadowOf(chat).receiveResult(recorderIntent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
		waitFor(() -> messages(partner, me).size() == 2);
		assertEquals("audio", lastSent().get("type").getAsString());
		assertEquals("voice", fetch(lastSent().get("data").getAsString(), partner));

		// a video, recorded on the video screen, once the credit warning is confirmed
		menu(chat, 3);
		confirmCreditUse(chat, true);
		Intent videoIntent = shadowOf(chat).getNextStartedActivityForResult().intent;
		VideoRecorderActivity video = Robolectric.buildActivity(VideoRecorderActivity.class, videoIntent).setup().get();
		SurfaceView preview = video.findViewById(R.id.surface_camera);
		// The preview holder's callbacks are called by hand with surfaceCreated, standing in for
		// the surface appearing.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		video.findViewById(R.id.button_record_or_stop).performClick();
		video.findViewById(R.id.button_record_or_stop).performClick();
		// Output file 204 is the one the uploaded video is read from, as the fetched "video"
		// content shows. The write stands in for the camera's footage.
		Files.write(Utils.getOutputMediaFile(204).toPath(), "video".getBytes());
		video.findViewById(R.id.button_done).performClick();
		// Only the result code is handed back. The chat gets no data intent from the video screen.
		shadowOf(chat).receiveResult(videoIntent, shadowOf(video).getResultCode(), null);
		waitFor(() -> messages(partner, me).size() == 3);
		assertEquals("video", lastSent().get("type").getAsString());
		assertEquals("video", fetch(lastSent().get("data").getAsString(), partner));

		// a photo from the library (no warning any more)
		menu(chat, 4);
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picked = new File(chat.getCacheDir(), "picked.jpg");
		jpeg(picked);
		// The pick result carries the chosen file's URI as its data.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// Here the test waits for the fourth bubble instead of the server count, then reads the
		// server's last message.
		waitFor(() -> bubbles(chat).size() == 4);
		assertEquals("picture", lastSent().get("type").getAsString());

		// The expected balance drops by one credit per media message: 20 less the four sent leaves
		// 16.
		assertEquals(20 - 4, me.profile.get("balance_credit").getAsInt());
	}

	@Test
	public void aMessagesPictureSoundPlaceAndVideoOpen() throws Exception {
		// The partner posts one message of each attachment kind straight to the server, so
		// conversation rows 0 to 3 hold location, picture, audio and video in that order.
		post("/message", "type=location&to=" + me.id + "&data=52.52001,13.40495", partner);
		post("/message", "type=picture&to=" + me.id + "&data=" + server.url() + "/files/1", partner);
		post("/message", "type=audio&to=" + me.id + "&data=" + server.url() + "/files/2", partner);
		post("/message", "type=video&to=" + me.id + "&data=" + server.url() + "/files/3", partner);
		ChatScreenActivity chat = openFromInbox(0);

		Intent map = tapAttachment(chat, 0);
		assertEquals(MapScreen.class.getName(), map.getComponent().getClassName());
		// The location data "52.52001,13.40495" comes out as separate latitude and longitude
		// extras. The 1e-9 delta allows only rounding error.
		assertEquals(52.52001, map.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(13.40495, map.getDoubleExtra("longitude", 0), 1e-9);
		assertEquals("Fay's location", map.getStringExtra("mapTitle"));

		Intent picture = tapAttachment(chat, 1);
		ChatPictureView viewer = Robolectric.buildActivity(ChatPictureView.class, picture).setup().get();
		// The viewer keeps the picture URL as the image view's tag, and a click on the picture
		// closes the viewer.
		assertEquals(server.url() + "/files/1", viewer.findViewById(R.id.chat_picture).getTag());
		viewer.findViewById(R.id.chat_picture).performClick();
		assertTrue(viewer.isFinishing());

		Intent sound = tapAttachment(chat, 2);
		assertEquals(AudioPlayer.class.getName(), sound.getComponent().getClassName());
		// Registers the file URL with a length of 65000 ms so the shadow media player knows this
		// source and can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url() + "/files/2"), new ShadowMediaPlayer.MediaInfo(65000, 0));
		AudioPlayer player = Robolectric.buildActivity(AudioPlayer.class, sound).setup().get();
		settle();
		assertEquals(View.VISIBLE, player.findViewById(R.id.audioplayer_buttonPause).getVisibility());
		// 65000 ms is 65 seconds, shown as 1:05 once the player has read the length.
		waitFor(() -> "1:05".equals(((TextView) player.findViewById(R.id.audioplayer_timetotal)).getText().toString()));
		player.findViewById(R.id.audioplayer_buttonDone).performClick();
		settle();
		assertTrue(player.isFinishing());
		// turned while it plays, the player's screen lets its sound go as well
		ShadowMediaPlayer[] playing = new ShadowMediaPlayer[1];
		// The listener records the shadow of each media player created from here on. The one-slot
		// array lets the lambda store it.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> playing[0] = shadow);
		ActivityController<AudioPlayer> turned = Robolectric.buildActivity(AudioPlayer.class, sound).setup();
		settle();
		assertEquals(ShadowMediaPlayer.State.STARTED, playing[0].getState());
		// Taking the screen through pause, stop and destroy while it plays must release the
		// player, leaving its shadow in the END state.
		turned.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, playing[0].getState());

		Intent video = tapAttachment(chat, 3);
		assertEquals(ProfileVideoViewActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(server.url() + "/files/3", video.getStringExtra("videoUrl"));
	}

	@Test
	public void aSoundOrPlaceTappedInAListWithoutAChatPartnerOpens() throws Exception {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// With null as the second argument the adapter has no chat partner, yet the audio row must
		// still open the player and the location row the map, titled "Location".
		ChatListAdapter adapter = new ChatListAdapter(host, null, host);
		// Messages added straight to the adapter give rows 0 and 1 without any conversation screen
		// or server fetch.
		adapter.addMessage(new Message(1, partner.id, me.id, Message.MessageType.AUDIO, server.url() + "/files/1", 0, null, 1, Message.Direction.INCOMING));
		adapter.addMessage(new Message(2, partner.id, me.id, Message.MessageType.LOCATION, "52.52001,13.40495", 0, null, 2, Message.Direction.INCOMING));
		ListView list = new ListView(host);
		adapter.getView(0, null, list).findViewById(R.id.chat_item_attachment).performClick();
		assertEquals(AudioPlayer.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		adapter.getView(1, null, list).findViewById(R.id.chat_item_attachment).performClick();
		assertEquals("Location", shadowOf(host).getNextStartedActivity().getStringExtra("mapTitle"));
	}

	/** The video screen for a message, its preview surface up. */
	private static ActivityController<VideoRecorderActivity> openVideoRecorder() {
		// The "type_video" extra carries 204, the same code as the output file the other video
		// tests write.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoRecorderActivity.class).putExtra("type_video", 204);
		ActivityController<VideoRecorderActivity> screen = Robolectric.buildActivity(VideoRecorderActivity.class, intent).setup();
		surfaceCreated(screen.get());
		return screen;
	}

	private static void surfaceCreated(VideoRecorderActivity video) {
		SurfaceView preview = video.findViewById(R.id.surface_camera);
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
	}

	/** A device's recorder: prepare can fail (the camera busy), and stop throws when no video has come in yet. */
	@Implements(MediaRecorder.class)
	public static class DeviceRecorder extends ShadowMediaRecorder {
		/**
		 * Static so a test can set it before the screen makes its recorder. prepare clears it on
		 * the failure, so only the first prepare throws and a retry works.
		 */
		static boolean busy;

		@Implementation
		protected void prepare() {
			if (busy) {
				busy = false;
				throw new IllegalStateException("camera busy");
			}
			super.prepare();
		}

		@Implementation
		protected void stop() {
			// Every stop throws, standing for a stop called before any video has come in.
			throw new RuntimeException("stop failed");
		}
	}

	/** A recording that could not start can be tried again, and a stop right after the start leaves the screen working. */
	@Test
	@Config(shadows = DeviceRecorder.class)
	public void theVideoRecorderGetsOverItsRecordersFailures() throws Exception {
		VideoRecorderActivity video = openVideoRecorder().get();
		View record = video.findViewById(R.id.button_record_or_stop);
		DeviceRecorder.busy = true;
		// With busy set, the first record click fails in prepare and the screen shows the
		// unsupported-phone alert.
		record.performClick();
		assertEquals("Unfortunately video message is not supported on your phone",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The retry prepares normally, and the recorder's shadow reports it is recording.
		record.performClick();
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, ((ShadowMediaRecorder) Shadow.extract(video.mrec)).getState());
		// The third click stops. stop throws, yet the screen must clear its recorder field and
		// leave Done enabled.
		record.performClick();
		assertNull(video.mrec);
		assertTrue(video.findViewById(R.id.button_done).isEnabled());
	}

	/** Back from a while away, the camera shows again; back without sending puts the earlier video back. */
	@Test
	public void theVideoRecorderComesBackAndBackKeepsTheEarlierVideo() throws Exception {
		File earlier = Utils.getOutputMediaFile(204);
		// An earlier video already sits in output file 204 before the screen opens.
		Files.write(earlier.toPath(), "earlier".getBytes());
		ActivityController<VideoRecorderActivity> screen = openVideoRecorder();
		VideoRecorderActivity video = screen.get();
		// Leaving and coming back runs pause, stop, restart and resume. The surface callbacks are
		// then fired again, as for a surface made anew on return.
		screen.pause().stop().restart().resume();
		surfaceCreated(video);
		assertFalse(video.isFinishing());

		video.findViewById(R.id.button_record_or_stop).performClick();
		video.findViewById(R.id.button_record_or_stop).performClick();
		// Overwriting the file stands for a new recording. Going back without sending must restore
		// the earlier content.
		Files.write(earlier.toPath(), "new".getBytes());
		video.onBackPressed();
		assertEquals("earlier", new String(Files.readAllBytes(earlier.toPath())));
	}

	/** A voice message recorded from a profile's voice button, which asks for no result, is sent all the same. */
	@Test
	public void aVoiceMessageRecordedFromAProfileIsSent() throws Exception {
		// The partner's account, as the server returns it to the signed-in user, becomes the
		// parcelable the voice screen reads.
		NetResponse.Account account = new Gson().fromJson(fetch("/account/" + partner.id, me), NetResponse.Account.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VoiceMessageActivity.class)
				.putExtra("accountParcelable", Utils.createAccountParcelable(account, -1));
		// No calling activity is set, so the screen runs as if started without a result and must
		// send the message itself.
		VoiceMessageActivity recorder = Robolectric.buildActivity(VoiceMessageActivity.class, intent).setup().get();
		recorder.findViewById(R.id.button_record_or_stop).performClick();
		recorder.findViewById(R.id.button_record_or_stop).performClick();
		Files.write(AudioRecorder.INSTANCE.getAudioFile().toPath(), "hello".getBytes());
		recorder.findViewById(R.id.button_send).performClick();
		// The screen finishing is the signal that the send is done. After it the server must hold
		// the audio message.
		waitFor(recorder::isFinishing);
		assertEquals("audio", lastSent().get("type").getAsString());
		assertEquals("hello", fetch(lastSent().get("data").getAsString(), partner));
		// One voice message costs one credit: 20 less 1 leaves 19.
		assertEquals(19, Credit.INSTANCE.balance());
	}

	/** A phone member is answered by voice alone: a tap on the input records a message for the member's line. */
	@Test
	public void aVoiceMessageToAPhoneMemberGoesToTheMembersLine() throws Exception {
		// Profile type "ivr" and line "line-7" are set on the partner before the screen opens, so
		// the screen loads them.
		partner.profile.addProperty("type", "ivr");
		partner.profile.addProperty("hcl", "line-7");
		ChatScreenActivity chat = openFromProfile(partner);
		// For such a member the text input acts as a record button, as its hint shows.
		assertEquals("Tap here to record a voice message", ((TextView) chat.findViewById(R.id.chat_edit_text_message_input)).getHint().toString());
		chat.findViewById(R.id.chat_edit_text_message_input).performClick();
		// Idling the main looper runs the work the tap posted before the credit question is
		// answered.
		shadowOf(Looper.getMainLooper()).idle();
		confirmCreditUse(chat, false);
		Intent recorderIntent = shadowOf(chat).getNextStartedActivityForResult().intent;
		VoiceMessageActivity recorder = Robolectric.buildActivity(VoiceMessageActivity.class, recorderIntent).setup().get();
		shadowOf(recorder).setCallingActivity(chat.getComponentName());
		// The recorder screen shows its phone-member warning.
		assertEquals(View.VISIBLE, recorder.findViewById(R.id.ivr_warning).getVisibility());
		recorder.findViewById(R.id.button_record_or_stop).performClick();
		recorder.findViewById(R.id.button_record_or_stop).performClick();
		Files.write(AudioRecorder.INSTANCE.getAudioFile().toPath(), "by phone".getBytes());
		recorder.findViewById(R.id.button_send).performClick();
		shadowOf(chat).receiveResult(recorderIntent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
		waitFor(() -> bubbles(chat).size() == 1);
		assertEquals("audio", lastSent().get("type").getAsString());
		assertEquals("by phone", fetch(lastSent().get("data").getAsString(), partner));
	}
}
