/*
 * Fills a grid with one profile photo per account, using an ImageLoader that each adapter instance
 * creates with a required size of 70. getView reuses rows through a holder and passes each
 * account's picture URL and image view to that loader.
 */
package com.MIVEVEX.chatapp.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.MIVEVEX.chatapp.utils.ImageLoader;

import java.util.LinkedList;

public class MainGridArrayAdapter extends ArrayAdapter<NetResponse.Account> {

	private final Context context;
	public ImageLoader imageLoader;
	private UserProfile userProfile;
	
	private static final String TAG = "MainGridArrayAdapter";
	private static final int IMAGE_LOADER_REQUIRED_SIZE = 70;

	public MainGridArrayAdapter(Context context, int resourceId, LinkedList<NetResponse.Account> objects) {
		super(context, resourceId, objects);
		this.userProfile = AppData.getInstance().userProfile;
		this.context = context;
		// Each adapter gets its own loader instead of sharing one.
		this.imageLoader  = new ImageLoader(context, IMAGE_LOADER_REQUIRED_SIZE);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final MainGridArrayAdapter.ViewHolder holder;
		// Read before the view is bound; a null item would throw when its URL is read.
		final NetResponse.Account account = this.getItem(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.main_list_item_grid, null);
			

			ImageView profileIcon = (ImageView) convertView
					.findViewById(R.id.main_list_item_photo);
			
			holder = new ViewHolder();
			holder.profileIcon = profileIcon;
			
			convertView.setTag(holder);
		} else {
			holder = (MainGridArrayAdapter.ViewHolder) convertView.getTag();
		}
		
		final String profilePictureURL = account.getProfilePictureURL();
		// The URL is stored on the view before the load is started for that view.
		holder.profileIcon.setTag(profilePictureURL);
		this.imageLoader.DisplayImage(profilePictureURL, holder.profileIcon);
		
		return convertView;
		
	}

	/**
	 * Only profileIcon is filled when a row is created.
	 */
	private static class ViewHolder {
		
		public ImageView availabilityIcon;
		public ImageView profileIcon;
	}

}
