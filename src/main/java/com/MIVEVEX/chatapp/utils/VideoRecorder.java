/*
 * Records a clip of at most 30 seconds from the default camera and microphone into a temp mp4 in
 * external storage, lets the user play it back, and uploads it as a VIDEO message to the account
 * in the profileData extra. surfaceCreated prepares a MediaRecorder through prepareRecorder and
 * initRecorder, and the record button starts and stops it. stopRecording releases the recorder, so
 * the next record prepares a new one and a new file. The recording and playing flags drive two
 * AsyncTasks that poll every 100 ms to update the counter. Play and send become usable only after
 * a recording stops, and any error dialog ends the screen through cancel.
 */
package com.MIVEVEX.chatapp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.helpers.HomeScreenListItem;
import com.MIVEVEX.chatapp.helpers.JMSButton;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Records, plays back and sends a short video
 */
public class VideoRecorder extends Activity implements View.OnClickListener, OnCompletionListener, SurfaceHolder.Callback {

    /**
     * Each prepareRecorder call points this at a new temp file; play uses its Uri and send reads
     * its bytes, so both act on the latest recording.
     */
    private File videoFile; // file currently being recorded or played back
    private String videoFileExtension = "mp4"; // output file extension
    private Uri recordedFileUri;
    /**
     * These flags also end the PlayProgress and RecordTimer loops when they turn false.
     */
    private boolean recording = false, playing = false;
    /**
     * Set just after recorder.start(); RecordTimer subtracts it from the current time for the
     * elapsed counter.
     */
    private long startTime;
    private RecordTimer recordTimer;
    private PlayProgress playProgress;

    private Camera camera;
    private SurfaceHolder holder;

    private MediaRecorder recorder;

    // views
    private TextView counter;
    private Button cancelButton;
    private JMSButton recordButton;
    private JMSButton playButton;
    private JMSButton sendButton;
    private SurfaceView cameraView;
    private VideoView videoView;

    /**
     * Reused on every send; each key is overwritten, not added twice.
     */
    private HashMap<String, String> params = new HashMap<String, String>();

    private HomeScreenListItem profileData = null;

    /**
     * True while a prepared recorder exists; stopRecording clears it, and surfaceCreated uses it
     * to avoid preparing a second recorder over a live one.
     */
    private boolean prepared = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Locks the screen to landscape, so rotating the phone does not rebuild the activity
        // during recording.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.video_recorder);

        try {
            Bundle bun = getIntent().getExtras();
            if (bun != null) {
                if (bun.containsKey("profileData"))
                    profileData = (HomeScreenListItem) bun.getSerializable("profileData");
            }
        } catch (Exception e) {
            // ignore
        }

        cancelButton = (Button) findViewById(R.id.audiorec_buttonCancel);
        cancelButton.setOnClickListener(this);

        recordButton = (JMSButton) findViewById(R.id.audiorec_buttonRecord);
        recordButton.setOnClickListener(this);

        playButton = (JMSButton) findViewById(R.id.audiorec_buttonPlay);
        playButton.setOnClickListener(this);
        playButton.setEnabled(false);

        sendButton = (JMSButton) findViewById(R.id.audiorec_buttonSend);
        sendButton.setOnClickListener(this);
        sendButton.setEnabled(false);

        counter = (TextView) findViewById(R.id.audiorec_counter);

        cameraView = (SurfaceView) findViewById(R.id.CameraView);
        holder = cameraView.getHolder();
        holder.addCallback(this); // implement callbacks to itself
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        videoView = (VideoView) findViewById(R.id.VideoView);
        videoView.setOnCompletionListener(this); // implements video playback callbacks to itself
    }

    /**
     * Stops both activities so the recorder and playback are released; no result is set, so the
     * caller gets the default RESULT_CANCELED.
     */
    public void onBackPressed() {
        stopRecording();
        stopPlaying();
        super.onBackPressed();
    }

    public void onClick(View v) {
        if (v == cancelButton)
            cancel();
        else if (v == recordButton)
            recordOrStop();
        else if (v == playButton)
            playOrStop();
        else if (v == sendButton)
            send();
    }

    private void cancel() {
        stopRecording();
        stopPlaying();
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * Play and send are enabled only after a stop, so neither can act on a file that is still
     * being written.
     */
    private void recordOrStop() {
        if (recording) {
            stopRecording();
            playButton.setEnabled(true);
            sendButton.setEnabled(true);
        } else {
            record();
            playButton.setEnabled(false);
            sendButton.setEnabled(false);
        }
    }

    /**
     * Stopping playback enables play and send again; starting it disables record and send inside
     * play().
     */
    private void playOrStop() {
        if (playing) {
            stopPlaying();
            playButton.setEnabled(true);
            sendButton.setEnabled(true);
        } else {
            play();
        }
    }

    /**
     * Does nothing while no recorder exists. stop throws IllegalStateException when the recorder
     * was prepared but never started, and RuntimeException when it was stopped before it captured
     * anything; release still follows. Afterwards recorder is null, so the next record() prepares
     * a new recorder and file.
     */
    private void stopRecording() {
        if (recorder == null)
            return;

        try {
            // recordTimer is null before the first recording; the catch absorbs that.
            recordTimer.cancel(true);
        } catch (Exception e) { /* ignore */ }

        // stop recording and free up resources
        try {
            recorder.stop();
        } catch (RuntimeException ex) {
            // ignore
        }

        // Release runs even when stop threw, so the native recorder is always freed on this path.
        recorder.release();
        recorder = null;
        recording = false;

        recordButton.setDrawable(getResources().getDrawable(R.drawable.but_record_big));

        // Cleared so that a later surfaceCreated prepares a fresh recorder.
        prepared = false;
    }

    private void stopPlaying() {
        if (!playing)
            return;

        // playProgress exists whenever playing is true, because play() resets the flag if it
        // fails; cancel(true) interrupts the sleep, and the loop also ends once the flag turns
        // false.
        playProgress.cancel(true);

        playButton.setDrawable(getResources().getDrawable(R.drawable.but_play_big));
        sendButton.setEnabled(true);
        recordButton.setEnabled(true);
        playing = false;
        videoView.stopPlayback();
        videoView.clearFocus();
        recordButton.setDrawable(getResources().getDrawable(R.drawable.but_record_big));
    }

    /**
     * recording is set before RecordTimer starts, because its loop runs only while the flag is
     * true. A failure anywhere here clears the flag and releases the recorder, so the next record()
     * or surfaceCreated prepares a new one; the button stays a record button.
     */
    private void record() {
        Log.i("VideoPlayer", "record()");
        try {
            recording = true;

            // if the recorder hasn't been initialized or has been reset
            if (recorder == null) {
                // prepareRecorder sets prepared again once prepare() succeeds; on failure the
                // catch below runs stopRecording, which clears it.
                prepared = true;
                prepareRecorder();
            }

            recorder.start();

            recordTimer = new RecordTimer();
            recordTimer.execute();

            startTime = System.currentTimeMillis();

            recordButton.setDrawable(getResources().getDrawable(R.drawable.but_stop_big));
        } catch (Exception e) {
            Log.e("VideoPlayer", "Error in VideoRecorder.record()", e);
            recording = false;
            stopRecording();
        }
    }

    public static Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open();
        }
        catch (Exception e){
            // Camera is not available (in use or does not exist)
        }
        return c;
    }

    /**
     * stopRecording first releases any earlier recorder. The setters follow MediaRecorder's
     * required order: sources, then output format, then encoders, before prepare() in
     * prepareRecorder.
     */
    private void initRecorder() throws Exception {
        stopRecording();

        recorder = new MediaRecorder();

        // set the output file extension
        videoFileExtension = "mp4";

        // set the audio and video sources
        recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);

        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        // set other recording properties
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
        // The limit is 30000 ms, so 30 s; when it is reached, onInfo calls recordOrStop, which
        // sees recording true, stops, and enables play and send just like a manual stop.
        recorder.setMaxDuration(30000); // then goes to stopped state
        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    recordOrStop();
                }
            }
        });
    }

    /**
     * Always starts from a new recorder, because stopRecording releases any current one and
     * initRecorder then builds it again. The output file and preview surface must be set before
     * prepare().
     */
    private void prepareRecorder() throws Exception {
        Log.i("VideoPlayer", "prepareRecorder()");

        stopRecording();

        if ( recorder == null ){
            initRecorder();
        }

        videoView.setVisibility(View.GONE);
        cameraView.setVisibility(View.VISIBLE);

        // createTempFile puts a generated part between "recording" and ".mp4", so each take gets
        // its own file.
        videoFile = File.createTempFile("recording", "."+videoFileExtension, Environment.getExternalStorageDirectory());
        recorder.setOutputFile(videoFile.getAbsolutePath());
        Log.i("VideoPlayer", "video file will be saved as: " +videoFile.getAbsolutePath());
        recordedFileUri = Uri.parse(videoFile.getAbsolutePath());

        // set the video preview surface
        recorder.setPreviewDisplay(holder.getSurface());

        recorder.prepare();

        prepared = true;
    }

    /**
     * Hides the camera preview and shows the VideoView for the latest recording; if anything
     * throws, playing goes back to false so the progress loop never spins.
     */
    private void play() {
        try {
            playing = true;

            cameraView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);

            videoView.setVideoURI(recordedFileUri);
            videoView.start();

            Log.i("VideoPlayer", "play(): " + recordedFileUri.toString());

            playProgress = new PlayProgress();
            playProgress.execute();

            playButton.setDrawable(getResources().getDrawable(R.drawable.but_stop_big));
            recordButton.setEnabled(false);
            sendButton.setEnabled(false);
        } catch (Exception e) {
            Log.e("VideoPlayer", "Exception in AudioRecorder.play", e);
            playing = false;
        }
    }

    /**
     * Reads the whole file into memory and uploads it under a name made from the current time in
     * milliseconds. If there is no profileData extra, reading acct throws, and the catch shows the
     * error dialog, which cancels the screen.
     */
    private void send() {

        try {

            final VideoRecorder context = this;

            JSONLoaderImpl impl = new JSONLoaderImpl<JSONObject>(this) {

                @Override
                public void onLoadFinished(JSONObject data) {
                    Log.i("VideoPlayer", "onLoadFinished: " + data.toString());

                    // Only the presence of the "success" key counts; after the toast the screen
                    // finishes with RESULT_OK and an empty intent.
                    if (data.has("success")) {
                        Utils.toast("Your recording has been sent", context);

                        Intent i = new Intent();
                        setResult(RESULT_OK, i);
                        finish();
                    } else {
                        errorPopup("There was a problem while submitting your recording, please try again.");
                        Log.e("VideoPlayer", data.toString());
                    }
                }

                @Override
                public void onError(Throwable err) {
                    Log.e("VideoPlayer", "onError: ", err);
                    errorPopup("There was a problem while submitting your recording, please try again.");
                }
            };

            Log.i("VideoPlayer", "going to send videoFile: " + videoFile.getAbsolutePath());

            String filename = System.currentTimeMillis() + ".mp4";
            byte data[] = Utils.getBytesFromFile(videoFile);

            params.put("d", "A");
            impl.setShowsLoadingMessage(true);
            impl.setMessage("Sending, please wait...");

            params.put("type", "VIDEO");
            params.put("toAcct", String.valueOf(profileData.acct));
            params.put("caption", "");

            impl.performUpload("apta", filename, "application/octet-stream", "uploaded", data, params);

        } catch (Exception e) {
            errorPopup("There was a problem while submitting your recording, please try again.");
            Log.e("VideoPlayer", "", e);
        }
    }

    /**
     * The end of playback resets the buttons and flag just as a manual stop does.
     */
    public void onCompletion(MediaPlayer mp) {
        stopPlaying();
    }

    /**
     * The dialog cannot be cancelled; Dismiss runs cancel(), which stops recording and playback
     * and closes the screen with RESULT_CANCELED.
     */
    private void errorPopup(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Sorry!");
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setButton("Dismiss", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cancel();
            }
        });
        alertDialog.show();
    }


    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * When the surface comes back after stopRecording cleared prepared, this prepares a new
     * recorder and file; while one is already prepared it leaves that one alone.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("VideoPlayer", "surfaceCreated");

        if ( prepared ) {
            Log.i("VideoPlayer", "prepared, returning");
            return;
        }

        try {
            prepareRecorder();
        } catch ( Exception e ) {
            Log.e("VideoPlayer", "Error while preparing video recorder", e);
        }
    }

    /**
     * Losing the preview surface releases the recorder, which also clears prepared for the next
     * surfaceCreated.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopRecording();
    }

    private class PlayProgress extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            while (playing) {
                try {
                    // Sends position and duration, but onProgressUpdate reads only the position.
                    publishProgress(videoView.getCurrentPosition(), videoView.getDuration());

                    Thread.sleep(100);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void onProgressUpdate(Integer... values) {
            if (!playing) return;

            try {
                // Position in milliseconds becomes m:ss; for example 75400 gives 75 seconds, so
                // min 1, sec 15, and the text "1:15".
                int pos = values[0];
                int min = (int) Math.floor(pos / 1000 / 60);
                int sec = (pos / 1000) % 60;

                String duration = String.format("%d:%02d", min, sec);

                counter.setText(duration);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // updates the elapsed recording time in the counter
    private class RecordTimer extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // Ends when stopRecording clears the flag, or when cancel(true) interrupts the sleep.
            while (recording) {
                publishProgress();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return null;
                }
            }

            return null;
        }

        protected void onProgressUpdate(Integer... values) {

            if (!recording) return;

            long elapsed = System.currentTimeMillis() - startTime;

            // The counter stays as it was for the first 900 ms. After that the elapsed time is
            // formatted as a Date; for example 65000 gives "1:05" in a default time zone whose
            // offset is a whole number of hours.
            if (elapsed >= 900) {

                Date date = new Date(elapsed);
                DateFormat formatter = new SimpleDateFormat("m:ss");
                String dateFormatted = formatter.format(date);

                counter.setText(dateFormatted);
            }
        }
    }
}
