/*
 * Shows a full-screen back-camera preview, takes one still, and on a second press of the shutter
 * button shrinks and uploads the JPEG before handing it back to the caller. surfaceCreated opens
 * the camera and configures it, surfaceChanged starts the preview, the first click calls
 * takePicture, and onPictureTaken stores the bytes and sets pictureTaken so the next click uploads
 * instead. The upload's success callback finishes with RESULT_OK and success 1 plus the bytes.
 * Back gives success -1, and cancel or any dismissed error dialog gives 0. A failed camera setup
 * sets badPhone, after which every camera and click callback returns at once.
 */
package com.MIVEVEX.chatapp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.helpers.JMSButton;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class SnapShot extends Activity implements View.OnClickListener, SurfaceHolder.Callback, Camera.PictureCallback {
    private static final String TAG = "SnapShot";

    /**
     * Opened in surfaceCreated and released in surfaceDestroyed or on a setup failure; it stays
     * null until the surface exists, and Android calls surfaceCreated before surfaceChanged, so
     * startPreview there finds it set.
     */
    Camera camera;

    SurfaceHolder surfaceHolder;

    SurfaceView cameraView;

    // used to test if this phone has a camera suitable for this app
    boolean badPhone = false;

    private JMSButton buttonClick;
    private JMSButton buttonCancel;

    /**
     * Chooses what the shutter button does, capture or upload; nothing sets it back to false, so
     * once a picture exists every later press uploads it again.
     */
    private boolean pictureTaken = false;

    /**
     * Holds the captured JPEG; before upload it is swapped for the resized bytes, and that version
     * is what goes back in the result intent.
     */
    byte pictureData[] = null;

    // parameters supplied to upload when its time to submit the picture
    private HashMap<String, String> params = null;

    // api call which will be invoked
    private String apiCall = "upp";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.snapshot);

        // Both extras are optional; a missing or wrongly typed value leaves the defaults, so
        // params may stay null and apiCall stays "upp".
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                if (extras.containsKey("params"))
                    params = (HashMap<String, String>) extras.getSerializable("params");
            } catch (Exception e) {
                // ignore
            }

            try {
                if (extras.containsKey("apiCall"))
                    apiCall = extras.getString("apiCall");
            } catch (Exception e) {
                // ignore
            }
        }

        buttonClick = (JMSButton) findViewById(R.id.camera_buttonClick);
        buttonClick.setOnClickListener(this);

        buttonCancel = (JMSButton) findViewById(R.id.camera_buttonCancel);
        buttonCancel.setOnClickListener(this);

        cameraView = (SurfaceView) findViewById(R.id.CameraView);
        surfaceHolder = cameraView.getHolder();

        // implement callbacks to itself
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(this);
    }

    /**
     * Back still reports RESULT_OK, with success -1 so the caller can tell it apart from cancel
     * (0) and a finished upload (1).
     */
    public void onBackPressed() {
        Intent i = new Intent();
        i.putExtra("success", -1);
        setResult(RESULT_OK, i);
        finish();
    }

    public void onClick(View v) {
        // After a camera failure the error dialog is the only way out, so button presses do
        // nothing.
        if(badPhone)
            return;

        if (v == buttonClick) {
            if (pictureTaken) {
                // the onPictureTaken method did its job correctly and we can upload it now
                Log.v(TAG, "Uploading picture");

                // With no captured bytes the press does nothing at all, and no upload starts.
                if (pictureData != null && pictureData.length > 0) {
                    // scale the image down before upload
                    byte[] resized = Utils.imageResizeAndRotate(pictureData, 480, 320, 90);

                    // update the picture data if indeed it was successful
                    if (resized.length > 0) {
                        Log.i(TAG, "image size: old: %d, new: %d :" + pictureData.length + ":" + resized.length);
                        pictureData = resized; // dont care memory is free'd
                    }

                    try {
                        // The callbacks decide the outcome: the screen finishes only on a response
                        // carrying "success", and any other reply or error shows the dialog that
                        // closes with success 0.
                        JSONLoaderImpl jmsImpl = new JSONLoaderImpl<JSONObject>(this) {

                            @Override
                            public void onLoadFinished(JSONObject data) {
                                Log.v(TAG, "onLoadFinished: " + data.toString());

                                // Only the presence of the key is checked, so a response with any
                                // value under "success" counts as an upload that worked.
                                if (data.has("success")) {

                                    // send the picture data back to calling activity in the return intent
                                    Intent i = new Intent();
                                    i.putExtra("success", 1);
                                    i.putExtra("pictureData", pictureData);
                                    setResult(RESULT_OK, i);
                                    finish();
                                } else {
                                    errorPopup("There was a problem uploading your picture, please try again.");
                                }
                            }

                            @Override
                            public void onError(Throwable err) {
                                Log.e(TAG, "onError: ", err);
                                errorPopup("There was a problem uploading your picture, please try again.");
                            }
                        };

                        jmsImpl.setShowsLoadingMessage(true);
                        jmsImpl.setMessage("Submitting picture...");

                        // Sends the current pictureData, which is the resized copy if resizing
                        // returned bytes, together with the caller's params, which may be null.
                        jmsImpl.performUpload(apiCall, "picture.jpg", "image/jpeg", "uploaded",
                                pictureData, params);

                    } catch (Exception e) {
                        Log.e(TAG, "Error while uploading picture", e);
                        errorPopup("There was a problem uploading your picture, please try again.");
                    }
                }

            } else {
                // click the camera; a second press while the first capture is still running
                // throws, and is ignored: that capture's onPictureTaken follows
                try {
                    // Only the JPEG callback is passed, so onPictureTaken receives compressed
                    // bytes; the camera stops its preview after a capture.
                    camera.takePicture(null, null, this);
                } catch (RuntimeException e) {
                }
            }

        } else if (v == buttonCancel)
            closeCamera();
    }

    /**
     * The camera calls this with the JPEG bytes; switching the button drawable shows the user that
     * the next press submits rather than captures.
     */
    public void onPictureTaken(byte[] data, Camera camera) {

        if(badPhone)
            return;

        pictureTaken = true;
        buttonClick.setDrawable(getResources().getDrawable(R.drawable.but_camera_ok));

        try {
            Log.i(TAG, "onPictureTaken - captured bytes: " + data.length);

            // outside this function "pictureData" will hold the data, and when the user submits the picture
            // is when the actual upload will happen
            pictureData = data;
        } catch (Exception e) {
            errorPopup("A problem occurred while storing the captured image.");
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if(badPhone)
            return;

        Log.i(TAG, "surfaceChanged called");

        camera.startPreview();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        if(badPhone)
            return;

        try {
            // Camera.open() with no argument opens the first back-facing camera.
            camera = Camera.open();
            Log.i(TAG, "surfaceCreated called");

            camera.setPreviewDisplay(holder);
            Camera.Parameters parameters = camera.getParameters();
            // Auto focus and auto flash are asked for only where the camera has them, since a
            // camera refuses the whole setParameters for a mode it lacks.
            List<String> focusModes = parameters.getSupportedFocusModes();
            List<String> flashModes = parameters.getSupportedFlashModes();
            boolean autoFocus = focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
            boolean autoFlash = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO);
            // Turns the preview 90 degrees so it looks upright while the phone is held in
            // portrait.
            camera.setDisplayOrientation(90);

            // These settings apply only in portrait, and the chosen-size branch below sets the
            // same values again in every orientation.
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                parameters.set("orientation", "portrait");
                parameters.setRotation(90);
                if (autoFocus)
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                if (autoFlash)
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            }

            List<Size> sizes = parameters.getSupportedPictureSizes();

            Size best = null;

            // Keeps the narrowest 4:3 size at least 480 wide. Example: 640x480 gives ratio 1.333,
            // so 133 matches; 1280x720 gives 177 and is rejected; 320x240 fails the width test.
            // With 640x480 and 2048x1536 both matching, 640x480 wins.
            for (Size s : sizes) {
                float ratio = (float) s.width / s.height;
                int ratioTimesHundred = (int) (ratio * 100);

                // only interested in 4:3 image ratios
                if (s.width >= 480 && ratioTimesHundred == 133) {
                    // no best set
                    if (best == null) {
                        best = s;
                        continue;
                    }

                    boolean smaller = s.width < best.width;

                    // keep the smallest matching width
                    if (smaller) {
                        best = s;
                    }
                }
            }

            // When no size qualifies the camera is given back and the user sees an error, and the
            // parameters are never applied.
            if (best != null) {
                Log.i(TAG, "using picture size %dx%d:" + best.width + ":" + best.height);
                parameters.setPictureSize(best.width, best.height);

                // force to portrait
                parameters.set("orientation", "portrait");
                parameters.setRotation(90);
                if (autoFocus)
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                if (autoFlash)
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);

                camera.setParameters(parameters);
            } else {
                badPhone = true;
                camera.release();
                errorPopup("Your phone's camera is incompatible with this application.");
            }
        } catch (Exception e) {
            badPhone = true;
            // Camera.open throws when another app holds the camera and gives null without a
            // back-facing camera
            if (camera != null)
                camera.release();
            errorPopup("Unable to load the camera, please try again.\n\nIf the problem persists try restarting your phone.");
        }
    }

    /**
     * Both calls are wrapped because camera can be null, or already released when surfaceCreated
     * failed.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            camera.stopPreview();
        } catch (Exception e) {
        }
        try {
            camera.release();
        } catch (Exception e) {
        }
    }

    /**
     * Success 0 marks a cancel; errorPopup's Dismiss comes here too, so every error also ends the
     * screen this way.
     */
    private void closeCamera() {
        Intent i = new Intent();
        i.putExtra("success", 0);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * The dialog cannot be cancelled, so Dismiss is the only way out and it always closes the
     * activity.
     */
    private void errorPopup(String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Sorry!");
        alertDialog.setMessage(msg);
        alertDialog.setCancelable(false);
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setButton("Dismiss", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                closeCamera();
            }
        });
        alertDialog.show();
    }
}
