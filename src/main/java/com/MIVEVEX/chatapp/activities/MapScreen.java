/*
 * Shows one location on a Google map with a titled marker. The title and coordinates come from the
 * launching intent's extras. onCreate loads the layout, asks the map fragment for its map
 * asynchronously, then reads the extras into fields. When the map arrives, initializeMap uses
 * those fields to drop the pin and animate the camera. A single options-menu item switches between
 * normal and satellite map types, and currentView is the state that both the menu label and the
 * map type follow.
 */
package com.MIVEVEX.chatapp.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * the screen to show a map with a location marker
 * 
 */
public class MapScreen extends FragmentActivity{	
    // Google Maps view types (toggled through options menu)
    private static final int OPT_VIEW_MAP = 1;
    private static final int OPT_VIEW_SATELLITE = 2;
    
    /**
     * Both stay 0 when no coordinates are passed, so the pin then lands at 0,0.
     */
    private double latitude = 0;
    private double longitude = 0;
    private String title = "My Location";
    
    private int currentView = OPT_VIEW_MAP;
    
    MapView mapView;
	
    private GoogleMap mMap;
    LatLng point;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // get the basic layout for the map
        setContentView(R.layout.map_screen);
        
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        // The callback stores the map in mMap. Until it fires, mMap is null and the menu toggle
        // only flips currentView without changing the map.
        mapFragment.getMapAsync(new OnMapReadyCallback(){
			@Override
			public void onMapReady(GoogleMap googleMap) {
				MapScreen.this.mMap = googleMap;
				initializeMap();
			}
        });
        
        try {
        	// When the intent has no extras, getExtras() returns null, the exception is swallowed
        	// and the default title stays.
        	title = getIntent().getExtras().getString("mapTitle");
        } catch (Exception e) {}
        
        // the location to show
        try {
        	// With no extras the exception leaves both coordinates at 0.
        	latitude = getIntent().getExtras().getDouble("latitude");
        	longitude = getIntent().getExtras().getDouble("longitude");
        } catch(Exception e) {}
        
        Log.i("MapScreen", "dropping pin at %.5f,%.5f : "+latitude+":"+longitude);
        
        setTitle(title);
        
    }
    
    void initializeMap() {
    	// finish() does not end this method, so the null check below is what keeps the marker and
    	// camera code from running without a map.
    	if(mMap == null) {
    		Utils.toast("Unable to show location, your device does not support this feature", MapScreen.this);
    		finish();
    	}
    	
    	point = new LatLng((int)(latitude*1000000), (int)(longitude*1000000));
    	if( mMap != null ) {
    		
    		// drop pin
			mMap.addMarker(new MarkerOptions()
		    	.position(new LatLng(latitude,longitude)).title(title));
			
            // build the camera view and animate to it
        	CameraPosition pos = new CameraPosition.Builder()
		    .target(new LatLng(latitude,longitude)).zoom(17)
		    .bearing(0).tilt(30)
		    .build();
		    mMap.animateCamera( CameraUpdateFactory.newCameraPosition(pos) );
    	}
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // The single item is relabelled each time the menu opens to name the view a tap would
        // switch to, such as "Satellite View" while the normal map is showing.
        if ( currentView == OPT_VIEW_MAP ) {
        	menu.getItem(0).setTitle("Satellite View");
        } else {
        	menu.getItem(0).setTitle("Normal Map View");
        }
    	return super.onMenuOpened(featureId, menu);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	boolean result = super.onCreateOptionsMenu(menu);
        
        // create a menu item to switch views
        menu.add(0,0,0,"Satellite View");
        menu.getItem(0).setIcon(R.drawable.ic_menu_mapmode);
    	
    	return result;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

       // only handle the toggle view
       if ( currentView == OPT_VIEW_MAP ) {
            currentView = OPT_VIEW_SATELLITE;
        } else {
            currentView = OPT_VIEW_MAP;
        }
       if (mMap != null) {
           mMap.setMapType(currentView == OPT_VIEW_SATELLITE ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
       }
       
       return super.onOptionsItemSelected(item);
    }
    
}
