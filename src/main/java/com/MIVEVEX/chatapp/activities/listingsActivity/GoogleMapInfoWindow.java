/*
 * Builds the custom info window shown when a map marker is tapped, and treats the marker's snippet
 * as an account id. The id first picks one of two default icons: one for the signed-in user's own
 * account and one for anyone else. The id is then looked up in the static account table on
 * FilterMapTask to show the profile name. If that account's thumbnail is already in the image
 * loader's memory or disk cache, the picture is shown as well. The activity is held weakly, and
 * once it is gone no custom window is built.
 */
package com.MIVEVEX.chatapp.activities.listingsActivity;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.serverUtilities.FilterMapTask;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.MIVEVEX.chatapp.utils.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.ref.WeakReference;

public class GoogleMapInfoWindow implements GoogleMap.InfoWindowAdapter{

	//used to access Images on the local disk
	private ImageLoader imageLoader;
	
	private static final boolean DEBUG = false;
	private static final String TAG = "GoogleMapInfoWindow";
	
	//need an Activity and views
	private WeakReference<ListingsActivity> weakActivity;
	
	
	public GoogleMapInfoWindow(ListingsActivity activity, ImageLoader imageLoader){
		this.weakActivity = new WeakReference<ListingsActivity>(activity);
		this.imageLoader = imageLoader;
	}
	
	@Override
	public View getInfoContents(Marker marker) {
		// Only reached when getInfoWindow returns null; returning null here too makes the map fall
		// back to its default window.
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		UserProfile myProfileDets = AppData.getInstance().userProfile;
		
		ListingsActivity activity = weakActivity.get();
		if(activity == null){
			return null;
		}
		View view = activity.getLayoutInflater().inflate(R.layout.map_info_window, null);
		TextView name_tv = (TextView) view.findViewById(R.id.map_info_window_profile_name);
		ImageView image = (ImageView) view.findViewById(R.id.map_info_window_image);
		Integer accountId = null;
		SparseArray<NetResponse.Account> accounts = FilterMapTask.accounts;
		
		// The snippet carries the account id as text; a match with the signed-in user's id selects
		// the own-account icon.
		if(myProfileDets!=null && marker.getSnippet()!=null && marker.getSnippet().equals(myProfileDets.accountID())){
			image.setImageResource(Utils.loadDefaultUserIcon());
		}else{
			image.setImageResource(Utils.loadDefaultUserIconReverse());
		}
		
		if(accounts!=null){
			String accountId_ = marker.getSnippet();
			if(accountId_!=null){
				try{
					accountId = Integer.parseInt(accountId_);
				}catch(Exception ex){
					// A non-numeric snippet is logged and leaves accountId null, so the window
					// keeps the default icon and no name is set.
					Log.e("GoogleMapInfoWindow", "[map] Exception: ", ex);
				}
				if(accountId!=null){
					NetResponse.Account accountData = accounts.get(accountId);
					if(accountData!=null){	
						name_tv.setText(accountData.getProfile_name());
						//load the thumbnail from the memory cache, falling back to the disk cache
						if(accountData.getProfileThumbURL()!=null){
							Bitmap userImage = null;
							userImage = imageLoader.getMemoryCache().get(accountData.getProfileThumbURL());
							if(userImage==null){
								File imgFile = imageLoader.getDiscCache().get(accountData.getProfileThumbURL());
								userImage = Utils.decodeFile(imgFile);
							}	
							if(userImage!=null){
								image.setImageBitmap(userImage);
							}
						}
					}
				}
			}
		}
		return view;
	}

}
