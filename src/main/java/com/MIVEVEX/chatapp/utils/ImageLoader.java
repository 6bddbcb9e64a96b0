package com.MIVEVEX.chatapp.utils;

import android.content.Context;
import android.widget.ImageView;

/**
 * The app's image loader as MainGridArrayAdapter calls it. It hands each request to the
 * universal image loader the rest of the app uses, which caches and scales the pictures.
 */
public class ImageLoader {

	private final com.nostra13.universalimageloader.core.ImageLoader imageLoader;

	public ImageLoader(Context context, int requiredSize) {
		this.imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
	}

	public void DisplayImage(String url, ImageView imageView) {
		imageLoader.displayImage(url, imageView);
	}
}
