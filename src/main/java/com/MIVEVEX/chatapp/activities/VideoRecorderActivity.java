/*
 * Records a video of up to 30 s with the device camera into the file
 * Utils.getOutputMediaFile(videoType) returns, plays it back, and lets the user switch between
 * cameras. On creation any existing file is copied to a backup (type 203); the back button copies
 * the backup over it again, while Done returns RESULT_OK. The single Camera in mCamera is opened
 * and released by lifecycle callbacks, surface callbacks, flip and recording alike, so each path
 * checks it for null and reopens it. The static flags isRecording, isPlaying, isFront and
 * isRecordingFront drive the button states, and a Timer advances the progress bar in 1000 ms steps
 * alongside recording and playback.
 */
package com.MIVEVEX.chatapp.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.utils.ButtonHighlighterOnTouchListener;
import com.MIVEVEX.chatapp.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VideoRecorderActivity extends Activity implements View.OnClickListener, SurfaceHolder.Callback {
	private static String TAG = "VideoRecorderActivity";
	private ImageButton flipButton;
	private ImageButton recordButton;
	private ImageButton doneButton;
	private ImageButton playButton;
	private SurfaceHolder surfaceHolder;
	/**
	 * These flags are static, so their values are shared by every instance of this activity and
	 * survive it being recreated.
	 */
	private static boolean isRecording;
	private static boolean isPlaying;
	/**
	 * In milliseconds; it is both the recorder limit and the progress bar maximum, so the bar's
	 * units are milliseconds.
	 */
	private static final int MAX_DURATION = 30000;
	private static final int TIMER_FREQ = 1000;// millisecond

	File video;
	private ImageView videoBackground;

	private Timer progressBarAdvancer;
	private ProgressBar progressBar;

	private Camera mCamera;
	private SurfaceView recordView;
	private VideoView playView;
	/**
	 * Replaced by a new recorder in every startRecording call, and released and set to null when
	 * recording stops or the activity pauses.
	 */
	public MediaRecorder mrec = new MediaRecorder();
	private int videoType;
	private static boolean isFront;
	private static boolean isRecordingFront;
	private boolean noFlip = false;
	private boolean isFacingFrontByDefault = false;
	/**
	 * Counts flips; cameraOpen takes it modulo the camera count to pick a camera.
	 */
	private int flipInt = 0;
	/**
	 * Set once the preview size has been applied, so later surfaceChanged calls do not resize the
	 * view again.
	 */
	private boolean cameraAlreadyConfigured = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_recorder);
		Log.i(null, "Video starting");
		flipButton = (ImageButton) findViewById(R.id.button_flip);
		flipButton.setEnabled(true); // on default it should be enabled
		recordButton = (ImageButton) findViewById(R.id.button_record_or_stop);
		playButton = (ImageButton) findViewById(R.id.button_play);
		doneButton = (ImageButton) findViewById(R.id.button_done);
		flipButton.setOnClickListener(this);
		recordButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		playButton.setEnabled(false);
		doneButton.setOnClickListener(this);
		doneButton.setEnabled(false);

		flipButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(flipButton));
		recordButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(recordButton));
		playButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(playButton));
		doneButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(doneButton));

		// The camera is opened before the surface callback is added, so surfaceCreated finds it
		// non-null and can start the preview.
		mCamera = cameraOpen();
		fixCameraOrientation();

		recordView = (SurfaceView) findViewById(R.id.surface_camera);
		surfaceHolder = recordView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		playView = (VideoView) findViewById(R.id.play_view);
		playView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				isPlaying = false;
				playButton.setImageResource(R.drawable.but_audioplayer_black_selector);
				recordButton.setEnabled(true);
				doneButton.setEnabled(true);
				stopProgressBar();
			}
		});

		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		progressBar.setMax(MAX_DURATION);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// 202 is the type code used when the intent has no "type_video" extra.
			videoType = getIntent().getExtras().getInt("type_video", 202);
		}
		else videoType = 202;

		video = Utils.getOutputMediaFile(videoType);
		File videoBackup = Utils.getOutputMediaFile(203);
		// The earlier recording is saved as a backup so onBackPressed can restore it if the user
		// leaves without pressing Done.
		if (video != null && video.exists()) {
			try {
				Utils.copy(video, videoBackup);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private Camera cameraOpen() {
		android.hardware.Camera cam = null;
		try{
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
			{
				android.hardware.Camera.CameraInfo camInfo = new android.hardware.Camera.CameraInfo();
				// Taking flipInt modulo the count picks the camera: with two cameras, flipInt 1
				// gives 1 and opens the front one, while flipInt 2 gives 0, opens nothing in the
				// loop and falls back to Camera.open(). With zero cameras the modulo throws
				// ArithmeticException, which the catch handles.
				int flipIntModForCameraCount = flipInt % android.hardware.Camera.getNumberOfCameras();
				Log.d(TAG,"modFlipInt = flipInt % Camera.getNumberOfCameras() " + flipIntModForCameraCount +" "+ flipInt + " " + android.hardware.Camera.getNumberOfCameras());
				for( int i = 0; i < android.hardware.Camera.getNumberOfCameras(); i++ )
				{
					android.hardware.Camera.getCameraInfo( i, camInfo );
					if ( ( camInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT ) && ( flipIntModForCameraCount == 1 ) ) {
						isFacingFrontByDefault = true;
						cam = android.hardware.Camera.open(i);
					} else if ((camInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) && (android.hardware.Camera.getNumberOfCameras() == 1)){
						isFacingFrontByDefault = true;
						cam = android.hardware.Camera.open(i);
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			cam = android.hardware.Camera.open();
		}
		// Camera.open() without an index opens the first back-facing camera.
		return cam != null ? cam : android.hardware.Camera.open();
	}
	private void fixCameraOrientation() {
		// Rotates the preview 90 degrees for the portrait layout; older platforms only get the
		// "orientation" and "rotation" parameter strings.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			mCamera.setDisplayOrientation(90);
		else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			android.hardware.Camera.Parameters p = mCamera.getParameters();
			p.set("orientation", "portrait");
			p.set("rotation", 90);
			mCamera.setParameters(p);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// When both files exist, the backup taken in onCreate is copied over any new recording,
		// which discards it.
		File video = Utils.getOutputMediaFile(videoType);
		File videoBackup = Utils.getOutputMediaFile(203);
		if (video.exists() && videoBackup.exists()) {
			try {
				Utils.copy(videoBackup, video);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resetting isFront to true means the next flip goes to the front-camera branch in
		// onClick.
		isRecordingFront = false;
		isFront = true;
		// the camera released at pause is opened again for the preview
		if (mCamera == null) {
			mCamera = cameraOpen();
			fixCameraOrientation();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// stopRecording releases both the recorder and the camera, so this branch needs no
		// separate release.
		if (isRecording) {
			stopRecording();
		} else {
			if (mrec != null) {
				mrec.release();
				mrec = null;
			}

			if (mCamera != null) {
				mCamera.release();
				mCamera = null;
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == recordButton) {
			if (isRecording) {
				stopRecording();
				flipButton.setEnabled(false);
			} else {
				try {
					// stopPreview releases the camera, so startRecording reopens a fresh one
					// before unlocking it for the recorder.
					stopPreview();

					// An exception from prepare or start is caught here; isRecording stays false
					// because it is only set after start succeeds.
					startRecording();
				} catch (Exception e) {
					Utils.errorPopup("Unfortunately video message is not supported on your phone", this);
					e.printStackTrace();
				}
			}
		} else if (v == playButton) {
			if (isPlaying) {
				stopPlaying();
			} else {
				startPlaying();
			}
		} else if (v == doneButton) {
			setResult(RESULT_OK);
			finish();
		} else if (v == flipButton) {
			stopProgressBar();
			// Each flip changes which camera cameraOpen picks next, because it selects by flipInt
			// modulo the camera count.
			flipInt++;
			Log.i(TAG, "isFront: " + isFront);
			if (isRecording) {// if changing camera while recording
				stopRecording();
			}
			try {
				// Alternates between cameras: from the default state the first flip opens the
				// front camera, and the next flip goes back through cameraOpen. isRecordingFront
				// records which camera a later startRecording should reopen.
				if (isFront) {
					isFront = false;
					stopPreview();
					mCamera = openFrontFacingCameraGingerbread();
					fixCameraOrientation();
					startPreview();
					isRecordingFront = true;
				} else {
					isFront = true;
					stopPreview();
					mCamera = cameraOpen();
					fixCameraOrientation();
					startPreview();
					isRecordingFront = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Play and Done stay disabled after a flip until a new recording has been stopped.
			playButton.setEnabled(false);
			doneButton.setEnabled(false);
		}
	}

	private void startPlaying() {
		try {
			isPlaying = true;
			Uri videoUri = Utils.getOutputMediaFileUri(videoType, this);
			// Hiding the SurfaceView destroys its surface, which triggers surfaceDestroyed and
			// releases the camera during playback.
			recordView.setVisibility(View.GONE);
			playView.setVisibility(View.VISIBLE);
			playView.setVideoURI(videoUri);
			playView.start();
			
			Log.i(TAG,"play(): " +videoUri.toString());
			playButton.setImageResource(R.drawable.but_audioplayer_pause);
			recordButton.setEnabled(false);
			doneButton.setEnabled(false);
			
			startProgressBar();
		} catch (Exception e) {
			Log.e(TAG, "Exception in AudioRecorder.play", e);
			isPlaying = false;
		}
	}

	private void stopPlaying() {
		// Guard so a second stop does nothing when playback has already ended.
		if (!isPlaying) {
			return;
		}

		playButton.setImageResource(R.drawable.but_audioplayer_black_selector);

		doneButton.setEnabled(true);
		recordButton.setEnabled(true);
		
		isPlaying = false;
		playView.stopPlayback();
		playView.clearFocus();
		playView.setVisibility(View.GONE);
		stopProgressBar();
	}

	protected void startRecording() throws IOException, RuntimeException {
		playView.setVisibility(View.GONE);
		Log.i(TAG, "isRecordingFront start:" + isRecordingFront);
		// stopRecording and stopPreview leave mCamera null, so it is reopened here on the same
		// side the user last flipped to.
		if (mCamera == null) {
			if (isRecordingFront) {
				mCamera = openFrontFacingCameraGingerbread();
				fixCameraOrientation();
			} else {
				mCamera = cameraOpen();
				fixCameraOrientation();
			}
		}
		surfaceHolder = recordView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		recordView.setVisibility(View.VISIBLE);
		mrec = new MediaRecorder();

		// The camera must be unlocked before MediaRecorder.setCamera so the recorder can use it.
		mCamera.unlock();

		mrec.setCamera(mCamera);
		mrec.setPreviewDisplay(surfaceHolder.getSurface());
		// MediaRecorder needs this order: sources before setOutputFormat, and encoders, limits and
		// the output file after it.
		mrec.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
		mrec.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		mrec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mrec.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		// set video encoder depending on Android version
		if (Utils.isCurrentSDKNewerThan(11)) {
			mrec.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		} else
			mrec.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);

		mrec.setMaxDuration(MAX_DURATION);
		mrec.setVideoFrameRate(30);

		
		try{
			Log.i(TAG,"android.os.Build.VERSION.SDK_INT: " +android.os.Build.VERSION.SDK_INT);
			if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				// Front cameras get a 270-degree hint and back cameras 90, so the saved file plays
				// upright in portrait. If the hint fails, flipping is turned off.
				if (isRecordingFront || isFacingFrontByDefault) {
					Log.d(TAG,"mrec.setOrientationHint(270)");
					mrec.setOrientationHint(270);

				}
				else {
					Log.d(TAG,"mrec.setOrientationHint(90)");
					mrec.setOrientationHint(90);
				}
			}

		}
		catch(Exception e){
			e.printStackTrace();
			Utils.toast("Unable to use front face camera, your phone does not support this feature",this);
			noFlip = true;
			flipButton.setEnabled(false);
		}
		File video = Utils.getOutputMediaFile(videoType);
		Log.i(TAG, "startRecording(): " + video.getAbsolutePath());
		// This is the same file startPlaying plays and onBackPressed restores.
		mrec.setOutputFile(video.getAbsolutePath());
		mrec.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
					// Recording stops automatically once MAX_DURATION is reached.
					stopRecording();
				}
			}
		});

		// prepare must come after every setter and before start.
		mrec.prepare();
		mrec.start();
		isRecording = true;

		recordButton.setImageResource(R.drawable.but_cancel_normal);
		playButton.setImageResource(R.drawable.but_audioplayer_black_selector);

		playButton.setEnabled(false);
		doneButton.setEnabled(false);
		startProgressBar();

		Log.i(TAG, "isRecordingFront finish: " + isRecordingFront);
	}

	protected void stopRecording() {
		try {
			// Recording is stopped before the recorder is released.
			mrec.stop();
		} catch (RuntimeException e) {
			// stop throws when no video has come in yet, as right after start
			e.printStackTrace();
		}
		mrec.release();
		mrec = null;

		// The camera is released as well, so the next record or preview must reopen it.
		mCamera.release();
		mCamera = null;

		isRecording = false;

		recordButton.setImageResource(R.drawable.but_audioplayer_record_selector);

		playButton.setEnabled(true);

		doneButton.setEnabled(true);
		stopProgressBar();
	}

	/**
	 * The cancelled timer stays referenced, so repeated calls only reset the bar to 0 again.
	 */
	protected void stopProgressBar() {
		// stop the gauge animation if necessary
		if (progressBarAdvancer != null) {
			progressBarAdvancer.cancel();
			progressBar.setProgress(0);
		}
	}

	protected void startProgressBar() {
		progressBarAdvancer = new Timer();
		// The first tick runs at once, then one every second; each adds 1000, so 30 ticks fill the
		// 30000 maximum.
		progressBarAdvancer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				int newProgressValue = progressBar.getProgress() + TIMER_FREQ;
				progressBar.setProgress(newProgressValue);

			}
		}, 0, TIMER_FREQ);

	}

	protected void startPreview() {
		// attach the camera preview to the surface and start it
		try {
			Log.i(TAG,"Starting preview...");
			// If attaching the surface fails, this is only logged and startPreview is still
			// called.
			mCamera.setPreviewDisplay(surfaceHolder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mCamera.startPreview();
	}

	protected void stopPreview() {
		// Releases the camera rather than only stopping the preview, so callers must reopen it
		// before use.
		if (mCamera != null){
			mCamera.release();
			mCamera = null;
		}
	}

	protected void makePreviewNice() {

		Camera.Parameters parameters = mCamera.getParameters();
		List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
		Log.i(TAG,"previewSizes: " + previewSizes.size());
		for(Camera.Size previewSize : previewSizes){
			Log.d(TAG,"previewSize: " + "w" + previewSize.width + " h:" + previewSize.height);
		}

		// Takes the last entry in the supported list, whose order is set by the device.
		Camera.Size previewSize = previewSizes.get(previewSizes.size() - 1);
		parameters.setPreviewSize(previewSize.width, previewSize.height);

		mCamera.setParameters(parameters);
	}

	private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
		List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
		Camera.Size size = supportedPreviewSizes.get(0);
		// Keeps the size with the largest area. For example, 1280x720 (921600) beats 640x480
		// (307200). An empty list throws on get(0).
		for (int i = 1; i < supportedPreviewSizes.size(); i++) {
			if (supportedPreviewSizes.get(i).width * supportedPreviewSizes.get(i).height > size.width * size.height) {
				size = supportedPreviewSizes.get(i);
			}
		}
		return size;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		if (mCamera != null && !cameraAlreadyConfigured) {
			Camera.Parameters parameters = mCamera.getParameters();
			Camera.Size previewSize = getBestPreviewSize(height, width, parameters);

			if (previewSize != null) {

				ViewGroup.LayoutParams layoutParams = recordView.getLayoutParams();
				// Width and height are swapped because the preview is rotated 90 degrees. For
				// example, a 1280x720 preview gives a view 720 wide and 1280 high.
				layoutParams.height = previewSize.width;
				layoutParams.width = previewSize.height;
				recordView.setLayoutParams(layoutParams);

				parameters.setPreviewSize(previewSize.width, previewSize.height);
				mCamera.setParameters(parameters);

				cameraAlreadyConfigured = true;
			} else {
				Toast.makeText(getApplicationContext(), "Camera not available!", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mCamera != null) {
			// During recording the MediaRecorder drives the preview, so it is not restarted here.
			if (!isRecording) {
				startPreview();
			}
		} else {
			// The camera failed to open, so the activity closes.
			Toast.makeText(getApplicationContext(), "Camera not available!", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			// The preview is stopped before release while the surface is going away.
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private Camera openFrontFacingCameraGingerbread() {
		Camera cam = null;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
			int cameraCount = android.hardware.Camera.getNumberOfCameras();
			// Every camera is checked and each front-facing one is opened, so cam ends as the last
			// front camera that opened. It is null if none opened.
			for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
				android.hardware.Camera.getCameraInfo(camIdx, cameraInfo);
				if (cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
					try {
						cam = android.hardware.Camera.open(camIdx);
					} catch (RuntimeException e) {
						Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
					}
				}
			}
		} else {
			// Platforms older than Gingerbread cannot choose a camera, so flipping is disabled and
			// the default camera is opened.
			flipButton.setEnabled(false);
			cam = Camera.open();
		}
		return cam;
	}
}
