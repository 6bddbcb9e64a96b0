// Stand-in for Google Maps' map renderer (play-services-maps never calls back here): nothing is drawn.
// Options a map fragment is made with; none is set by the app, so it carries none.
package com.google.android.gms.maps;

import android.os.Parcel;
import android.os.Parcelable;

public final class GoogleMapOptions implements Parcelable {

	public static final Creator<GoogleMapOptions> CREATOR = new Creator<GoogleMapOptions>() {
		@Override
		public GoogleMapOptions createFromParcel(Parcel source) {
			return new GoogleMapOptions();
		}

		@Override
		public GoogleMapOptions[] newArray(int size) {
			return new GoogleMapOptions[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
