package com.MIVEVEX.chatapp.activities.liveChatActivity;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Single shared recorder. Call init() before record(), and set listeners after init(), because
 * init() clears them.
 */
public enum AudioRecorder {
  INSTANCE;

  /**
   * This method will just initialize the MediaRecorder object
   * for the AudioRecorder object to work properly
   */
  public void init() {
    this.onRecordListener = null;
    this.onStopListener = null;
    this.onErrorListener = null;

    // The previous recorder is released before it is replaced, so only one recorder holds the
    // microphone.
    if (this.mediaRecorder != null) {
      mediaRecorder.release();
      mediaRecorder = null;
      recording = false;
    }

    this.mediaRecorder = new MediaRecorder();
    // MediaRecorder requires this order: audio source, then output format, then encoder. Otherwise
    // it throws IllegalStateException.
    this.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    this.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    this.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
  }

  /**
   * This method will begin to record sound
   * the audio file is saved to the applications cache directory
   *
   * @param context the current application context
   */
  public void record(Context context) throws Exception {
    if (mediaRecorder == null) return;

    recording = true;

    boolean failedToPrepare = false;
    try {
      // Each call creates a new temp file in the cache directory. getAudioFile() returns only the
      // latest one.
      audioFile = File.createTempFile("recording", ".mp4", context.getApplicationContext().getCacheDir());
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        // setReadable(boolean, boolean) exists only from API 9. The file is made readable by all
        // so other processes can open it.
        audioFile.setReadable(true, false);
      }
      mediaRecorder.setOutputFile(audioFile.getAbsolutePath());

      Log.v(TAG, "Saving file as: " + audioFile.getAbsolutePath());

      // 120000 ms, which is two minutes of audio.
      mediaRecorder.setMaxDuration(MAX_DURATION);
      mediaRecorder.prepare();
    } catch (IOException e) {
      // A failure in createTempFile() or prepare() skips start() and reports through the error
      // listener instead.
      failedToPrepare = true;
      e.printStackTrace();
    }

    if (!failedToPrepare) {
      try {
        mediaRecorder.start();
      } catch (Exception ex) {
        // A failure in start() reaches the caller, and no listener is notified.
        throw ex;
      }
    } else {
      if (onErrorListener != null) {
        onErrorListener.onError();
      }
    }

    // This runs even when preparation failed, right after onError().
    if (onRecordListener != null)
      onRecordListener.onRecord();

  }

  /**
   * This method will stop the audio record
   */
  public void stop() {
    // Does nothing unless record() has set the recording flag.
    if (!recording || mediaRecorder == null) return;

    if (onStopListener != null)
      onStopListener.preStop();

    try {
      // stop() can throw, for example when it comes too soon after start(). The exception is
      // swallowed so the flag is still cleared and postStop() still runs.
      mediaRecorder.stop();
    } catch (Exception e) {
      e.printStackTrace();
    }
    recording = false;

    if (onStopListener != null)
      onStopListener.postStop();
  }

  /**
   * This method specifies the recording status
   *
   * @return true if recording is on progress else, return false
   */
  public boolean isRecording() {
    return recording;
  }

  /**
   * This will retrieve the configured MediaRecorder object
   *
   * @return the MediaRecorder object currently used
   */
  public MediaRecorder getMediaRecorder() {
    return this.mediaRecorder;
  }

  /**
   * This will retrieve the audio file which the user recorded
   *
   * @return the file that was recently recorded
   */
  public File getAudioFile() {
    return this.audioFile;
  }

  public void setOnRecordListener(OnRecordListener onRecordListener) {
    this.onRecordListener = onRecordListener;
  }

  public void setOnStopListener(OnStopListener onStopListener) {
    this.onStopListener = onStopListener;
  }

  public void setOnErrorListener(OnErrorListener onErrorListener) {
    this.onErrorListener = onErrorListener;
  }

  public interface OnRecordListener {
    void onRecord();
  }

  public interface OnStopListener {
    void preStop();

    void postStop();
  }

  public interface OnErrorListener {
    void onError();
  }

  private static final String TAG = "AudioRecorder";
  private static final int MAX_DURATION = 120000; // 2 minutes

  private MediaRecorder mediaRecorder;
  private File audioFile;
  private volatile boolean recording = false;
  private OnRecordListener onRecordListener;
  private OnStopListener onStopListener;
  private OnErrorListener onErrorListener;

  public static AudioRecorder getInstance() {
    return INSTANCE;
  }
}
