// Stand-in for android-cropimage's CropImageIntentBuilder (not served here): its intent opens CropImage, which crops
// the source picture to the aspect ratio, scales it to the output size and writes it as a JPEG to the save Uri.
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class CropImageIntentBuilder {

	static final String ASPECT_X = "aspectX";
	static final String ASPECT_Y = "aspectY";
	static final String OUTPUT_X = "outputX";
	static final String OUTPUT_Y = "outputY";

	private final int aspectX;
	private final int aspectY;
	private final int outputX;
	private final int outputY;
	private final Uri saveUri;
	private Uri sourceImage;

	public CropImageIntentBuilder(int aspectX, int aspectY, int outputX, int outputY, Uri saveUri) {
		this.aspectX = aspectX;
		this.aspectY = aspectY;
		this.outputX = outputX;
		this.outputY = outputY;
		this.saveUri = saveUri;
	}

	public void setSourceImage(Uri sourceImage) {
		this.sourceImage = sourceImage;
	}

	public Intent getIntent(Context context) {
		return new Intent(context, CropImage.class)
				.setData(sourceImage)
				.putExtra(ASPECT_X, aspectX)
				.putExtra(ASPECT_Y, aspectY)
				.putExtra(OUTPUT_X, outputX)
				.putExtra(OUTPUT_Y, outputY)
				.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
	}
}
