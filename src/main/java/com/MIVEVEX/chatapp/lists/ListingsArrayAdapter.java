/*
 * Binds a list of accounts to either a grid of profile photos or a fuller list row, and wires each
 * row to click and long-click handlers that open a profile, open a chat or act on the account.
 * getView builds a row or reuses one, keeping a ViewHolder in the row's tag. It fills the row from
 * the item, loads thumbnails through the ImageLoader passed in, and attaches new listeners on
 * every bind so they hold the current position and item. In list mode the row's long-click handler
 * is chosen from the adapter's block-menu flag, then the item's deletable, un-hotlistable and
 * lockable states, in that order. Actions that drop an account start a task and then remove the
 * entry from the LinkedList the adapter was built on, followed by notifyDataSetChanged.
 */
package com.MIVEVEX.chatapp.lists;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.activities.ChatScreenActivity;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.activities.ProfileActivity;
import com.MIVEVEX.chatapp.activities.listingsActivity.LongClickOptions;
import com.MIVEVEX.chatapp.activities.profileActivity.MyPrivatePhotos;
import com.MIVEVEX.chatapp.helpers.HomeScreenListItem;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.serverUtilities.BaseTask;
import com.MIVEVEX.chatapp.serverUtilities.DeleteListTask;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.MIVEVEX.chatapp.utils.ButtonHighlighterOnTouchListener;
import com.MIVEVEX.chatapp.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ListingsArrayAdapter extends ArrayAdapter<NetResponse.Account> {

    /**
     * Chooses what getView inflates. GRID uses the grid layout with only photo, status and name.
     * The other value takes the list branch, which shows the full row.
     */
    public static enum Type {
        LIST("LIST"),
        GRID("GRID");

        /**
         * String kept for each constant and returned by getValue; getView compares the enum
         * constant itself, not this string.
         */
        private final String value;

        private Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private static final boolean DEBUG = false;
    private static final String TAG = "ListingsArrayAdapter";

    /**
     * Items for the blocked-users dialog; BlockOnLongClickListener maps index 0 to opening the
     * profile and 1 to unblocking.
     */
    private static final CharSequence[] ContextMenu = {"Open", "Unblock"};
    /**
     * UnlockRequestOnLongClickListener maps indexes 0, 1 and 2 to opening the profile, ignoring
     * the request and unlocking.
     */
    private static final CharSequence[] ContextMenuUnlockRequests = {"Open", "Delete", "Unlock"};
    private static final CharSequence[] ContextMenuUnHotlistable = {"Open", "Un-Hotlist"};
    /**
     * LockableOnLongClickListener maps index 0 to opening the profile and 1 to locking.
     */
    private static final CharSequence[] ContextMenuLockable = {"Open", "Lock"};

    /**
     * Last view passed to highlight; clearHighlight deselects only this one view, so a view
     * highlighted before it keeps its selected state.
     */
    private View selectedView;
    /**
     * Last ImageView tinted by colorFilter; clearColorFilter acts only on this view and does not
     * reset the field.
     */
    private View colorFilteredView;

    private final Context context;
    private final Type type;

    /**
     * Same list passed to the superclass. Removals through this reference, including those from
     * the static listener classes, change what the adapter shows once notifyDataSetChanged runs.
     */
    private LinkedList<NetResponse.Account> items;

    private ListingsActivity activity;

    /**
     * When true, list rows get the unblock menu on long click and opened profiles receive the
     * launchedFromBlockedUsers extra; in getView it takes priority over the item's own flags.
     */
    private boolean longClickToOpenBlockMenu = false;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;

    /**
     * Read when the adapter is created; getView uses it for the distance unit label.
     */
    private UserProfile userProfile = AppData.getInstance().userProfile;

    public ListingsArrayAdapter(Context context, int resource, LinkedList<NetResponse.Account> items, Type type, ImageLoader imageLoader, ListingsActivity activity) {
        super(context, resource, items);
        this.context = context;
        this.type = type;
        this.imageLoader = imageLoader;
        this.items = items;
        this.activity = activity;

        // The access token is read once here and put in a header map that goes to the downloader
        // as its extra, so thumbnail loads use the token current at construction time.
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Access-Token", AppData.getInstance().userProfile.password());
        // Thumbnails are cached on disc and in memory and fade in over 1000 ms. The reversed
        // default user icon shows while an image loads and when the URI is empty.
        displayImageOptions = new DisplayImageOptions.Builder()
                .extraForDownloader(headers)
                .cacheOnDisc(true)
                .cacheInMemory(true)
                .displayer(new FadeInBitmapDisplayer(1000, true, false, false))
                .showImageOnLoading(Utils.loadDefaultUserIconReverse())
                .showImageForEmptyUri(Utils.loadDefaultUserIconReverse())
                .build();
    }

    /**
     * Only a touch listener is set; the mask's visibility and placement are left to the caller.
     */
    public void setFilterMask(LinearLayout mask) {
        mask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch (View v, MotionEvent event) {
                // disable touch underneath the mask by consuming it
                return true;
            }

        });
    }

    /**
     * Takes effect at each row's next getView, since long-click listeners and the block-menu case
     * are chosen there; rows already bound keep their listeners until they are rebound.
     */
    public void setLongClickToOpenBlockMenu(boolean longClickToOpenBlockMenu) {
        this.longClickToOpenBlockMenu = longClickToOpenBlockMenu;
    }

    /**
     * Clears both caches of the ImageLoader given to the constructor; the caches belong to that
     * loader, so anything else using it loses its cached images too.
     */
    public void clearImageCache() {
        imageLoader.clearDiscCache();
        imageLoader.clearMemoryCache();
    }

    /**
     * Walks items in order and returns the first account whose id equals accountId, or null when
     * none matches or the list is empty.
     */
    public NetResponse.Account findAccountById(int accountId) {

        for (NetResponse.Account account : items) {
            if (Integer.valueOf(account.getAccount_id()).intValue() == accountId)
                return account;
        }

        return null;
    }

    /**
     * Returns the row view for position, inflating it when no recycled view is given. On every
     * call it rebinds content and listeners, because a recycled view may have shown another
     * account.
     */
    @Override
    public View getView(int position, View listItemView, ViewGroup parent) {

        View rowView = listItemView;
        NetResponse.Account item = null;

        // getItem throws IndexOutOfBoundsException when position is past the end of items, for
        // example after a listener removed an entry; the exception is logged and item stays null.
        try {
            item = getItem(position);

        } catch (IndexOutOfBoundsException e) {

            Log.d(TAG, "IndexOutOfBoundsException", e);
        }
        // Without an item, the recycled view is returned unchanged and nothing is bound.
        if (item == null) {
            return listItemView;
        }

        if (type == Type.GRID) {

            ViewHolder viewHolder;
            String profileThumbURL;

            // No view to recycle: inflate the grid layout and cache its three child views in a
            // ViewHolder on the row tag, so later binds of this row skip the findViewById lookups.
            if (listItemView == null) {

                rowView = LayoutInflater.from(getContext())
                        .inflate(R.layout.main_list_item_grid, parent, false);

                ImageButton photo = (ImageButton) rowView.findViewById(R.id.main_list_item_photo);
                ImageView availabilityIcon = (ImageView) rowView.findViewById(R.id.main_list_item_availability);
                TextView profileNameText = (TextView) rowView.findViewById(R.id.main_list_item_name);

                viewHolder = new ViewHolder();

                viewHolder.gridPhoto = photo;
                viewHolder.gridAvailabilityIcon = availabilityIcon;
                viewHolder.gridProfileName = profileNameText;

                rowView.setTag(viewHolder);

                // Listeners hold this call's position and item, so they are created anew on both
                // paths and replace any attached when the row showed another account.
                final ListingsOnClickListener listingsOnClickListener =
                        new ListingsOnClickListener(context, position);

                final OpenDialogOnLongClickListener openDialogOnLongClickListener =
                        new OpenDialogOnLongClickListener(context, position, item, activity);

                photo.setOnClickListener(listingsOnClickListener);
                photo.setOnTouchListener(new ButtonHighlighterOnTouchListener(photo));
                photo.setOnLongClickListener(openDialogOnLongClickListener);

            } else {

                // Recycled row: its holder comes from the tag set when it was inflated, and only
                // the listeners are rebuilt here.
                viewHolder = (ViewHolder) listItemView.getTag();

                final ListingsOnClickListener listingsOnClickListener =
                        new ListingsOnClickListener(context, position);

                final OpenDialogOnLongClickListener openDialogOnLongClickListener =
                        new OpenDialogOnLongClickListener(context, position, item, activity);

                // Same id as the holder's gridPhoto, so this is the same button looked up again,
                // not a second view.
                ImageButton profile = (ImageButton) listItemView.findViewById(R.id.main_list_item_photo);
                profile.setOnClickListener(listingsOnClickListener);
                profile.setOnTouchListener(new ButtonHighlighterOnTouchListener(profile));
                profile.setOnLongClickListener(openDialogOnLongClickListener);
            }

            profileThumbURL = item.getProfileThumbURL();

            // The URL is stored as the photo's tag before loading, so the view records which image
            // it was last asked to show.
            viewHolder.gridPhoto.setTag(profileThumbURL);
            imageLoader.displayImage(profileThumbURL, viewHolder.gridPhoto, displayImageOptions);

            // Status 0, 1 and 2 pick the online, away and offline icons. For any other value, only
            // accounts where isAppGuys is false get the online icon. Otherwise the icon is left as
            // the row last had it.
            if (item.getStatusInt() == 0) {
                viewHolder.gridAvailabilityIcon.setImageResource(R.drawable.icon_status_online);
            } else if (item.getStatusInt() == 1) {
                viewHolder.gridAvailabilityIcon.setImageResource(R.drawable.icon_status_away);
            } else if (item.getStatusInt() == 2) {
                viewHolder.gridAvailabilityIcon.setImageResource(R.drawable.icon_status_offline);
            } else {
                if (! item.isAppGuys()) {
                    viewHolder.gridAvailabilityIcon.setImageResource(R.drawable.icon_status_online);
                }
            }


            // Null or empty names set empty text, so a recycled cell does not keep the name of the
            // account it showed before.
            if (item.getProfile_name() != null && ! item.getProfile_name().equals("")) {
                viewHolder.gridProfileName.setText(item.getProfile_name());

            } else {
                viewHolder.gridProfileName.setText("");
            }

        } else {    // LIST view

            ViewHolder viewHolder;
            String profileThumbURL;

            if (listItemView == null) {

                // No view to recycle: inflate the list layout, attach the click listener to the
                // whole row, and cache all eleven child views in a ViewHolder.
                rowView = LayoutInflater.from(getContext())
                        .inflate(R.layout.list_listings, null);

                final ListingsOnClickListener listingsOnClickListener =
                        new ListingsOnClickListener(context, position);

                final OpenDialogOnLongClickListener openDialogOnLongClickListener =
                        new OpenDialogOnLongClickListener(context, position, item, activity);

                // In list mode the whole row takes the click; the photo button gets only the
                // long-click listener on this path.
                LinearLayout listRowView = (LinearLayout) rowView.findViewById(R.id.listRowView);
                listRowView.setOnClickListener(listingsOnClickListener);
                listRowView.setOnLongClickListener(openDialogOnLongClickListener);

                ImageButton profileIcon = (ImageButton) rowView.findViewById(R.id.profileImageButton);
                ImageView availabilityIcon = (ImageView) rowView.findViewById(R.id.imageAvailability);
                ImageView iconBuddy = (ImageView) rowView.findViewById(R.id.iconBuddy);
                ImageView iconBuddyMe = (ImageView) rowView.findViewById(R.id.iconBuddyMe);
                ImageView voiceGreeting = (ImageView) rowView.findViewById(R.id.iconVoiceGreeting);
                ImageView video = (ImageView) rowView.findViewById(R.id.iconVideo);
                ImageView blocked = (ImageView) rowView.findViewById(R.id.iconBlocked);
                ImageView iconMoreInfo = (ImageView) rowView.findViewById(R.id.iconMoreInfo);
                TextView profileNameText = (TextView) rowView.findViewById(R.id.profileNameView);
                TextView ageAndDistanceText = (TextView) rowView.findViewById(R.id.ageAndDistance);
                TextView profileStatusText = (TextView) rowView.findViewById(R.id.profileStatusView);

                viewHolder = new ViewHolder();
                viewHolder.profileIcon = profileIcon;
                viewHolder.availabilityIcon = availabilityIcon;
                viewHolder.iconBuddy = iconBuddy;
                viewHolder.iconBuddyMe = iconBuddyMe;
                viewHolder.voiceGreeting = voiceGreeting;
                viewHolder.video = video;
                viewHolder.profileNameText =  profileNameText;
                viewHolder.profileStatusText =  profileStatusText;
                viewHolder.ageAndDistanceText = ageAndDistanceText;
                viewHolder.iconBlocked = blocked;
                viewHolder.iconMoreInfo = iconMoreInfo;

                viewHolder.profileIcon.setOnLongClickListener(openDialogOnLongClickListener);

                rowView.setTag(viewHolder);

            } else {

                // Recycled row: the holder comes from the tag, and the row and photo listeners are
                // replaced so they refer to this position and item.
                viewHolder = (ViewHolder) listItemView.getTag();

                final ListingsOnClickListener listingsOnClickListener =
                        new ListingsOnClickListener(context, position);

                final OpenDialogOnLongClickListener openDialogOnLongClickListener =
                        new OpenDialogOnLongClickListener(context, position, item, activity);

                LinearLayout listRowView = (LinearLayout) listItemView.findViewById(R.id.listRowView);
                listRowView.setOnClickListener(listingsOnClickListener);
                listRowView.setOnLongClickListener(openDialogOnLongClickListener);

                ImageButton profile = (ImageButton) listItemView.findViewById(R.id.profileImageButton);
                profile.setOnTouchListener(new ButtonHighlighterOnTouchListener(profile));
                profile.setOnLongClickListener(openDialogOnLongClickListener);

            }

            // Unit label from the user profile, read on each bind and put after the distance
            // number.
            final String distanceUnit = userProfile.metricString();

            // A null or empty name shows "(no name)" instead of a blank, unlike the grid, which
            // leaves the name empty.
            if (item.getProfile_name() != null && ! item.getProfile_name().equals("") && viewHolder.profileNameText != null) {
                viewHolder.profileNameText.setText(item.getProfile_name());
            } else {
                viewHolder.profileNameText.setText("(no name)");
            }

            // Age text appears only when age is above 18: 25 gives "25 yrs - ", while 18 or less
            // gives nothing. A NumberFormatException from getAge leaves the text empty. Any other
            // Throwable first writes the distance text and is then rethrown, which ends getView.
            String ageText = "";
            try {

                int age = item.getAge();

                if (age > 18) {
                    ageText = Integer.toString(age) + " yrs - ";
                }

            } catch (NumberFormatException e) {
                // unknown age: show the distance only
                ageText = "";

            } catch (Throwable e) {
                viewHolder.ageAndDistanceText.setText(item.getDistance() + " " + distanceUnit);
                throw e;
            }

            // Accounts where isAppGuys is false show the distance only. Other accounts get the age
            // prefix: age 25 and distance 4 give "25 yrs - 4 " followed by the unit.
            if (! item.isAppGuys()) {
                viewHolder.ageAndDistanceText.setText(item.getDistance() + " " + distanceUnit);
            } else {
                viewHolder.ageAndDistanceText.setText(ageText + item.getDistance() + " " + distanceUnit);
            }

            if (item.getStatus_message() != null && ! item.getStatus_message().equals("") ) {
                viewHolder.profileStatusText.setText(item.getStatus_message());

            } else {
                viewHolder.profileStatusText.setText("");
            }

            // Only accounts where isAppGuys is true load a remote thumbnail; others get the
            // reversed silhouette resource and start no download.
            if (item.isAppGuys()) {
                profileThumbURL = item.getProfileThumbURL();
                viewHolder.profileIcon.setTag(profileThumbURL);
                imageLoader.displayImage(profileThumbURL, viewHolder.profileIcon, displayImageOptions);

            } else {

                viewHolder.profileIcon.setImageResource(Utils.loadChatlineSilhouetteReverse());
            }

            // Same status mapping as the grid. An unknown status on an account where isAppGuys is
            // true leaves the recycled icon unchanged.
            if (item.getStatusInt() == 0) {
                viewHolder.availabilityIcon.setImageResource(R.drawable.icon_status_online);
            } else if (item.getStatusInt() == 1) {
                viewHolder.availabilityIcon.setImageResource(R.drawable.icon_status_away);
            } else if (item.getStatusInt() == 2) {

                viewHolder.availabilityIcon.setImageResource(R.drawable.icon_status_offline);
            } else {
                if (! item.isAppGuys()) {
                    viewHolder.availabilityIcon.setImageResource(R.drawable.icon_status_online);
                }
            }

            // Each badge below is set to VISIBLE or GONE on every bind, so a recycled row never
            // keeps a badge from the account it showed before.
            if (item.getHasIVRGreetBoolean() == true) {
                viewHolder.voiceGreeting.setVisibility(View.VISIBLE);
            } else {
                viewHolder.voiceGreeting.setVisibility(View.GONE);
            }

            if (item.getHasVideo() == true) {
                viewHolder.video.setVisibility(View.VISIBLE);
            } else {
                viewHolder.video.setVisibility(View.GONE);
            }

            // Hotlist flags are strings, and only exactly "1" counts as set; null, "0" or any
            // other value shows the "not" icon.
            if (item.getHotlist() != null && item.getHotlist().equals("1")) {
                viewHolder.iconBuddy.setImageResource(R.drawable.icon_buddy);
            } else {
                viewHolder.iconBuddy.setImageResource(R.drawable.icon_buddy_not);
            }

            if (item.getHotlist_me() != null && item.getHotlist_me().equals("1")) {
                viewHolder.iconBuddyMe.setImageResource(R.drawable.icon_buddy_me);
            } else {
                viewHolder.iconBuddyMe.setImageResource(R.drawable.icon_buddy_me_not);
            }

            // Blocked is a string flag too; only "1" shows the blocked icon.
            if (item.getBlocked() != null && item.getBlocked().equals("1")){
                viewHolder.iconBlocked.setVisibility(View.VISIBLE);
            } else {
                viewHolder.iconBlocked.setVisibility(View.GONE);
            }

            if (item.getHasMoreInfo() == true) {
                viewHolder.iconMoreInfo.setVisibility(View.VISIBLE);
            } else {
                viewHolder.iconMoreInfo.setVisibility(View.GONE);
            }

            // Row long-click priority: the block menu when the adapter flag is set (it also
            // replaces the photo's long click), then deletable, un-hotlistable and lockable. An
            // item matching none keeps the open-dialog listener set above. An item that is both
            // deletable and lockable gets only the unlock-request menu.
            LinearLayout listRowView = (LinearLayout) rowView.findViewById(R.id.listRowView);
            if (longClickToOpenBlockMenu) {

                listRowView.setOnLongClickListener(new BlockOnLongClickListener(context, position));
                viewHolder.profileIcon.setOnLongClickListener(new BlockOnLongClickListener(context, position));

            } else if (item.isDeletable()) {

                listRowView.setOnLongClickListener(new UnlockRequestOnLongClickListener(context, position, item, this));

            } else if (item.isUnHotlistable()) {

                listRowView.setOnLongClickListener(new UnHotlistableOnLongClickListener(context, position, item, this, activity));


            } else if (item.isLockable()) {

                listRowView.setOnLongClickListener(new LockableOnLongClickListener(context, position, item, this));
            }
        }

        return rowView;
    }

    /**
     * Highlights the list item when the item is clicked by marking
     * the view as selected and remembering it.
     */
    public void highlight (View v, boolean b) {
        // The view is remembered even when b is false, so a later clearHighlight acts on this view
        // and no longer on any view highlighted before it.
        v.setSelected(b);
        selectedView = v;
    }

    /**
     * Clears highlighting.
     */
    public void clearHighlight () {
        if (selectedView != null) {
            selectedView.setSelected(false);
        }
    }

    /**
     * Sets a color filter on the view if it is an ImageView.
     */
    public void colorFilter (View v) {

        // Color.argb packs the four 0–255 channels into one int used as the tint. Views that are
        // not ImageViews are skipped and not remembered.
        int alpha = 205;
        int red = 153;
        int green = 204;
        int blue = 0;
        if (v instanceof ImageView) {
            ((ImageView)v).setColorFilter(Color.argb(alpha, red, green, blue));
            colorFilteredView = v;
        }
    }

    /**
     * Clears the color filter on the icon.
     */
    public void clearColorFilter () {

        // An alpha of 0 makes the filter color fully transparent, so it adds no tint. The
        // remembered view is kept, so later calls apply to that same view again.
        int alpha = 0;
        int red = 255;
        int green = 136;
        int blue = 0;

        if (colorFilteredView != null && colorFilteredView instanceof ImageView) {
            ((ImageView) colorFilteredView).setColorFilter(Color.argb(alpha, red, green, blue));
        }
    }




    /**
     * Opens ProfileActivity for the account at the position held by this listener, after
     * highlighting and tinting the clicked view.
     */
    private class ListingsOnClickListener implements View.OnClickListener {

        private final int position;

        private final Context context;

        public ListingsOnClickListener(Context context, int position) {

            this.context = context;
            this.position = position;

        }

        @Override
        public void onClick(View v) {

            highlight(v, true);
            colorFilter(v);

            // The item is fetched when the click happens, by index, so it is whatever sits at that
            // position at click time.
            final NetResponse.Account item = getItem(position);

            final Intent i = new Intent(context, ProfileActivity.class);
            i.putExtra("accountParcelable", Utils.createAccountParcelable (item, position));

            // Profiles opened for accounts where isAppGuys is true cannot swipe to the next
            // profile; all others can.
            if (item.isAppGuys()) {
                i.putExtra("swipeToNextProfile", false);
            } else {
                i.putExtra("swipeToNextProfile", true);
            }

            // Accounts from deletable, lockable or un-hotlistable lists open with noSwipe and are
            // marked as launched from unlock requests. These extras are added on top of
            // swipeToNextProfile.
            if (item.isDeletable() || item.isLockable() || item.isUnHotlistable()) {
                i.putExtra("noSwipe", true);
                i.putExtra("isLaunchedFromUnlockRequests", true);
            }

            // The same flag that chose the block menu in getView marks the profile as opened from
            // blocked users.
            if (longClickToOpenBlockMenu == true) {
                Log.i(TAG, "launchedFromBlockedUsers");
                i.putExtra("launchedFromBlockedUsers", true);
            }

            ((Activity)context).startActivityForResult(i, 3);
            ((Activity)context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /**
     * Child views of one row. A grid row fills only the three grid fields and a list row fills
     * only the others, so the set it does not use stays null.
     */
    private static class ViewHolder {

        public ImageView profileIcon;
        public ImageView availabilityIcon;
        public TextView profileNameText;
        public TextView profileStatusText;
        public TextView ageAndDistanceText;

        public ImageButton gridPhoto;
        public ImageView gridAvailabilityIcon;
        public TextView gridProfileName;

        public ImageView iconBuddy;
        public ImageView iconBuddyMe;
        public ImageView voiceGreeting;
        public ImageView video;
        public ImageView iconBlocked;
        public ImageView iconMoreInfo;
    }


    /**
     * Shows the Open/Unblock dialog for the account at the position held by this listener. As an
     * inner class it reads the adapter's flag, list and getItem directly.
     */
    private class BlockOnLongClickListener implements View.OnLongClickListener {

        private final Context context;

        private final int position;

        public BlockOnLongClickListener(Context context, int position) {

            this.context = context;
            this.position = position;
        }

        public boolean onLongClick(View v) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true);
            builder.setNegativeButton("Cancel", null);
            builder.setTitle("Action");
            builder.setItems(ContextMenu, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int item) {

                    // The parcelable is built when the user picks an item, from the account at
                    // that index at that moment, before branching on the choice.
                    AccountParcelable ap = Utils.createAccountParcelable(getItem(position), position);

                    if (item == 0) {

                        final Intent i = new Intent(context, com.MIVEVEX.chatapp.activities.ProfileActivity.class);

                        // This listener is attached only when the flag is set, so this branch runs
                        // each time Open is picked here.
                        if (longClickToOpenBlockMenu == true) {
                            Log.i(TAG, "launchedFromBlockedUsers");
                            i.putExtra("launchedFromBlockedUsers", true);
                        }

                        i.putExtra("accountParcelable", ap);
                        i.putExtra("swipeToNextProfile", false);
                        context.startActivity(i);
                        ((Activity)context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                    } else if (item == 1) {

                        // The unblock request runs in the background while the entry is removed
                        // and the adapter refreshed at once, without waiting for the request's
                        // result.
                        new UnBlock(ap).execute();
                        items.remove(position);
                        ListingsArrayAdapter.this.notifyDataSetChanged();
                    }
                }

            });

            AlertDialog alert = builder.create();
            alert.show();

            return true;
        }
    }

    /**
     * Sends a delete request to the blocked list's path with the account id as user_id; it ignores
     * the response and doInBackground returns null.
     */
    private static class UnBlock extends AsyncTask<Void, Void, String> {

        private NetConnection netConnection;

        private AccountParcelable accountParcelable;

        public UnBlock(AccountParcelable accountParcelable) {
            this.accountParcelable = accountParcelable;
            this.netConnection = NetConnection.getInstance();
        }

        @Override
        protected String doInBackground(Void... params) {

            // The id is parsed to int and turned back into a string, so "007" is sent as "7", and
            // an id that is not a number throws NumberFormatException.
            int accountId = Integer.parseInt(accountParcelable.getAccountID());

            String uri = "/list/" + NetResponse.GetUserDataType.BLOCKED.getValue();

            String userId = Integer.toString(accountId);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("user_id", userId));

            netConnection.deleteX(uri, nameValuePairs);

            return null;
        }
    }

    /**
     * Static, so it reaches the adapter's list through the adapter reference it is given rather
     * than through an outer instance.
     */
    public static class LockableOnLongClickListener implements View.OnLongClickListener {

        private final Context context;

        private final int position;

        private final AccountParcelable ap;

        private ListingsArrayAdapter adapter;

        public LockableOnLongClickListener(Context context, int position, NetResponse.Account account, ListingsArrayAdapter adapter) {
            this.context = context;
            this.position = position;
            // The parcelable is built once, when the row is bound, so the dialog title and both
            // actions use the account as it was at that bind.
            this.ap = Utils.createAccountParcelable(account, position);
            this.adapter = adapter;
        }

        public boolean onLongClick(View v) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true);
            builder.setNegativeButton("Cancel", null);
            builder.setTitle(ap.getProfileName());
            builder.setItems(ContextMenuLockable, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int item) {
                    if (item == 0) {
                        final Intent i = new Intent(context, com.MIVEVEX.chatapp.activities.ProfileActivity.class);
                        i.putExtra("accountParcelable", ap);
                        i.putExtra("swipeToNextProfile", false);
                        i.putExtra("noSwipe", true);
                        i.putExtra("isLaunchedFromUnlockRequests", true);
                        ((Activity)context).startActivityForResult(i, 3);
                        ((Activity)context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                    } else if (item == 1) {

                        // Starts the lock task with its toast turned off, then drops the row from
                        // the list by the index held since the row was bound.
                        MyPrivatePhotos task = new MyPrivatePhotos((Activity) context, MyPrivatePhotos.ActionType.LOCK, ap);
                        task.showToast (false);
                        task.execute();

                        adapter.items.remove(position);
                        adapter.notifyDataSetChanged();
                    }
                }

            });

            AlertDialog alert = builder.create();
            alert.show();

            return true;
        }
    }

    /**
     * Shows the LongClickOptions fragment in hotlist mode, with an open-profile action and an
     * un-hotlist action, for the account held since the row was bound.
     */
    public static class UnHotlistableOnLongClickListener implements View.OnLongClickListener {

        private final Context context;

        private final int position;

        private final AccountParcelable ap;

        private ListingsArrayAdapter adapter;

        private ListingsActivity activity;

        public UnHotlistableOnLongClickListener(Context context,
                                                int position,
                                                NetResponse.Account account,
                                                ListingsArrayAdapter adapter,
                                                ListingsActivity activity) {

            this.context = context;
            this.position = position;
            this.ap = Utils.createAccountParcelable(account, position);
            this.adapter = adapter;
            this.activity = activity;
        }

        @Override
        public boolean onLongClick(View view) {

            FragmentManager fm = activity.getSupportFragmentManager();
            LongClickOptions longClickOptions = new LongClickOptions();
            longClickOptions.setAccountName(ap.getProfileName());
            longClickOptions.setHotList(true);
            longClickOptions.setOpenChatListener(new LongClickOptions.OpenChatListener() {
                @Override
                public void onClick() {

                    // Opens the profile with swiping off and the unlock-requests marker, the same
                    // extras the other list-action listeners use.
                    final Intent i = new Intent(context, ProfileActivity.class);
                    i.putExtra("accountParcelable", ap);
                    i.putExtra("swipeToNextProfile", false);
                    i.putExtra("noSwipe", true);
                    i.putExtra("isLaunchedFromUnlockRequests", true);
                    ((Activity)context).startActivityForResult(i, 3);
                    ((Activity)context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });
            longClickOptions.setUnHotListListener(new LongClickOptions.UnHotListListener() {
                @Override
                public void onClick() {

                    // Deletes the account from the hotlist through DeleteListTask; onFinish shows
                    // an error popup only when the response is not OK.
                    DeleteListTask deleteListTask = new DeleteListTask((Activity) context,
                            NetResponse.GetUserDataType.HOTLIST);

                    deleteListTask.setOnPostExecuteListener(new BaseTask.OnPostExecuteListener() {

                        @Override
                        public void onFinish(Response response) {

                            if (!response.isOK()) {
                                Response.errorPopup(response, (Activity) context);
                            }

                        }
                    });
                    // The task gets the parsed account id, and the row is removed right away,
                    // before onFinish runs. A failed response shows the popup, but the row stays
                    // removed from this list.
                    deleteListTask.execute(Integer.parseInt(ap.getAccountID()));

                    adapter.items.remove(position);
                    adapter.notifyDataSetChanged();
                }
            });

            longClickOptions.show(fm, "long_click");

            return true;
        }
    }



    /**
     * Default long-click handler: shows the LongClickOptions fragment through the given activity's
     * support fragment manager, offering open-chat and open-profile actions.
     */
    public static class OpenDialogOnLongClickListener extends FragmentActivity
            implements View.OnLongClickListener {

        private final Context context;

        private final AccountParcelable ap;

        private ListingsActivity activity;

        public OpenDialogOnLongClickListener(Context context, int position,
                                             NetResponse.Account account,
                                             ListingsActivity activity) {

            this.context = context;
            // position is used only to build the parcelable and is not kept.
            this.ap = Utils.createAccountParcelable(account, position);
            this.activity = activity;
        }

        public boolean onLongClick(View v) {

            FragmentManager fm = activity.getSupportFragmentManager();
            LongClickOptions longClickOptions = new LongClickOptions();
            longClickOptions.setAccountName(ap.getProfileName());
            longClickOptions.setOpenChatListener(new LongClickOptions.OpenChatListener() {
                @Override
                public void onClick() {

                    // Open-chat builds a HomeScreenListItem from the parcelable's id, name and
                    // type, and starts ChatScreenActivity with launchedFromInbox set. The thumb
                    // comes from profile picture 1 and stays unset when that picture is null.
                    Intent intent = new Intent(activity, ChatScreenActivity.class);
                    HomeScreenListItem data = new HomeScreenListItem();

                    data.acct = ap.getAccountID();
                    data.profileName = ap.getProfileName();
                    data.type = ap.getType();

                    NetResponse.Account.Profile_pic profilePic = ap.getProfilePicture(1);

                    if (profilePic != null) {
                        data.profilePic = profilePic.getThumb();
                    }

                    intent.putExtra("data", data);
                    intent.putExtra("launchedFromInbox", true);
                    intent.putExtra("accountParcelable", ap);
                    // Started on the activity field with request code 4, so its result goes to
                    // that activity; profile opens go through the context with request code 3.
                    activity.startActivityForResult(intent, 4);
                    activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });
            longClickOptions.setOpenProfileListener(new LongClickOptions.OpenProfileListener() {
                @Override
                public void onClick() {

                    final Intent i = new Intent(context, ProfileActivity.class);

                    i.putExtra("accountParcelable", ap);
                    i.putExtra("swipeToNextProfile", false);
                    i.putExtra("noSwipe", true);
                    i.putExtra("isLaunchedFromUnlockRequests", true);
                    ((Activity)context).startActivityForResult(i, 3);
                    ((Activity)context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });

            longClickOptions.show(fm, "long_click");

            return true;
        }
    }

    /**
     * Dialog for accounts in the deletable list, with open, ignore-request and unlock actions.
     * Ignore and unlock remove the row right after starting their task.
     */
    public static class UnlockRequestOnLongClickListener implements View.OnLongClickListener {

        private final Context context;

        private final int position;

        private final AccountParcelable ap;

        private final NetResponse.Account currentProfile;

        private ListingsArrayAdapter adapter;

        public UnlockRequestOnLongClickListener(Context context, int position, NetResponse.Account account, ListingsArrayAdapter adapter) {
            this.context = context;
            this.position = position;
            this.currentProfile = account;
            // This parcelable is built with position -1 and is the one passed to both tasks. The
            // Open action builds a new one from the same account with the real position.
            this.ap = Utils.createAccountParcelable(currentProfile, -1);
            this.adapter = adapter;
        }

        public boolean onLongClick(View v) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true);
            builder.setNegativeButton("Cancel", null);
            builder.setTitle(ap.getProfileName());
            builder.setItems(ContextMenuUnlockRequests, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int item) {
                    if (item == 0) {
                        final Intent i = new Intent(context, com.MIVEVEX.chatapp.activities.ProfileActivity.class);
                        i.putExtra("accountParcelable", Utils.createAccountParcelable(currentProfile, position));
                        i.putExtra("swipeToNextProfile", false);
                        i.putExtra("noSwipe", true);
                        i.putExtra("isLaunchedFromUnlockRequests", true);
                        ((Activity)context).startActivityForResult(i, 3);
                        ((Activity)context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                    } else if (item == 1) {

                        // Ignore runs as an IGNORE_REQUEST task with its toast off, then the row
                        // is removed by the index held since the row was bound.
                        MyPrivatePhotos task = new MyPrivatePhotos ((Activity) context, MyPrivatePhotos.ActionType.IGNORE_REQUEST, ap);
                        task.showToast(false);
                        task.execute();

                        adapter.items.remove(position);
                        adapter.notifyDataSetChanged();

                    } else if (item == 2) {

                        // Unlock uses the same pattern with the UNLOCK action: start the task with
                        // its toast off, then remove the row and refresh.
                        MyPrivatePhotos task = new MyPrivatePhotos((Activity) context, MyPrivatePhotos.ActionType.UNLOCK, ap);
                        task.showToast (false);
                        task.execute();

                        adapter.items.remove(position);
                        adapter.notifyDataSetChanged();
                    }

                }

            });

            AlertDialog alert = builder.create();
            alert.show();

            return true;
        }
    }
}
