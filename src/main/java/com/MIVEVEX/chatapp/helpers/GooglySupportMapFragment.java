/*
 * Extends SupportMapFragment so that the hosting activity receives the GoogleMap once it is ready.
 * onAttach captures the activity as the listener, and onCreateView, which runs after it, requests
 * the map asynchronously and forwards it to that listener. The options factory places
 * GoogleMapOptions in the fragment arguments.
 */
package com.MIVEVEX.chatapp.helpers;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

public class GooglySupportMapFragment extends SupportMapFragment {

    private static final String SUPPORT_MAP_BUNDLE_KEY = "MapOptions";

    private static final String TAG = "GooglySupportMapFragment";

    private OnGoogleMapFragmentListener mCallback;

    public static GooglySupportMapFragment newInstance() {
	Log.i(TAG, "newInstance()");
	return new GooglySupportMapFragment();
    }

    public static GooglySupportMapFragment newInstance(GoogleMapOptions options) {
	Bundle args = new Bundle();
	// Kept in the arguments so they survive fragment recreation.
	args.putParcelable(SUPPORT_MAP_BUNDLE_KEY, options);
	GooglySupportMapFragment f = new GooglySupportMapFragment();
	f.setArguments(args);
	return f;
    }

    @Override
    public void onAttach(Activity activity) {
	super.onAttach(activity);
	Log.i(TAG, "onAttach()");
	try {
	    // A host without the interface fails here with a message naming its class; any other error
	    // is only logged, leaving mCallback null.
	    mCallback = (OnGoogleMapFragmentListener) activity;
	} catch (ClassCastException e) {
	    throw new ClassCastException(activity.getClass().getName() + " must implement OnGoogleMapFragmentListener");
	} catch (Exception e) {
	    Log.e(TAG, "GooglySupportMapFragment e:", e);
	    e.printStackTrace();
	}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	try {
	    View view = super.onCreateView(inflater, container, savedInstanceState);

	    // With no listener the map is never requested here, so nothing receives it.
	    if (mCallback != null) {
		getMapAsync(new OnMapReadyCallback() {
		    @Override
		    public void onMapReady(GoogleMap googleMap) {
			mCallback.onMapReady(googleMap);
		    }
		});
	    }

	    return view;
	} catch (Exception e) {
	    e.printStackTrace();
	}

	// Reached only when creating the view threw, and the fragment then has no view.
	return null;
    }

    // Container Activity must implement this interface
    public interface OnGoogleMapFragmentListener {
	/**
	 * Receives the ready map from getMapAsync.
	 */
	public void onMapReady(GoogleMap map);
    }
}
