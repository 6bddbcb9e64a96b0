/*
 * Drives AudioRecorder, VideoRecorder and SnapShot through their buttons. The tests write the
 * bytes that Robolectric's recorder and camera never produce, then check on the server what
 * arrived. That is either a message of the right type whose data URL serves those bytes, or a new
 * profile picture. Tests that need a device's stricter behaviour swap in DeviceRecorder and
 * DeviceCamera through @Config. Those tests set the shadows' static switches, previewSurface and
 * held, before building any screen.
 */
package com.MIVEVEX.chatapp.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.helpers.HomeScreenListItem;
import com.MIVEVEX.chatapp.utils.AudioRecorder;
import com.MIVEVEX.chatapp.utils.SnapShot;
import com.MIVEVEX.chatapp.utils.VideoRecorder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** J37: the older recorders and camera screen that nothing starts record, and send what they took. */
@RunWith(RobolectricTestRunner.class)
public class LegacyRecordersTest extends ChatTestCase {

	/**
	 * The screens read the recipient from a HomeScreenListItem in the "profileData" extra. Its
	 * acct holds the partner's id as a string.
	 */
	private Intent toPartner(Class<?> screen) {
		HomeScreenListItem profile = new HomeScreenListItem();
		profile.acct = String.valueOf(partner.id);
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("profileData", profile);
	}

	/** The partner's newest message from me, as the server gives it. */
	private JsonObject lastMessageToPartner() throws Exception {
		// Reads the conversation as the partner and takes the last element as the newest. An empty
		// conversation fails here with an index error.
		JsonArray messages = JsonParser.parseString(fetch("/message/40/" + me.id, partner)).getAsJsonArray();
		return messages.get(messages.size() - 1).getAsJsonObject();
	}

	/** The token goes in the X-Access-Token header only: no URL the app logged carries it. */
	private static void assertTokenKeptOutOfUrls() {
		// The token is the profile's password. With "(?s)", "." also matches newlines, so a log
		// message fails the check if an http or https URL anywhere in it runs, without whitespace,
		// into the token.
		String token = AppData.getInstance().userProfile.password();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, String.valueOf(item.msg).matches("(?s).*https?://\\S*" + token + ".*"));
		}
	}

	/** Records, stops and sends as the user does, with what the microphone gave. */
	private void recordAndSend(Intent intent) throws Exception {
		AudioRecorder activity = Robolectric.buildActivity(AudioRecorder.class, intent).setup().get();
		// The first click starts recording and the second stops it. Send becomes enabled only
		// after the stop.
		activity.findViewById(R.id.audiorec_buttonRecord).performClick();
		activity.findViewById(R.id.audiorec_buttonRecord).performClick();
		assertTrue(activity.findViewById(R.id.audiorec_buttonSend).isEnabled());
		// what the microphone gave (Robolectric's MediaRecorder writes no file)
		Files.write(new File(MyApplication.myVoiceGreetingPath).toPath(), "voice".getBytes());

		// Send uploads the file and finishes the activity. The message's data is a URL that,
		// fetched as the partner, must return exactly "voice".
		activity.findViewById(R.id.audiorec_buttonSend).performClick();
		waitFor(activity::isFinishing);
		assertEquals("Your recording has been sent", ShadowToast.getTextOfLatestToast());
		JsonObject message = lastMessageToPartner();
		assertEquals("audio", message.get("type").getAsString());
		assertEquals("voice", fetch(message.get("data").getAsString(), partner));
		assertTokenKeptOutOfUrls();
	}

	@Test
	public void audioRecorderSendsItsRecordingAsAVoiceMessage() throws Exception {
		recordAndSend(toPartner(AudioRecorder.class));
	}

	@Test
	public void audioRecorderSendsItsRecordingAsAnIvrMessage() throws Exception {
		// IVR mode takes the recipient from the "id" and "tStamp" extras instead of "profileData".
		// The send path and the checks are the same.
		recordAndSend(new Intent(RuntimeEnvironment.getApplication(), AudioRecorder.class)
				.putExtra("recordingMode", AudioRecorder.MODE_IVR_MESSAGE)
				.putExtra("id", String.valueOf(partner.id)).putExtra("tStamp", "1700000000"));
	}

	@Test
	public void audioRecorderTurnedWhileRecordingLetsTheMicrophoneGo() throws Exception {
		// The controller is kept so the lifecycle can be driven while a recording is still
		// running. The private "recorder" field is read by reflection before teardown, so its
		// shadow can be checked afterwards.
		ActivityController<AudioRecorder> turned = Robolectric.buildActivity(AudioRecorder.class, toPartner(AudioRecorder.class)).setup();
		turned.get().findViewById(R.id.audiorec_buttonRecord).performClick();
		MediaRecorder recorder = ReflectionHelpers.getField(turned.get(), "recorder");
		turned.pause().stop().destroy();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
	}

	/**
	 * A device's recorder: its stop throws while nothing was captured (as nothing is here), its
	 * prepare needs the camera's preview surface, and only a prepared recorder starts.
	 */
	@Implements(MediaRecorder.class)
	public static class DeviceRecorder extends ShadowMediaRecorder {
		/**
		 * Static, so a single switch governs every recorder the screens create.
		 */
		static boolean previewSurface;

		@Implementation
		protected void prepare() {
			// prepare succeeds only while a preview surface is up, start needs a prepared
			// recorder, and stop always throws after the base stop has run. A screen passes only
			// if it handles these failures itself.
			if (!previewSurface) {
				throw new IllegalStateException("prepare failed.");
			}
			super.prepare();
		}

		@Implementation
		protected void start() {
			if (getState() != STATE_PREPARED) {
				throw new IllegalStateException();
			}
			super.start();
		}

		@Implementation
		protected void stop() {
			super.stop();
			throw new RuntimeException("stop failed.");
		}
	}

	@Test
	@Config(shadows = DeviceRecorder.class)
	public void recordingsStoppedAtOnceLeaveTheRecordersUsable() throws Exception {
		// Both screens stop right after starting, which makes stop throw. Send must still become
		// enabled, and cancel must still finish the video screen.
		DeviceRecorder.previewSurface = true;
		AudioRecorder audio = Robolectric.buildActivity(AudioRecorder.class, toPartner(AudioRecorder.class)).setup().get();
		audio.findViewById(R.id.audiorec_buttonRecord).performClick();
		audio.findViewById(R.id.audiorec_buttonRecord).performClick();
		assertTrue(audio.findViewById(R.id.audiorec_buttonSend).isEnabled());

		VideoRecorder video = Robolectric.buildActivity(VideoRecorder.class, toPartner(VideoRecorder.class)).setup().get();
		surfaceCreated(video.findViewById(R.id.CameraView));
		video.findViewById(R.id.audiorec_buttonRecord).performClick();
		video.findViewById(R.id.audiorec_buttonRecord).performClick();
		assertTrue(video.findViewById(R.id.audiorec_buttonSend).isEnabled());
		video.findViewById(R.id.audiorec_buttonCancel).performClick();
		assertTrue(video.isFinishing());
	}

	/** The camera's preview surface comes up (Robolectric's SurfaceView reports nothing by itself). */
	private static void surfaceCreated(SurfaceView cameraView) {
		// Calls surfaceCreated with the view's holder on each registered callback, as a device
		// does when the preview comes up.
		for (SurfaceHolder.Callback callback : shadowOf(cameraView).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(cameraView.getHolder());
		}
	}

	@Test
	public void videoRecorderSendsItsRecordingAsAVideoMessage() throws Exception {
		VideoRecorder activity = Robolectric.buildActivity(VideoRecorder.class, toPartner(VideoRecorder.class)).setup().get();
		surfaceCreated(activity.findViewById(R.id.CameraView));
		activity.findViewById(R.id.audiorec_buttonRecord).performClick();
		activity.findViewById(R.id.audiorec_buttonRecord).performClick();
		// The video recorder's output file is found by its "recording" name prefix. Exactly one
		// must exist, and its content is replaced with "video".
		File[] recordings = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("recording"));
		assertEquals(1, recordings.length);
		Files.write(recordings[0].toPath(), "video".getBytes());

		activity.findViewById(R.id.audiorec_buttonSend).performClick();
		waitFor(activity::isFinishing);
		assertEquals("Your recording has been sent", ShadowToast.getTextOfLatestToast());
		JsonObject message = lastMessageToPartner();
		assertEquals("video", message.get("type").getAsString());
		assertEquals("video", fetch(message.get("data").getAsString(), partner));
	}

	@Test
	@Config(shadows = DeviceRecorder.class)
	public void videoRecorderRecordsAgainAfterPlayingBack() throws Exception {
		// Sequence: record and stop, play, then play again with the surface gone. A record attempt
		// now fails in prepare, so nothing is recorded. Once the surface returns, a full record
		// and stop must work again.
		DeviceRecorder.previewSurface = true;
		VideoRecorder activity = Robolectric.buildActivity(VideoRecorder.class, toPartner(VideoRecorder.class)).setup().get();
		SurfaceView cameraView = activity.findViewById(R.id.CameraView);
		View record = activity.findViewById(R.id.audiorec_buttonRecord), play = activity.findViewById(R.id.audiorec_buttonPlay);
		surfaceCreated(cameraView);
		record.performClick();
		record.performClick();
		play.performClick();
		DeviceRecorder.previewSurface = false; // the video took the camera's place
		play.performClick();
		record.performClick(); // the camera's surface is not back yet: nothing is recorded
		DeviceRecorder.previewSurface = true;
		surfaceCreated(cameraView);

		record.performClick();
		record.performClick();
		assertTrue(activity.findViewById(R.id.audiorec_buttonSend).isEnabled()); // recorded and stopped
	}

	/**
	 * A device's back camera without flash or autofocus: it may be held by another app, refuses a
	 * mode it lacks, and refuses a capture while one is running.
	 */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * held is static and set by each test. capturing belongs to one camera instance and is
		 * never cleared, so this shadow allows that camera only one capture.
		 */
		static boolean held;
		private boolean capturing;

		@Implementation
		protected static Camera open() {
			if (held) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			// The opened camera advertises only fixed focus and no flash modes, so setParameters
			// rejects any focus or flash mode the app requests beyond that.
			Camera camera = ShadowCamera.open();
			camera.getParameters().set("focus-mode-values", "fixed");
			camera.getParameters().set("focus-mode", "fixed");
			camera.getParameters().remove("flash-mode-values");
			camera.getParameters().remove("flash-mode");
			return camera;
		}

		@Implementation
		protected void setParameters(Camera.Parameters parameters) {
			if (!has(parameters.getSupportedFocusModes(), parameters.getFocusMode())
					|| !has(parameters.getSupportedFlashModes(), parameters.getFlashMode())) {
				throw new RuntimeException("setParameters failed");
			}
			super.setParameters(parameters);
		}

		private static boolean has(List<String> modes, String mode) {
			// A null mode passes. A non-null mode needs a non-null list that contains it, so with
			// the flash lists removed, any flash mode fails.
			return mode == null || modes != null && modes.contains(mode);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			if (capturing) {
				throw new RuntimeException("takePicture failed");
			}
			// No callback is invoked here. The picture reaches the screen only through the test's
			// direct onPictureTaken call.
			capturing = true; // the picture comes later, from the test
		}
	}

	@Test
	@Config(shadows = DeviceCamera.class)
	public void snapShotUploadsThePictureTakenAsMyMainPicture() throws Exception {
		// held is static, so each test sets it.
		DeviceCamera.held = false;
		SnapShot activity = Robolectric.buildActivity(SnapShot.class).setup().get();
		surfaceCreated(activity.findViewById(R.id.CameraView));
		activity.findViewById(R.id.camera_buttonClick).performClick();
		activity.findViewById(R.id.camera_buttonClick).performClick(); // again, before the picture came
		// the picture the camera took (Robolectric's camera hands over no bytes)
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 640 x 480 bitmap compressed to JPEG at quality 90 serves as the bytes a jpeg callback
		// would deliver.
		Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		activity.onPictureTaken(jpeg.toByteArray(), null);

		// The third click uploads the picture. The screen finishes with success 1, and the
		// server's profile_pic URL must serve a non-empty body.
		activity.findViewById(R.id.camera_buttonClick).performClick();
		waitFor(activity::isFinishing);
		assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("success", 0));
		String picture = me.profile.get("profile_pic").getAsString();
		assertTrue(fetch(picture, me).length() > 0);
	}

	@Test
	@Config(shadows = DeviceCamera.class)
	public void snapShotWithTheCameraHeldElsewhereSaysSoAndCloses() throws Exception {
		// open throws, so the screen must show a popup instead of a preview.
		DeviceCamera.held = true;
		SnapShot activity = Robolectric.buildActivity(SnapShot.class).setup().get();
		surfaceCreated(activity.findViewById(R.id.CameraView));
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(popup).getMessage().toString().startsWith("Unable to load the camera"));
		popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(activity::isFinishing);
		// A default of -1 tells a missing "success" extra apart from the expected 0.
		assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("success", -1));
	}
}
