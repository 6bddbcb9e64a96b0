/*
 * Drives the location-change dialog for the current user. updateLocation shows a LongClickOptions
 * dialog in location mode only when the device is online and does nothing otherwise. Its callbacks
 * either start LocationPollingService for a manual GPS poll, after checking the profile's update
 * flag and that no poll already runs, or open the reused city dialog. The dialog's open-chat
 * action also calls the optional OnLocationUpdatedListener.
 */
package com.MIVEVEX.chatapp.activities.profileActivity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.activities.listingsActivity.LocationCity;
import com.MIVEVEX.chatapp.activities.listingsActivity.LongClickOptions;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.services.LocationPollingService;
import com.MIVEVEX.chatapp.utils.Utils;

/**
 * Offers updating the user's location by GPS polling or by picking a city. After a city it calls
 * the optional listener; a GPS poll reports through LocationPollingService's broadcast instead.
 */
public class LocationUpdateUser {
	
	private FragmentManager fragmentManager;
	private Context context;
	/**
	 * One city dialog instance is created up front and reused for each city pick.
	 */
	private LocationCity cityDialog;
	private Intent locationPollingIntent;
	private UserProfile userProfile;
	/**
	 * Messages are resolved once in the constructor and reused by the GPS callback's toasts.
	 */
	private String noInternet, findingLocation, currentlyFindingLocation, pleaseWaitBeforeRepolling;
	
	private OnLocationUpdatedListener onLocationUpdatedListener;
	private Activity activity;
	
	public interface OnLocationUpdatedListener {
		public void updated();
	}
	
	public LocationUpdateUser(Context context, FragmentManager fragmentManager) {
		this.context = context;
		this.fragmentManager = fragmentManager;
		// The profile is captured once; its isLocationUpdateRequired flag gates repeated polls.
		this.userProfile = AppData.getInstance().userProfile;
		this.cityDialog = new LocationCity();
		
		 noInternet = context.getResources().getString(R.string.no_internet);
		 findingLocation = context.getResources().getString(R.string.finding_location);
		 currentlyFindingLocation = context.getResources().getString(R.string.currently_finding_location);
		 pleaseWaitBeforeRepolling = context.getResources().getString(R.string.please_wait_before_retrying);
		 
	}
	
	
	public void setOnLocationUpdateListener(OnLocationUpdatedListener onLocationUpdatedListener) {
		this.onLocationUpdatedListener = onLocationUpdatedListener;
	}
	
     public void updateLocation() {
         // Offline, nothing is shown; the no-internet toast only appears if connectivity is lost
         // before the GPS option is chosen.
         if(Utils.isOnline(this.context) ) {

			/*
			 * Show a dialog which has choices to update the location
			 * by GPS or by city
			 */
			LongClickOptions ld = new LongClickOptions();
			ld.setLocationUpdate(true);
			// The dialog's open-chat action is routed to the same updated callback as a city pick.
			ld.setOpenChatListener(new LongClickOptions.OpenChatListener() {
				
				@Override
				public void onClick() {
					if(LocationUpdateUser.this.onLocationUpdatedListener != null) {
						LocationUpdateUser.this.onLocationUpdatedListener.updated();
					}
				}
			});
			ld.setUpdateListener(new LongClickOptions.UpdateListener() {
				
				@Override
				public void onClick() {
					
					boolean locationPollingSvcRunning;
					 // Connectivity is checked again at tap time, not only when the dialog opened.
					 if (Utils.isOnline(LocationUpdateUser.this.context) ) {
					     // While the profile says no update is required, polling is refused with a
					     // please-wait toast.
					     if (LocationUpdateUser.this.userProfile.isLocationUpdateRequired()) {
					         locationPollingSvcRunning = false;
					         // Running services are scanned for LocationPollingService by class
					         // name so a second poll is not started while one runs; the flag stays
					         // true once any entry matches.
					         ActivityManager manager = (ActivityManager) LocationUpdateUser.this.context.getSystemService(Context.ACTIVITY_SERVICE);
					         for (ActivityManager.RunningServiceInfo service : manager
					                 .getRunningServices(Integer.MAX_VALUE)) {
					             if (LocationPollingService.class.getName().equals(
					                     service.service.getClassName())) {
					                 // Service of interest running
					                 locationPollingSvcRunning = true;
					             }
					         }
					         if (!locationPollingSvcRunning) {
					             Utils.toast(findingLocation, LocationUpdateUser.this.context);

					             LocationUpdateUser.this.locationPollingIntent = new Intent(LocationUpdateUser.this.context,
					                     LocationPollingService.class);

					             // The service receives locationPollManually=true as an extra with
					             // the start intent.
					             LocationUpdateUser.this.locationPollingIntent.putExtra("locationPollManually", true);

					             LocationUpdateUser.this.context.startService(LocationUpdateUser.this.locationPollingIntent);
					             
					             Log.d("ServiceLocationPolling", "Starting Service");
					         } else {
					             Utils.toast(currentlyFindingLocation, LocationUpdateUser.this.context);
					         }   
					     } else {   
					         Utils.toast(pleaseWaitBeforeRepolling, LocationUpdateUser.this.context);
					    }
					 } else {
						    Utils.toast(noInternet, LocationUpdateUser.this.context);
					 }
				}
			});
			ld.setUpdateByCityListener(new LongClickOptions.UpdateByCityListener() {
				
				@Override
				public void onClick() {
					 LocationUpdateUser.this.cityDialog.show(LocationUpdateUser.this.fragmentManager, "city_dialog");
					 // The finish listener is set again each time the city option is chosen, right
					 // after the dialog is shown.
					 LocationUpdateUser.this.cityDialog.setOnFinishListener(new LocationCity.OnFinishListener() {
					
						@Override
						public void onLocationUpdate() {
							if(LocationUpdateUser.this.onLocationUpdatedListener != null) {
								LocationUpdateUser.this.onLocationUpdatedListener.updated();
							}
						}
					});
				}
			});

	        	ld.show(this.fragmentManager, "location_update");


         } 
     }
     
}
