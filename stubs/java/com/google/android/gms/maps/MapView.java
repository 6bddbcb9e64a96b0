// Stand-in for Google Maps' map renderer (play-services-maps never calls back here): nothing is drawn.
// A plain empty view.
package com.google.android.gms.maps;

import android.content.Context;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	public MapView(Context context) {
		super(context);
	}
}
