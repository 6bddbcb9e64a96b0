// Stand-in for android-cropimage's crop screen (not served here): it takes the largest centred part of the source
// picture with the asked aspect ratio, scales it to the asked size, writes it as a JPEG to the output Uri and
// returns RESULT_OK (RESULT_CANCELED when the picture cannot be read or written). No frame is shown to move.
package com.android.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

public class CropImage extends Activity {

	private static final String TAG = "CropImage";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		Uri saveUri = extras.getParcelable(MediaStore.EXTRA_OUTPUT);
		try {
			InputStream in = getContentResolver().openInputStream(getIntent().getData());
			Bitmap source = BitmapFactory.decodeStream(in);
			in.close();
			int aspectX = extras.getInt(CropImageIntentBuilder.ASPECT_X);
			int aspectY = extras.getInt(CropImageIntentBuilder.ASPECT_Y);
			int width = source.getWidth();
			int height = source.getHeight();
			if ((long) width * aspectY > (long) height * aspectX) {
				width = height * aspectX / aspectY;
			} else {
				height = width * aspectY / aspectX;
			}
			Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
					(source.getHeight() - height) / 2, width, height);
			Bitmap scaled = Bitmap.createScaledBitmap(cropped, extras.getInt(CropImageIntentBuilder.OUTPUT_X),
					extras.getInt(CropImageIntentBuilder.OUTPUT_Y), true);
			OutputStream out = getContentResolver().openOutputStream(saveUri);
			scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			setResult(RESULT_OK);
		} catch (Exception e) {
			Log.e(TAG, "crop failed", e);
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
