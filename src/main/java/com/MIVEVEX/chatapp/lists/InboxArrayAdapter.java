/*
 * Builds the inbox list from a linked list of accounts, drawing each entry either as a section
 * separator or as a conversation row with avatar, name, unread badge, last message and timestamp.
 * getView binds a recycled row through its holder and, for conversation rows, sets new click and
 * long-press listeners on each bind so they carry that row's account and position. The long-press
 * listener shows an options fragment whose delete and block actions start server tasks and remove
 * the item locally without waiting for the result. removeBadgeById clears one account's unread
 * count in place and redraws the list.
 */
package com.MIVEVEX.chatapp.lists;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.ProfileActivity;
import com.MIVEVEX.chatapp.activities.listingsActivity.LongClickOptions;
import com.MIVEVEX.chatapp.activities.profileActivity.DoProfileBlock;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.serverUtilities.BaseTask;
import com.MIVEVEX.chatapp.serverUtilities.DeleteListTask;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.MIVEVEX.chatapp.utils.ButtonHighlighterOnTouchListener;
import com.MIVEVEX.chatapp.utils.Utils;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class InboxArrayAdapter extends ArrayAdapter<NetResponse.Account> {
	
	NetResponse netResponse;
	public ImageLoader imageLoader;
	/**
	 * Held weakly. getView and the listeners read it back and cast it to Activity, so they need
	 * the context to still be reachable while rows are drawn or tapped.
	 */
	private final WeakReference<Context> weakContext;
	/**
	 * Only handed to the long-press listener, which takes its fragment manager from it.
	 */
	private Activity activity;
	private DisplayImageOptions displayImageOptions;
	private static final String TAG = "InboxArrayAdapter";
	private static final boolean DEBUG = false;
	/**
	 * Same list object passed to the superclass, so a change made through this field, as in
	 * removeBadgeById, shows in the rows after notifyDataSetChanged.
	 */
	private LinkedList<NetResponse.Account> inboxItems;
	
	
	/**
	 * The long-press listener casts activity to FragmentActivity. Images are cached in memory and
	 * on disk and fade in over 1000 ms. The default user icon shows while loading and for an empty
	 * URI.
	 */
	public InboxArrayAdapter(Context context, int resourceId, LinkedList<NetResponse.Account> objects, ImageLoader imageLoader, Activity activity){
		super(context, resourceId, objects);
		this.weakContext = new WeakReference<Context>(context);

		this.imageLoader = imageLoader;
		
		this.activity = activity;
		
		this.inboxItems = objects;
		
		// The fade flags make only images fetched from the network fade in; images served from the
		// disk or memory cache appear at once.
		displayImageOptions = new DisplayImageOptions.Builder()
		.cacheOnDisc(true).cacheInMemory(true).displayer(new FadeInBitmapDisplayer(1000, true, false, false))
         .showImageOnLoading(Utils.loadDefaultUserIconReverse())
         .showImageForEmptyUri(Utils.loadDefaultUserIconReverse()) 
		.build();	
		
	}
	
	/**
	 * The context is the activity, as the casts in getView need. The image loader comes from the
	 * application object, so the application context must be MyApplication. The options here only
	 * set the empty-URI icon, with no caching or fade.
	 */
	public InboxArrayAdapter(Context context, int resourceId, LinkedList<NetResponse.Account> objects) {
		super(context, resourceId, objects);
		this.weakContext = new WeakReference<Context>(context);

		this.imageLoader = ((MyApplication) context.getApplicationContext()).getImageLoader();
		
		this.activity = (Activity) context;
		
		this.inboxItems = objects;
		
		displayImageOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(Utils.loadDefaultUserIconReverse())
		.build();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// View Holder Pattern Implementation
		final InboxViewHolder holder;

		// A row is inflated and its holder filled only once; recycled rows skip every findViewById
		// call and read the holder from the tag.
		if (convertView == null) {
			// With a null parent, the layout params of the layout's root are not applied.
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.inbox_list_item, null);
			
			// Each row layout holds both a separator block and an item block; the bind below shows
			// exactly one of them.
			RelativeLayout inboxItem = (RelativeLayout) convertView.findViewById(R.id.inbox_item);
			RelativeLayout inboxSeparator = (RelativeLayout) convertView.findViewById(R.id.inbox_separator);
			TextView inboxlistSeparator = (TextView) convertView.findViewById(R.id.InboxlistSeparatorTitle);
			
			
			
			holder = new InboxViewHolder();
			
			holder.inboxItem = inboxItem;
			holder.inboxSeparator = inboxSeparator;
			holder.inboxlistSeparator = inboxlistSeparator;
			
			
			ImageButton profileIcon = (ImageButton) convertView
					.findViewById(R.id.inboxListItemImage);
			 
			TextView profileNameText = (TextView) convertView
					.findViewById(R.id.profileNameView);
			
			TextView newMessageNumber = (TextView) convertView
					.findViewById(R.id.inboxItemNewMessage);
			
			LinearLayout chatButton = (LinearLayout) convertView.findViewById(R.id.inboxItemChatButton);
			Button deleteInboxItem = (Button) convertView.findViewById(R.id.inbox_item_delete);
			TextView lastMessage = (TextView) convertView.findViewById(R.id.profileLastMessage);
			TextView lastMessageTimeStamp = (TextView) convertView.findViewById(R.id.profileLastMessageTimeStamp);
			
			holder.profileIcon = profileIcon;
			holder.profileNameText = profileNameText;
			holder.inboxItemNewMessage = newMessageNumber;
			holder.inboxItemChatButton = chatButton;
			holder.inboxItemDelete = deleteInboxItem;
			holder.lastMessage = lastMessage;
			holder.lastMessageTimeStamp = lastMessageTimeStamp;
			
			// Set only at creation because the highlight listener holds no per-item data, unlike
			// the click listeners set on each bind.
			profileIcon.setOnTouchListener(new ButtonHighlighterOnTouchListener(profileIcon));
			
			convertView.setTag(holder);
					
		} else {
			// Assumes every convertView was inflated here and so carries an InboxViewHolder tag.
			holder = (InboxViewHolder) convertView.getTag();
		}
		
		final NetResponse.Account inboxItem = this.getItem(position);
		
		final Context context = this.weakContext.get();
		
		// A null item returns the row unchanged, still showing whatever it last bound.
		if(inboxItem != null) {
			
			int inboxType = inboxItem.getInboxType();
			
			// Types 3 and 4 are section separators
			if(inboxType == 3 || inboxType == 4) {
				holder.inboxlistSeparator.setText(inboxItem.getTitle());
				holder.inboxSeparator.setVisibility(View.VISIBLE);
				holder.inboxItem.setVisibility(View.GONE);
			}
			else {
				
				// Both visibilities are reset on every bind because one recycled row can switch
				// between separator and conversation.
				holder.inboxSeparator.setVisibility(View.GONE);
				holder.inboxItem.setVisibility(View.VISIBLE);
				// Built once per bind and shared by the icon, chat button, row and long-press
				// listeners.
				final AccountParcelable ap = Utils.createAccountParcelable(inboxItem, -1);
				
				holder.profileIcon.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// Only type 1 adds insertIntoPreviousChat; both branches add
						// noSwipeForInboxMessages and launchedFromInbox.
						if (inboxItem.getInboxType() == 1) {
							Intent profilePage = new Intent(context,
									ProfileActivity.class);
							profilePage.setFlags(0);
							profilePage.putExtra(
									"accountParcelable", ap);
							
							profilePage.putExtra(
									"noSwipeForInboxMessages", true);
							
							profilePage.putExtra("insertIntoPreviousChat", true);
							profilePage.putExtra("launchedFromInbox", true);
							
							// The cast to Activity for the slide transition requires the context
							// to be an activity.
							context.startActivity(profilePage);
							((Activity) context).overridePendingTransition(
									R.anim.push_left_in,
									R.anim.push_left_out);
	
						} else {
							Intent profilePage = new Intent(context,
									ProfileActivity.class);
							profilePage.setFlags(0);
							profilePage.putExtra(
									"accountParcelable", ap);
							profilePage.putExtra(
									"noSwipeForInboxMessages", true);
							
							profilePage.putExtra("launchedFromInbox", true);
														
							context.startActivity(profilePage);
							((Activity) context).overridePendingTransition(
									R.anim.push_left_in,
									R.anim.push_left_out);
						}
						
						// Logged after either branch, so every avatar tap records the same event.
						FlurryAgent.logEvent("Chat with iGuy");
					}
					
				});
				
				final String profileThumbURL = inboxItem.getProfileThumbURL();
				// Avatar choice: app accounts use the thumbnail URL when present and the full
				// picture URL otherwise, phone accounts get a fixed silhouette with no load, and
				// all others use the full picture URL.
				if (ap.isAppGuys()) {
					if(profileThumbURL != null) {
						holder.profileIcon.setTag(profileThumbURL);
						this.imageLoader.displayImage(profileThumbURL, holder.profileIcon, this.displayImageOptions);	
					}
					else {
						String profilePictureURL = inboxItem.getProfilePictureURL(inboxItem.getAccount_id(), true);
						holder.profileIcon.setTag(profilePictureURL);
						this.imageLoader.displayImage(profilePictureURL, holder.profileIcon, this.displayImageOptions);
					}
				} else if (ap.isPhoneGuys()) {
					// a load the recycled row started for an earlier account must not land over it
					this.imageLoader.cancelDisplayTask(holder.profileIcon);
					holder.profileIcon.setImageResource(Utils.loadChatlineSilhouetteReverse());
				} else {
					String profilePictureURL = inboxItem.getProfilePictureURL(inboxItem.getAccount_id(), true);
					holder.profileIcon.setTag(profilePictureURL);
					this.imageLoader.displayImage(profilePictureURL, holder.profileIcon, this.displayImageOptions);
				}
					
				
				// Cleared on each bind so no background drawable stays on the icon.
				holder.profileIcon.setBackgroundDrawable(null);
				
				// A null or empty name shows "(no name)" in italics; the typeface is set back to
				// normal in the other branch because a recycled row may still be italic.
				if(inboxItem.getProfile_name() != null &&  !inboxItem.getProfile_name().equals("")) {
					holder.profileNameText.setTypeface(null, Typeface.NORMAL);
					holder.profileNameText.setText(inboxItem.getProfile_name());
				}
				else {
					holder.profileNameText.setTypeface(null, Typeface.ITALIC);
					holder.profileNameText.setText("(no name)");
				}
				
				final int newMessageCount;
				// The literal string "null" and a missing value both count as 0; any other
				// non-numeric text makes parseInt throw. For example "3" shows a badge reading 3,
				// while "0" or "-1" hides it.
				if(inboxItem.getNew_msg_count() != null && !inboxItem.getNew_msg_count().equals("null")) {
					newMessageCount = Integer.parseInt(inboxItem.getNew_msg_count());
				} else {
					newMessageCount = 0;
				}
				if (newMessageCount > 0) {
					holder.inboxItemNewMessage.setVisibility(View.VISIBLE);
					holder.inboxItemNewMessage.setText(inboxItem.getNew_msg_count());
				} else {
					holder.inboxItemNewMessage.setVisibility(View.GONE);
				}
				
				// The chat button and the whole row get the same kind of listener, with the same
				// account, flag and position.
				ProfileActivity.ProfileChatOnClickListener chatListener = new ProfileActivity.ProfileChatOnClickListener(
						(Activity) context, ap, true, position);
				chatListener.setIsLaunchedFromInbox(true);
				holder.inboxItemChatButton.setOnClickListener(chatListener);
				
				
				// Only visibility is bound here; getView sets no click listener on the delete
				// button.
				if(inboxItem.isDeletable()) {
					holder.inboxItemDelete.setVisibility(View.VISIBLE);
					
				} else {
					holder.inboxItemDelete.setVisibility(View.GONE);
				}
				
				// Empty timestamps and messages are blanked explicitly so a recycled row does not
				// keep the previous account's text.
				if(!TextUtils.isEmpty(inboxItem.getLastMessageTimeStamp())) {
					holder.lastMessageTimeStamp.setText(inboxItem.getLastMessageTimeStamp());
				}else {
					holder.lastMessageTimeStamp.setText("");
				}
				
				if (!TextUtils.isEmpty(inboxItem.getLastMessage())){
					// Attachment messages are shown in italics instead of plain text.
					if (ChatListItem.isAttachment(inboxItem.getLastMessage())) {
						holder.lastMessage.setText(Utils.setTextStyleItalic(inboxItem.getLastMessage()));
					} else {
						holder.lastMessage.setText(inboxItem.getLastMessage());

					}
				} else {
					holder.lastMessage.setText("");
				}
	
				ProfileActivity.ProfileChatOnClickListener listener = new ProfileActivity.ProfileChatOnClickListener(
						(Activity) context, 
						ap, true, position);
				listener.setIsLaunchedFromInbox(true);
				holder.inboxItem.setOnClickListener(listener);
				
				// Gets both the weakly held context and the activity, and the position as it is at
				// this bind.
				InboxOnLongClickListener longPressListener = new InboxOnLongClickListener(
						context, 
						this, 
						ap, inboxItem, 
						position,
						this.activity);

				holder.inboxItem.setOnLongClickListener(longPressListener);
				
			}
		}

		
		return convertView;
	}
	
	
	/**
	 * Looks the account up by id in the adapter's own list, sets its count to "0" so the next bind
	 * hides the badge, and does nothing if no account matches.
	 */
	public void removeBadgeById(int account_id) {
		final NetResponse.Account account = NetResponse.Account.findByUserId(this.inboxItems, account_id);
		
		if (account != null) {
			account.setNew_msg_count("0");
			this.notifyDataSetChanged();
		}
	}
	
	/**
	 * Launch ProfileActivity for Phone Guys.
	 * 
	 * @param context - The Context object.
	 * @param ap - The AccountParcelable object.
	 * @param account - The account object.
	 * @param position - The index passed on as "missingGuyIndex".
	 */
	public static void launchProfileForPhoneGuys(Context context, AccountParcelable ap, 
			NetResponse.Account account, int position) {
		
		// create intent and add all accountParcelable object to it for passing
		Intent myIntent = new Intent(context, ProfileActivity.class);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		myIntent.putExtra("accountParcelable", ap);
		myIntent.putExtra("accountType", account.getType());
		myIntent.putExtra("launchedFromNewMessages", true);
		myIntent.putExtra("launchedFromInbox", true);
		myIntent.putExtra("missingGuyIndex", position);
		myIntent.putExtra("fixedTimestamp", account.getLastMessageTimeStamp());
		// Every type other than 1 gets noSwipeForInboxMessages; type 1 leaves it unset.
		if(account.getInboxType() != 1) {
			myIntent.putExtra("noSwipeForInboxMessages", true);
		}
		
		// The context must be an Activity for the cast that sets the slide transition.
		context.startActivity(myIntent);
		((Activity) context).overridePendingTransition(
				R.anim.push_left_in, R.anim.push_left_out);
	}
	/**
	 * Caches the row's child views so a recycled row is bound without new lookups.
	 */
	private static class InboxViewHolder{
		
		public ImageView inboxNewMessageIndicator;
		public ImageView profileIcon;
		public TextView profileNameText;
		public TextView inboxItemNewMessage;
		public LinearLayout inboxItemChatButton;
		public Button inboxItemDelete;
		public TextView lastMessage;
		public TextView lastMessageTimeStamp;
		public RelativeLayout inboxItem;
		public RelativeLayout inboxSeparator;
		public TextView inboxlistSeparator;
		
		
	}
	
	private static final CharSequence[] ContextMenu = {"Open", "Delete"};
	
	/**
	 * Shows an options fragment for one conversation row, with open, delete and block actions.
	 */
	public static class InboxOnLongClickListener implements View.OnLongClickListener {

		private final AccountParcelable ap;
		private final InboxArrayAdapter inboxArrayAdapter;
		/**
		 * Captured when the row was bound; delete and block look the item up again by this index
		 * when tapped.
		 */
		private int position;
		private WeakReference<Context> weakContext;
		private NetResponse.Account inboxItem;
		private Activity activity;

		public InboxOnLongClickListener(Context context, InboxArrayAdapter inboxArrayAdapter,
				AccountParcelable ap, 
				NetResponse.Account inboxItem,
				int position,
				Activity activity) {
			this.weakContext = new WeakReference<Context>(context);
			this.inboxArrayAdapter = inboxArrayAdapter;
			this.ap = ap;
			this.inboxItem = inboxItem;
			this.position = position;
			
			this.activity = activity;
		}

		@Override
		public boolean onLongClick(final View v) {
			final Context context = this.weakContext.get();
			
			// Requires the activity to be a FragmentActivity, since the options are shown as a
			// support fragment.
			final FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
			final LongClickOptions longClickOptions = new LongClickOptions();
			
			longClickOptions.setAccountName(ap.getProfileName());
			longClickOptions.setLaunchFromInbox(true);
			
			
			longClickOptions.setOpenChatListener(new LongClickOptions.OpenChatListener(){
				
				@Override
				public void onClick() {
					// The listener is set on the row view, so a click replays the row's chat
					// listener and opens the conversation.
					v.performClick();
				}
				
			});
			
			longClickOptions.setDeleteConversationListener(new LongClickOptions.DeleteConversationListener() {
				@Override
				public void onClick() {
					// Reads whatever item now sits at the captured position, not the inboxItem
					// passed in.
					NetResponse.Account item = inboxArrayAdapter.getItem(position);
					
					String recipient_id = item.getAccount_id();
					DeleteListTask deleteTask = new DeleteListTask((Activity) context, 
							NetResponse.GetUserDataType.INBOX);
					deleteTask.setOnPostExecuteListener(new BaseTask.OnPostExecuteListener() {
						
						@Override
						public void onFinish(Response response) {
							if (response.isOK()) {
								Utils.toast("Message removed from Inbox", (Activity) context);
							} else {
								Response.errorPopup(response, (Activity) context);
							}
						}
					});
					// The account id string must parse as an int or this throws before the task
					// starts.
					deleteTask.execute(Integer.parseInt(recipient_id));	
					((MyApplication) context.getApplicationContext()).inboxItems.remove(item);
					inboxArrayAdapter.notifyDataSetChanged();
				}
			});
			
			longClickOptions.setBlockListener(new LongClickOptions.BlockListener() {

				@Override
				public void onClick() {
					// The options fragment is closed before the confirmation dialog opens.
					longClickOptions.dismiss();
					final NetResponse.Account account = inboxArrayAdapter.getItem(position);
					final String profile_name = account.getProfile_name();
					final AccountParcelable inboxAccount = 
							Utils.createAccountParcelable(account, position);
					final Dialog confirmDialog = new Dialog(context);

					// Setup dialog for confirming the block
					confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					confirmDialog.setContentView(R.layout.dialog_question);
					confirmDialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(Color.TRANSPARENT));
					// The dialog fills the screen over a transparent background, and a tap outside
					// its content cancels it.
					confirmDialog.getWindow().setLayout(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT);
					confirmDialog.setCanceledOnTouchOutside(true);

					// Setup layout
					TextView question = (TextView) confirmDialog
							.findViewById(R.id.dialog_media_question);

					Button cancel = (Button) confirmDialog
							.findViewById(R.id.dialog_media_cancel);
					Button ok = (Button) confirmDialog
							.findViewById(R.id.dialog_media_ok);

					// Setup appropriate text
					String prompt = context.getResources().getString(R.string.block_sure) + " "
							+ profile_name + "?";
					question.setText(prompt);

					// Close dialog when cancel is pressed
					cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							confirmDialog.dismiss();
						}
					});

					// Block the user when OK is pressed
					ok.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DoProfileBlock doBlock = new DoProfileBlock(
									inboxAccount, true);
							doBlock.execute();
							// The adapter is notified before the removal; ArrayAdapter.remove
							// notifies again by default, so the list redraws without the blocked
							// account.
							inboxArrayAdapter.notifyDataSetChanged();
							inboxArrayAdapter.remove(account);
							
							confirmDialog.dismiss();
						}
					});

					confirmDialog.show();
					
				}

				
			});

			// Shown under the tag "inbox_long_click" in the activity's support fragment manager.
			longClickOptions.show(fm, "inbox_long_click");
			
			// Returning true consumes the long press, so the row's normal click does not also
			// fire.
			return true;
		}

	}

	/**
	 * Removes the item at a stored position from the application's inbox list and redraws the
	 * adapter.
	 */
	public static class InboxItemDeleteListener implements View.OnClickListener {
		
		private InboxArrayAdapter adapter;
		private int position;
		
		public InboxItemDeleteListener(InboxArrayAdapter adapter, int position) {
			this.adapter = adapter;
			this.position = position;
		}

		@Override
		public void onClick(View arg0) {
			// The adapter's context must still be reachable, or the cast on the next line fails.
			final Context context = this.adapter.weakContext.get();
			final LinkedList<NetResponse.Account> inboxItems = ((MyApplication) context.getApplicationContext()).inboxItems;
			final NetResponse.Account account = this.adapter.getItem(position);
			
			// Nothing changes when the application list or the item at that position is null.
			if (inboxItems != null && account != null) {
				inboxItems.remove(account);
				adapter.notifyDataSetChanged();
			}
		}

		
		
	}
	
	
}
