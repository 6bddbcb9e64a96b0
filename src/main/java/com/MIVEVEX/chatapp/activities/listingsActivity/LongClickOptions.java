/*
 * Full-screen option list opened on a long press. Its rows and row actions depend on mode flags
 * set before the dialog is created: inbox, location update, hot list, or the default listings
 * mode. Each row position is routed to one of several optional callback interfaces, and a callback
 * left unset makes its row trigger nothing. The location mode reads the city saved by LocationCity
 * from the shared "email" preferences to label its second row.
 */
package com.MIVEVEX.chatapp.activities.listingsActivity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.activities.ChatScreenActivity;

public class LongClickOptions extends DialogFragment implements
		View.OnClickListener {

	private Dialog dialog;
	private ListView mDialogListView;
	private Button mCancelButton;
	private TextView mTitleView;
	private ChatScreenActivity.ChatScreenExtraAdapter mItemsAdapter;
	private boolean launchFromInbox;
	private String accountName;
	private boolean hotlist;
	private boolean locationUpdate;
	/**
	 * Name of the preferences file that LocationCity also writes.
	 */
	public static final String EMAIL = "email";
	private SharedPreferences emailPreferences;
	
	//account name shown in the dialog title
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
	
	public void setLocationUpdate(boolean locationUpdate) {
		this.locationUpdate = locationUpdate;
	}

	//set to true if the dialog is launched from the inbox
	public void setLaunchFromInbox(boolean launchFromInbox) {
		// These flags and the account name are read when the dialog is built, so set them before
		// showing it; later changes only affect which callback a row click fires.
		this.launchFromInbox = launchFromInbox;
	}
	
	//set hotlist to true if we hit the long click from hotlist activity
	public void setHotList(boolean hotlist){
		this.hotlist = hotlist;
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_with_listview);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		dialog.setCanceledOnTouchOutside(true);

		mCancelButton = (Button) dialog.findViewById(R.id.dialog_media_cancel);
		mDialogListView = (ListView) dialog
				.findViewById(R.id.dialog_media_listview);
		mTitleView = (TextView) dialog.findViewById(R.id.dialog_media_title);

		// Mode precedence is inbox, then location update, then hot list, otherwise the listings
		// menu; the title is set only when accountName is non-null, except in location mode, which
		// uses a fixed title.
		if (launchFromInbox) {
			String[] items = this.getResources().getStringArray(
					R.array.inbox_activity_long_click);
			mItemsAdapter = new ChatScreenActivity.ChatScreenExtraAdapter(getActivity(), items);

			if (this.accountName != null) {
				String conversationWith = this.getResources().getString(
						R.string.conversation_with);
				mTitleView.setText(conversationWith + " " + this.accountName);
			}
		} else if(locationUpdate){
			emailPreferences = getActivity().getSharedPreferences(EMAIL,
					Context.MODE_PRIVATE);
			mTitleView.setText("Update Location");
			String[] items = this.getResources().getStringArray(
					R.array.location_update_choices);

		
			// The saved value already has the form " (City)", so it is appended as it is; the
			// location_update_choices array needs at least two entries.
			if(emailPreferences.getString("city", "")!=null){
				items[1] = items[1]+emailPreferences.getString("city", "");
			}
			
			mItemsAdapter = new ChatScreenActivity.ChatScreenExtraAdapter(getActivity(), items);
		}else if(hotlist){
			String[] items = this.getResources().getStringArray(
					R.array.hotlist_long_click);
			mItemsAdapter = new ChatScreenActivity.ChatScreenExtraAdapter(getActivity(), items);
			if(this.accountName!=null){
				mTitleView.setText(this.accountName);
			}
		} else {
			String[] items = this.getResources().getStringArray(
					R.array.listings_activity_long_click);
			mItemsAdapter = new ChatScreenActivity.ChatScreenExtraAdapter(getActivity(), items);

			if (this.accountName != null) {
				mTitleView.setText(this.accountName);
			}
		}

		mDialogListView.setAdapter(mItemsAdapter);

		mDialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// Row 0 opens the chat in every mode except location update, where it requests a
				// location update instead.
				if (position == 0) {
					dialog.dismiss();
					if(locationUpdate){
						if (updateListener != null) {
							updateListener.onClick();
						}
					}
					else if (openChatListener != null) {
						openChatListener.onClick();
					}
				} else if (position == 1) {
					dialog.dismiss();
					if (launchFromInbox) {
						if (deleteConversationListener != null) {
							deleteConversationListener.onClick();
						}
					} else if (locationUpdate){
						if (updateByCityListener != null) {
							updateByCityListener.onClick();
						}
					} else if (hotlist) {
						if (unHotListener != null) {
							unHotListener.onClick();
						}
					} else {
						if (openProfileListener != null) {
							openProfileListener.onClick();
						}
					}
				} else if (position == 2) {
					if (blockListener != null) {
						blockListener.onClick();
					}
				}
			}
		});

		mCancelButton.setOnClickListener(this);

		return dialog;
	}

	public interface OpenChatListener {
		/** Method to open up the Chat Screen */
		public void onClick();
	}
	
	public interface UpdateListener {
		/** Method to update the location */
		public void onClick();
	}
	
	public interface UpdateByCityListener {
		/** Method to change location based on city chosen by the user*/
		public void onClick();
	}

	public interface OpenProfileListener {
		/** Method to open up the account profile */
		public void onClick();
	}

	public interface DeleteConversationListener {
		/** Method to delete the conversation */
		public void onClick();
	}

	public interface BlockListener {
		/** Method to block the user */
		public void onClick();
	}
	public interface UnHotListListener {
		/** Method to remove the user from the hot list*/
		public void onClick();
	}

	/**
	 * Callback fields are read at click time, so they can be registered before or after the dialog
	 * is created; a null field means the matching row fires nothing.
	 */
	private OpenChatListener openChatListener;
	
	private UpdateListener updateListener;
	
	private UpdateByCityListener updateByCityListener;

	private OpenProfileListener openProfileListener;

	private DeleteConversationListener deleteConversationListener;

	private BlockListener blockListener;
	
	private UnHotListListener unHotListener;

	/**
	 * Listener that will be called when the user picks the first option in the
	 * list view
	 */
	public void setOpenChatListener(OpenChatListener openChatListener) {
		this.openChatListener = openChatListener;
	}
	
	public void setOpenProfileListener(OpenProfileListener openProfileListener) {
		this.openProfileListener = openProfileListener;
	}

	public void setDeleteConversationListener(DeleteConversationListener deleteListener) {
		this.deleteConversationListener = deleteListener;
	}
	
	public void setUpdateByCityListener(UpdateByCityListener updateByCityListener) {
		this.updateByCityListener = updateByCityListener;
	}

	public void setUpdateListener(UpdateListener updateListener) {
		this.updateListener = updateListener;
	}

	public void setBlockListener(BlockListener blockListener) {
		this.blockListener = blockListener;
	}
	
	public void setUnHotListListener(UnHotListListener unHotListener) {
		this.unHotListener = unHotListener;
	}


	@Override
	public void onClick(View v) {
		// The cancel button only closes the dialog; no callback fires.
		dialog.dismiss();
	}
}
