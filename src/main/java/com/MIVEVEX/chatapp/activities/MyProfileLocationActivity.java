/*
 * Runs a location update for the current user each time the screen resumes, then closes itself
 * once the update reports back. It sets no layout of its own. onCreate caches the fragment
 * manager, the user profile from the shared app data and some localized strings. onResume hands
 * this activity and the fragment manager to a LocationUpdateUser and finishes when its listener
 * fires.
 */
package com.MIVEVEX.chatapp.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.activities.profileActivity.LocationUpdateUser;
import com.MIVEVEX.chatapp.repository.UserProfile;

public class MyProfileLocationActivity extends FragmentActivity {

	private FragmentManager fm;
	
	/**
	 * user account info
	 */
	private UserProfile userProfile;

	
	private String noInternet;
	private String findingLocation;
	private String pleaseWaitBeforeRepolling;
	private String currentlyFindingLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        fm = getSupportFragmentManager();
        
        userProfile = AppData.getInstance().userProfile;

        // locale reusable texts
        noInternet = getResources().getString(R.string.no_internet);
        findingLocation = getResources().getString(R.string.finding_location);
        currentlyFindingLocation = getResources().getString(R.string.currently_finding_location);
        pleaseWaitBeforeRepolling = getResources().getString(R.string.please_wait_before_retrying);

    }


    @Override
    protected void onResume() {
    	super.onResume();

		// initiate the location poll and close once the location is updated
		LocationUpdateUser user = new LocationUpdateUser(MyProfileLocationActivity.this, fm);
		// A new LocationUpdateUser is built on every resume, so coming back to this screen starts
		// another update.
		user.setOnLocationUpdateListener(new LocationUpdateUser.OnLocationUpdatedListener() {
			@Override
			public void updated(){
				finish();
			}
		});
		user.updateLocation();
    }

}
