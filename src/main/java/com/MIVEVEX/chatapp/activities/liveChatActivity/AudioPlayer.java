package com.MIVEVEX.chatapp.activities.liveChatActivity;

import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.util.Log;

import com.MIVEVEX.chatapp.helpers.CustomWidgetProgressBar;
import com.MIVEVEX.chatapp.utils.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Single shared player. init() must run before prepareAndPlay() or play(); until then, and after
 * destroy(), both return without doing anything.
 */
public enum AudioPlayer {
  INSTANCE;

  private static final String TAG = "AudioPlayer";
  private static final boolean DEBUG = false;

  private MediaPlayer mediaPlayer;
  private CustomWidgetProgressBar progressBar;
  private Visualizer visualizer;
  /**
   * Written by the background preparing thread and read by play(), so it is volatile to make the
   * new value visible across threads.
   */
  private volatile boolean isPrepared = false;
  public volatile boolean isPlaying = false;
  public static final int SESSION_ID = 4201;

  public static AudioPlayer getInstance() {
    return INSTANCE;
  }

  /**
   * Set up MediaPlayer
   */
  public void init() {

    this.mediaPlayer = new MediaPlayer();
    if (Utils.isCurrentSDKNewerThan(Build.VERSION_CODES.GINGERBREAD)) {
      this.mediaPlayer.setAudioSessionId(SESSION_ID);
    }
  }

  public void setIsPlaying(boolean isPlaying) {
    this.isPlaying = isPlaying;
  }

  public MediaPlayer getMediaPlayer() {
    return mediaPlayer;
  }


  public void setCustomWidgetProgressBar(CustomWidgetProgressBar progressBar) {
    this.progressBar = progressBar;
  }

  public void setVisualizer(Visualizer visualizer) {
    this.visualizer = visualizer;
  }

  /**
   * This method will help to prepare and play the media
   * the mediaplayer is prepared on a background thread so that
   * a long wait does not block the caller
   *
   * @param file the file associated with the media to be played
   */
  public void prepareAndPlay(final File file) {

    if (mediaPlayer == null) return;
    // The thread keeps to this player: destroy() may release it and null the field meanwhile,
    // and a released player throws IllegalStateException.
    final MediaPlayer player = mediaPlayer;

    new Thread(new Runnable() {

      @Override
      public void run() {

        try {
          FileInputStream fis = new FileInputStream(file);
          FileDescriptor fd = fis.getFD();
          player.setDataSource(fd);
          player.prepare();

          // Must be set before play(), which refuses to start an unprepared player.
          isPrepared = true;

          // Runs on the background thread, so playback starts without the caller waiting on
          // prepare().
          play();

          fis.close();
        } catch (IOException | IllegalStateException ex) {
          // A failed load leaves the flag false, so a later play() only logs an error.
          isPrepared = false;
          ex.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * This method will help to prepare and play the media
   * the mediaplayer is prepared on a background thread so that
   * a long wait does not block the caller
   *
   * @param fileName the path associated with the media to be played
   */
  public void prepareAndPlay(final String fileName) {

    if (mediaPlayer == null) return;

    Log.i(TAG, "prepareAndPlay: " + fileName);
    final MediaPlayer player = mediaPlayer;

    new Thread(new Runnable() {

      @Override
      public void run() {

        try {
          player.setDataSource(fileName);
          player.prepare();

          isPrepared = true;

          play();

        } catch (IOException | IllegalStateException e) {
          isPrepared = false;
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * Starts playback if the player has been prepared
   */
  public void play() {

    if (mediaPlayer == null || !isPrepared) {
      Log.e(TAG, String.format("error playing: mediaPlayer=%s, isPrepared=%s", mediaPlayer, isPrepared));
      return;
    }
    mediaPlayer.start();

  }

  public void stop() {

    try {
      // Only acts while playing. A paused or idle player leaves the progress bar unchanged.
      if (mediaPlayer != null && mediaPlayer.isPlaying()) {
        mediaPlayer.pause();
        // Rewind after pausing so the next start() plays from the beginning instead of resuming.
        mediaPlayer.seekTo(0);

        if (progressBar != null) {
          progressBar.setIState(CustomWidgetProgressBar.CWPB_COMPLETE);
          progressBar.resetBarPosition(0);
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "Exception", e);
    }
  }

  /**
   * Clear and reset the player
   */
  public void reset() {

    if (this.mediaPlayer != null)
      this.mediaPlayer.reset();

  }

  /**
   * Destroy and release audio object
   */
  public void destroy() {
    if (this.mediaPlayer != null) {
      this.mediaPlayer.release();
      // Nulling the field makes every other method a no-op until init() builds a new player.
      this.mediaPlayer = null;
    }
  }
}
