/*
 * Builds the rows of the main menu list from a fixed array of MainMenuItem entries, picked by
 * Credit.INSTANCE.isMale() unless the caller passes its own array. getView inflates a separator
 * row for any item whose resource ID is -1 and a full row otherwise. It then fills extras by
 * position: the profile thumbnail loaded with an access-token header, the last location update
 * time, the online count badge, the credits balance badge and the alert styling. Badge and alert
 * values live on the item objects, so callers change them through findByMenuPosition and the next
 * getView draws them.
 */
package com.MIVEVEX.chatapp.lists;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.Credit;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.helpers.DatePreference;
import com.MIVEVEX.chatapp.lists.MainMenuItem.Position;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.MIVEVEX.chatapp.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MainMenuArrayAdapter extends ArrayAdapter<MainMenuItem> {
	/**
	 * Kept to get the layout inflater and the text size dimensions in getView.
	 */
	private final Context context;
	/**
	 * The array that getItem and getView index directly; its length and order decide which row
	 * appears at each position.
	 */
	private final MainMenuItem[] values;
	/**
	 * Built only by the context-only constructor, so with the array constructor it stays null when
	 * the profile thumbnail is requested.
	 */
	private DisplayImageOptions displayImageOptions;
	
	private static final String TAG = "MenuArrayAdapter";
	/**
	 * Re-read from AppData at the start of every getView and used for the location row's
	 * timestamp.
	 */
	private UserProfile userProfile; 
	
	/**
	 * Only the male list has a CREDITS_BALANCE row. Every position ListingsActivity handles has a
	 * row, except SWITCH (the header's grid and list buttons) and PHOTOMANAGER (My Profile). These
	 * arrays are static and shared, so setBadge or setAlert on an item returned by
	 * findByMenuPosition changes what the no-argument adapter shows on its next getView.
	 */
	static final MainMenuItem[] menuItemsMale =   {
												   new MainMenuItem( Position.MAIN, "Main Menu", -1),
												   new MainMenuItem( Position.ONLINE, "Online %s", R.drawable.icon_menu_user ),
												   new MainMenuItem( Position.APP, "App Members", R.drawable.icon_menu_user ),
												   new MainMenuItem( Position.PHONE, "Live Chat", R.drawable.icon_menu_phone ),
												   new MainMenuItem( Position.HOT, "My Hot List", R.drawable.icon_menu_star ),
												   new MainMenuItem( Position.LISTS, "Lists", -1),
												   new MainMenuItem( Position.HOTLISTME, "Hotlisted Me", R.drawable.icon_menu_lists ),
												   new MainMenuItem( Position.VIEWEDME, "Viewed Me", R.drawable.icon_menu_lists ),
												   new MainMenuItem( Position.IVIEWED, "I Viewed", R.drawable.icon_menu_lists ),
												   new MainMenuItem( Position.UNLOCKED, "Unlocked For Me", R.drawable.icon_menu_lists ),
												   new MainMenuItem( Position.MYUNLOCKS, "My Unlocks", R.drawable.icon_menu_lists ),
												   new MainMenuItem( Position.UNLOCK_REQUESTS, "Unlock Requests", R.drawable.icon_menu_lists ),
												   new MainMenuItem( Position.ME, "Profile", -1),
												   new MainMenuItem( Position.PROFILE, "My Profile", R.drawable.default_user_icon_male_rounded ),
												   new MainMenuItem( Position.LOCATION, "Update Location", R.drawable.icon_menu_location ),
												   
												   new MainMenuItem( Position.CREDITS_BALANCE, "Credits Available:", R.drawable.icon_chat_credits_available ),
												   
  		   										   new MainMenuItem( Position.OPTIONS, "Options", -1, null),
												   
												   new MainMenuItem( Position.SETTINGS, "Settings", R.drawable.icon_menu_settings, null),
												   new MainMenuItem( Position.HARDLINE_EVENTS, "Events", R.drawable.icon_menu_events, null),
												   new MainMenuItem( Position.SIGNOUT, "Sign Out", R.drawable.icon_logout, null)
												  };


	
	/**
	 * Same order as the male list but without CREDITS_BALANCE, so every row after LOCATION sits
	 * one index lower: index 15 is OPTIONS here but CREDITS_BALANCE in the male list.
	 */
	static final MainMenuItem[] menuItemsFemale = {
	   									           new MainMenuItem( Position.MAIN, "Main Menu", -1),
	   									           new MainMenuItem( Position.ONLINE, "Online %s", R.drawable.icon_menu_user ),
	   									           new MainMenuItem( Position.APP, "App Members", R.drawable.icon_menu_user ),
	   									           new MainMenuItem( Position.PHONE, "Live Chat", R.drawable.icon_menu_phone ),
	   									           new MainMenuItem( Position.HOT, "My Hot List", R.drawable.icon_menu_star ),
	   									           new MainMenuItem( Position.LISTS, "Lists", -1),
	   									           new MainMenuItem( Position.HOTLISTME, "Hotlisted Me", R.drawable.icon_menu_lists ),
	   									           new MainMenuItem( Position.VIEWEDME, "Viewed Me", R.drawable.icon_menu_lists ),
	   									           new MainMenuItem( Position.IVIEWED, "I Viewed", R.drawable.icon_menu_lists ),
	   									           new MainMenuItem( Position.UNLOCKED, "Unlocked For Me", R.drawable.icon_menu_lists ),
	   									           new MainMenuItem( Position.MYUNLOCKS, "My Unlocks", R.drawable.icon_menu_lists ),
	   									           new MainMenuItem( Position.UNLOCK_REQUESTS, "Unlock Requests", R.drawable.icon_menu_lists ),
	   									           new MainMenuItem( Position.ME, "Profile", -1),
												   new MainMenuItem( Position.PROFILE, "My Profile", R.drawable.default_user_icon_female_rounded ),
	   									           new MainMenuItem( Position.LOCATION, "Update Location", R.drawable.icon_menu_location ),
												   
												   new MainMenuItem( Position.OPTIONS, "Options", -1, null),
												   
										           new MainMenuItem( Position.SETTINGS, "Settings", R.drawable.icon_menu_settings, null),
										           new MainMenuItem( Position.HARDLINE_EVENTS, "Events", R.drawable.icon_menu_events, null),
	   												
	   									           new MainMenuItem( Position.SIGNOUT, "Sign Out", R.drawable.icon_logout, null),
	   									         };
	

	/**
	 * Scans the current gender's array in order and returns the first item with that position. It
	 * returns null when the list has no such row, for example CREDITS_BALANCE for a female user,
	 * or SWITCH for either list.
	 */
	public static MainMenuItem findByMenuPosition(Position menuPosition) {
		
		for (MainMenuItem item : Arrays.asList(getMenuItems())) {
			if (item.getPosition() == menuPosition)
				return item;
		}
		
		return null;
	}
	
	/**
	 * Shows the caller's array as given; no image options are built here.
	 */
	public MainMenuArrayAdapter(Context context, MainMenuItem[] values) {
		
		super(context, R.layout.main_menu_item, values);
		
		this.context = context;
		this.values = values;
		
	}

	public MainMenuArrayAdapter(Context context) {

		// The gender list is chosen once, at construction; if the gender changes later, a new
		// adapter is needed to switch lists.
		super(context, R.layout.main_menu_item, getMenuItems());
		
		this.context = context;
		this.values  = getMenuItems();

		Map<String, String> headersImage = new HashMap<String, String>();
		// The user's password() value is sent as the X-Access-Token header on each image download,
		// so AppData's userProfile must be set before this adapter is created.
		headersImage.put("X-Access-Token", AppData.getInstance().userProfile.password());

		// Caches on disc and in memory and fades images in over 1000 ms. The reversed default user
		// icon shows while loading and when the URI is empty.
		displayImageOptions = new DisplayImageOptions.Builder()
		  .extraForDownloader(headersImage)
   		  .cacheOnDisc(true)
	      .cacheInMemory(true)
	      .displayer(new FadeInBitmapDisplayer(1000, true, false, false))
		  .showImageOnLoading(Utils.loadDefaultUserIconReverse())
		  .showImageForEmptyUri(Utils.loadDefaultUserIconReverse())
	      .build();

	}
	
	/**
	 * Returns one of the two shared static arrays, not a copy, so item edits persist across
	 * adapters.
	 */
	private static MainMenuItem[] getMenuItems() {
		
		if (Credit.INSTANCE.isMale())
			   return menuItemsMale;
		else
			   return menuItemsFemale;
	}

	
	@Override
	public MainMenuItem getItem(int position) {
		// Reads this adapter's own array rather than the superclass's list, keeping getItem
		// consistent with getView.
		return values[position];
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		userProfile = AppData.getInstance().userProfile;

		String genderDescription = null;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		MainMenuItem item = values[position];

		Position menuPosition = item.getPosition();
		View rowView;
		
		// show a bold section title
		if (item.getResourceID() == -1) {

			// A -1 resource marks a section title such as MAIN, LISTS, ME or OPTIONS; these rows
			// get no icon, badge or alert handling.
			rowView  = inflater.inflate(R.layout.main_menu_seperator, parent, false);
			
			TextView text = (TextView) rowView.findViewById(R.id.main_menu_seperator_title);

			// sets the main menu option seperator title
			text.setText(values[position].getName());

		} else {

			// A fresh row is inflated on every call, so the branches below only need to turn
			// extras on and never reset views left over from another item.
			rowView  = inflater.inflate(R.layout.main_menu_item, parent, false);

			// set the main menu option title and icon
			TextView textView = (TextView) rowView.findViewById(R.id.label);
			textView.setText(values[position].getName());
			
			ImageView imageView = (ImageView) rowView.findViewById(R.id.main_menu_icon);
			// The bundled drawable is set first; for PROFILE it stays as the placeholder when no
			// thumbnail URL is available.
			imageView.setImageResource(values[position].getResourceID());
			
			if (menuPosition == Position.PROFILE) {
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				ImageLoader imageLoader = ImageLoader.getInstance();
				
				// Skips the download when there is no account or the thumbnail URL is empty,
				// leaving the gender's default rounded icon.
				NetResponse.Account account = AppData.getInstance().userProfile.toAccount();
				if (account != null && !TextUtils.isEmpty(account.getProfileThumbURL()))
					imageLoader.displayImage(account.getProfileThumbURL(), imageView, displayImageOptions);
			} else if (menuPosition == Position.LOCATION) {
				TextView text = (TextView) rowView.findViewById(R.id.main_menu_extra_message);
				// Joins the "last updated" resource string with the device-formatted time of the
				// last location update.
				text.setText(MyApplication.getResString(R.string.last_updated_timestamp) + DatePreference.deviceTimeAndDateStamp(userProfile.lastLocationUpdate(), false));
				text.setVisibility(View.VISIBLE);
			} else if (item.getExtraMessage() != null) {
				// Used only for rows other than PROFILE and LOCATION. Every item is built with a
				// null extra message, so this shows only after setExtraMessage.
				TextView text = (TextView) rowView.findViewById(R.id.main_menu_extra_message);
				text.setText(item.getExtraMessage());
				text.setVisibility(View.VISIBLE);
			}

			// sets the main menu option badge
			if (menuPosition == Position.ONLINE) {
				TextView badge = (TextView) rowView.findViewById(R.id.main_menu_item_badge);
				
				// shows the online users count in the badge
				String count = values[position].getBadge();
				// A null or empty badge means the count has not arrived yet, so "..." is shown
				// instead.
				if (null != count && count.length() > 0) {
					badge.setText(count);
				} else {
					badge.setText("...");
				}
				
				badge.setVisibility(View.VISIBLE);
				
				genderDescription = Utils.loadGenderDescription();
				
				// Fills the "%s" in "Online %s" with the gender description, replacing the raw
				// name set earlier in this method.
				textView.setText(String.format(values[position].getName(), genderDescription));
			
			}
			
			if (menuPosition == Position.CREDITS_BALANCE) {
				TextView badge = (TextView) rowView.findViewById(R.id.main_menu_item_badge);
				String balance = values[position].getBadge();
				
				if (null != balance && balance.length() > 0) {
				   // The badge must hold an integer string, or parseInt throws. A negative value
				   // such as "-1" shows the press-to-refresh prompt, while "0" is shown as is.
				   if (Integer.parseInt(balance) < 0) {
					   badge.setText(R.string.press_to_refresh);
				   } else {
					   badge.setText(balance);
				   }
				} else {
					badge.setText("...");
				}
				
				badge.setVisibility(View.VISIBLE);
			}
			
			// Any count above zero shows the alert image and switches the label to bold at
			// text_size_2; zero or less hides it and uses normal text_size_1.
			int   alerts         = values[position].getAlert();
			ImageView imageAlert = (ImageView) rowView.findViewById(R.id.main_menu_alert);
			
			if (alerts > 0) {
				
				// show the alert image
				imageAlert.setVisibility(View.VISIBLE);
				
				// Bold is applied on top of the label's current typeface, so the font family is
				// kept.
				textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_2));						

			} else {				

				// hide the alert image
				imageAlert.setVisibility(View.GONE);
				
				textView.setTypeface(textView.getTypeface(), Typeface.NORMAL);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_1));						

			}
		}
		
		// Either the separator row or the full item row, already filled in; nothing is cached
		// between calls.
		return rowView;
	}

	
}
