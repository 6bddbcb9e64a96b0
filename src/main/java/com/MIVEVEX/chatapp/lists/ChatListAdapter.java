package com.MIVEVEX.chatapp.lists;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.ChatPictureView;
import com.MIVEVEX.chatapp.activities.ChatScreenActivity;
import com.MIVEVEX.chatapp.activities.MapScreen;
import com.MIVEVEX.chatapp.activities.ProfileActivity;
import com.MIVEVEX.chatapp.activities.ProfileVideoViewActivity;
import com.MIVEVEX.chatapp.fontedViews.TextViews;
import com.MIVEVEX.chatapp.helpers.DatePreference;
import com.MIVEVEX.chatapp.helpers.RoundedImageView;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.netResponse.Message;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.utils.AudioPlayer;
import com.MIVEVEX.chatapp.utils.ButtonHighlighterOnTouchListener;
import com.MIVEVEX.chatapp.utils.Utils;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChatListAdapter extends BaseAdapter {

    private static final String TAG = ChatListAdapter.class.getSimpleName();
    private DisplayImageOptions mImageLoaderOptions;
    private LayoutInflater mInflater = null;
    private WeakReference<Activity> mActivity;
    private AccountParcelable mChatPartner;
    private ArrayList<Message> mMessages;
    private UserProfile mUserProfile;
    private Context mContext;
    private ImageLoader mImageLoader;

    /**
     * ViewHolder class, keeps a track of the recycled views
     */
    public static class ViewHolder {
        public TextView textMessage;
        public TextView timeStamp;
        public ImageView attachmentImage;
        public RoundedImageView profilePicture;
        public TextView creditUsed;
        public FrameLayout attachmentBackground;
    }

    /**
     * Constructor.
     *
     * @param activity
     * @param accountParcelable
     * @param context
     */
    public ChatListAdapter(Activity activity, AccountParcelable accountParcelable, Context context) {
        mActivity = new WeakReference<>(activity);
        mMessages = new ArrayList<>();
        // The activity must still be alive here. Later calls to mActivity.get() return null once
        // it has been collected.
        mInflater = (LayoutInflater) mActivity.get().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // The activity's application must be a MyApplication, or this cast throws.
        mImageLoader = ((MyApplication) mActivity.get().getApplication()).getImageLoader();
        this.mChatPartner = accountParcelable;
        mUserProfile = AppData.getInstance().userProfile;
        this.mContext = context;
    }

    /**
     * Remove given message from the List.
     *
     * @param message
     * @return
     */
    public boolean remove(Message message) {
        // This does not call notifyDataSetChanged, so the caller must refresh the list after
        // removing.
        return mMessages.remove(message);
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public Message getItem(int i) {
        // Out-of-range positions give null instead of throwing. getItemId turns that into -1 and
        // getItemViewType into -1.
        try {
            return mMessages.get(i);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        Message item = getItem(i);
        return item != null ? item.getMessageID() : -1;
    }

    @Override
    public int getViewTypeCount() {
        return Message.Direction.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type ties each recycled row to one layout: 0 for INCOMING, 1 for every other
        // direction, and -1 past the end of the list. Any value returned for a real row must stay
        // below getViewTypeCount(), or ListView may hand back a row inflated for the other
        // direction.
        return getItem(position) != null ?
                (getItem(position).getDirection().equals(Message.Direction.INCOMING)
                        ? 0 : 1) : -1;
    }

    /**
     * Add a message to the List and notifies the listener that the dataset has changed.
     *
     * @param message
     * @return
     */
    public boolean addMessage(Message message) {
        boolean messageAdded = mMessages.add(message);
        notifyDataSetChanged();
        return messageAdded;
    }

    /**
     * Bulk add a batch of messages in one shot.
     * Helps to minimize UI work by notifying the listener once!
     *
     * @param messages
     */
    public void addBatchOfMessages(List<Message> messages) {
        // All messages are appended first and listeners are notified once, so the list is laid out
        // only once for the whole batch.
        mMessages.addAll(messages);
        notifyDataSetChanged();
    }

    /**
     * Clears the chat message list
     */
    public void clear() {
        mMessages.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        String profilePictureUrl = null;
        final Message message = getItem(position);
        final boolean plainText = message.getType().equals(Message.MessageType.TEXT);

        // initialize a holder class instance
        final ViewHolder holder;

        // if the convertView is null...fill it out and set up our view holder
        if (convertView == null) {
            // The holder and its view lookups are built only when a row is inflated. Recycled rows
            // reuse them through the tag.
            holder = new ViewHolder();

            // detect the incoming/outgoing chat and inflate the correct layout
            switch (message.getDirection()) {
                case INCOMING:
                    convertView = mInflater.inflate(R.layout.chat_item_inbound, null);
                    break;
                case OUTGOING:
                    convertView = mInflater.inflate(R.layout.chat_item_outbound, null);
                    break;
                default:
                    break;
            }

            // get the various views for the holder class instance
            holder.attachmentBackground = (FrameLayout) convertView
                    .findViewById(R.id.chat_item_attachment_background);
            holder.profilePicture = (RoundedImageView) convertView
                    .findViewById(R.id.chat_item_profile_image);
            holder.attachmentImage = (ImageView) convertView
                    .findViewById(R.id.chat_item_attachment);
            holder.timeStamp = (TextViews.RobotoCondensedLight) convertView
                    .findViewById(R.id.chat_item_timestamp);
            holder.textMessage = (TextView) convertView
                    .findViewById(R.id.chat_item_text_message);
            holder.creditUsed = (TextView) convertView
                    .findViewById(R.id.credit_used);

            // set the view holder directly on the convertView
            convertView.setTag(holder);

            // highlight the attachment image while it is touched
            holder.attachmentImage.setOnTouchListener(new ButtonHighlighterOnTouchListener(
                    holder.attachmentImage));

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // load the profile picture
        switch (message.getDirection()) {
            case INCOMING:
                if (mChatPartner != null) {
                    // The profile click listener is attached only to incoming rows that have a
                    // chat partner.
                    profilePictureUrl = mChatPartner.getProfilePicThumb(1);
                    holder.profilePicture.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchProfileForPhoneGuys(mContext, mChatPartner);
                        }
                    });
                }
                break;
            case OUTGOING:
                profilePictureUrl = mUserProfile.toAccount().getProfilePictureURL();
                break;
            default:
                break;
        }

        // if the image loader is not null, then use it to load
        // the image into the image view, otherwise add the default avatar
        if (mImageLoader != null
                && !Utils.isEmptyResult(profilePictureUrl)
                && profilePictureUrl != null) {
            holder.profilePicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mImageLoader.displayImage(profilePictureUrl, holder.profilePicture, mImageLoaderOptions);
        } else {
            if (message.getDirection() == Message.Direction.INCOMING) {
                holder.profilePicture.setImageResource(Utils.loadDefaultUserIconReverse());
            } else {
                holder.profilePicture.setImageResource(Utils.loadDefaultUserIcon());
            }
        }

        // show/hide the background and attachment image
        holder.attachmentBackground.setVisibility(plainText ? View.GONE : View.VISIBLE);
        holder.attachmentImage.setVisibility(plainText ? View.GONE : View.VISIBLE);
        holder.textMessage.setVisibility(plainText ? View.VISIBLE : View.GONE);

        // check that is the attachment image that's gotta be shown,
        // otherwise check that it's plain text message
        switch (message.getType()) {

            case IVR: // IVR and Audio payloads are handled in the same way
            case AUDIO:
                // set the playback (audio) drawable
                holder.attachmentImage.setImageDrawable(mActivity.get().getResources()
                        .getDrawable(R.drawable.ic_chat_audio));

                // set the click listener for it
                holder.attachmentImage.setOnClickListener(new MessageClickListener(message));
                break;

            case LOCATION:
                // set the marker (pinpoint) drawable
                holder.attachmentImage.setImageDrawable(mActivity.get().getResources()
                        .getDrawable(R.drawable.ic_chat_location));

                // set the click listener for it
                holder.attachmentImage.setOnClickListener(new MessageClickListener(message));
                break;

            case PICTURE:
                // ensure that the image we want for the scale type is used
                holder.attachmentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // set the click listener for it
                holder.attachmentImage.setOnClickListener(new MessageClickListener(message));

                // display the image
                if (mImageLoader != null) {
                    mImageLoader.displayImage(message.getData(), holder.attachmentImage,
                            mImageLoaderOptions);
                }
                break;

            case VIDEO:
                // set the video camera drawable
                holder.attachmentImage.setImageDrawable(mActivity.get().getResources()
                        .getDrawable(R.drawable.ic_chat_video));
                // set the click listener for it
                holder.attachmentImage.setOnClickListener(new MessageClickListener(message));
                break;

            case TEXT:
                // set the text for a textmessage
                holder.textMessage.setText(message.getData());
                break;

            default:
                holder.textMessage.setText(message.getData());
                break;
        }

        // times under 15 minutes aren't shown
        if (position == 0) {
            showTimeStamp(holder.timeStamp, message.getSecondsAgo());
        } else if (position > 0
                && getItem(position - 1).getSecondsAgo() - message.getSecondsAgo() > (15 * 60)) {
            showTimeStamp(holder.timeStamp, getItem(position).getSecondsAgo());
        } else {
            holder.timeStamp.setVisibility(View.GONE);
        }

        // The credit hint appears only when the flag is on, the row is outgoing, and the inflated
        // layout has a credit_used view.
        if (ChatScreenActivity.SHOW_CREDIT_HELPER
                && message.getDirection() == Message.Direction.OUTGOING
                && holder.creditUsed != null) {
            // isNew is cleared right away, so the credit hint animates only the first time this
            // message is bound. Later rebinds take the other branch and hide it.
            if (message.isNew()) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // This 20 px margin applies while the credit hint is showing. The other branch
                // uses the profile image dimension.
                layoutParams.setMargins(20, 0, 0, 0);
                holder.textMessage.setLayoutParams(layoutParams);
                message.setIsNew(false);
                holder.creditUsed.setVisibility(View.VISIBLE);
                // The four alpha values are evenly spaced over 3000 ms: fade in, hold, then fade
                // out, about a third of the time each.
                ObjectAnimator anim = ObjectAnimator.ofFloat(holder.creditUsed,
                        "alpha",
                        0.0f,
                        1.0f,
                        1.0f,
                        0.0f);
                anim.setDuration(3000L).start();
            } else {
                holder.creditUsed.setVisibility(View.GONE);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(
                        mActivity.get().getResources().getDimensionPixelSize(R.dimen.chat_item_profile_image),
                        0, 0, 0);
                holder.textMessage.setLayoutParams(layoutParams);
            }
        }

        // return the prepared view
        return convertView;
    }

    /**
     * Simple method used to set the time stamp on a text view
     *
     * @param timeStamp
     * @param secondsAgo
     */
    private void showTimeStamp(TextView timeStamp, int secondsAgo) {

        // update the timestamp and set it visible
        timeStamp.setVisibility(View.VISIBLE);
        timeStamp.setText(DatePreference.multiCaseDateFormat(DatePreference.secondsAgoToEpoch(secondsAgo)));

    }

    /**
     * Returns the List of Messages in the chat
     *
     * @return
     */
    public List<Message> getItems() {
        // This is the live backing list, not a copy. Changes made through it skip
        // notifyDataSetChanged.
        return mMessages;
    }

    /**
     * Remove a message by the id (if we can find it)
     *
     * @param messageId
     * @return
     */
    public boolean removeById(int messageId) {
        // This removes at most one message. removeAllById removes every match and returns how many
        // it removed.
        Message message = Message.findById(mMessages, messageId);
        return mMessages.remove(message);
    }

    /**
     * Remove all messages from the adapter by the id
     *
     * @param id
     * @return
     */
    public int removeAllById(int id) {
        // The iterator's remove is what allows deleting while looping; removing from mMessages
        // directly here would throw ConcurrentModificationException. This does not notify
        // listeners either.
        int count = 0;
        Iterator<Message> chatMessageIterator = mMessages.iterator();
        while (chatMessageIterator.hasNext()) {
            if (chatMessageIterator.next().getId() == id) {
                chatMessageIterator.remove();
                count++;
            }
        }
        return count;
    }

    /**
     * Opens the profile screen of the given account
     *
     * @param context
     * @param profilePersonParcelable
     */
    public static void launchProfileForPhoneGuys(Context context,
                                                 AccountParcelable profilePersonParcelable) {
        // The context must be an Activity, because it is cast for the transition call below.
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("Bundle", new Bundle());
        intent.putExtra("accountParcelable", profilePersonParcelable);
        intent.putExtra("launchedFromNewMessages", true);
        intent.putExtra("launchedFromInbox", true);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * This class is a simple implementation of the click listener for a message
     * triggered from the list view
     */
    private class MessageClickListener implements View.OnClickListener {

        Message message;

        public MessageClickListener(Message message) {
            this.message = message;
        }

        @Override
        public void onClick(View v) {

            // check that there is internet connectivity
            // display a toast notification if not and return
            if (!Utils.isOnline(mActivity.get())) {
                Utils.toast(MyApplication.getResString(R.string.no_internet), mActivity.get());
                return;
            }

            // start a multimedia player activity based on the message
            switch (message.getType()) {
                case IVR:
                case AUDIO:
                    Intent intent = new Intent(mActivity.get(), AudioPlayer.class);
                    intent.putExtra("dataSource", message.getData());
                    intent.putExtra("messageID", message.getId());
                    // Request code 6 identifies the audio player result when it returns to the
                    // activity.
                    mActivity.get().startActivityForResult(intent, 6);

                    if (mChatPartner != null && mChatPartner.isPhoneGuys()) {
                        // This branch only works when the hosting activity is a
                        // ChatScreenActivity, because of this cast.
                        ChatScreenActivity chatActivity = (ChatScreenActivity) mActivity.get();
                        if (chatActivity != null && message.getId() == -99) {
                            chatActivity.getChatPartner().setMessage(null);
                        }
                    }
                    break;

                case LOCATION:
                    // handle the different types of messages
                    String mapTitle = "";
                    switch (message.getDirection()) {
                        case INCOMING:
                            // For incoming rows, the map title includes the partner's profile
                            // name; without a chat partner it is the generic title.
                            mapTitle = mChatPartner == null ? MyApplication.getResString(R.string.map_title_generic)
                                    : String.format(MyApplication.getResString(R.string.map_title_other),
                                    mChatPartner.getProfileName());
                            break;
                        case OUTGOING:
                            mapTitle = MyApplication.getResString(R.string.map_title_me);
                            break;
                        default:
                            mapTitle = MyApplication.getResString(R.string.map_title_generic);
                            break;
                    }

                    // get the values safely
                    double latitude = 0.0D;
                    double longitude = 0.0D;
                    try {
                        String[] parts = message.getData().split(",");
                        // When the data has no comma, latitude is already parsed before the index
                        // error is caught. For example, "12.5" opens the map at 12.5, 0.0, and
                        // unparsable data opens it at 0.0, 0.0.
                        latitude = Double.parseDouble(parts[0]);
                        longitude = Double.parseDouble(parts[1]);
                    } catch (Exception e) {
                    }

                    // start map view activity
                    Intent mapScreen = new Intent(mActivity.get(), MapScreen.class);
                    mapScreen.putExtra("latitude", latitude);
                    mapScreen.putExtra("longitude", longitude);
                    mapScreen.putExtra("mapTitle", mapTitle);
                    mActivity.get().startActivity(mapScreen);
                    break;

                case PICTURE:
                    Intent chatPictureView = new Intent(mActivity.get(), ChatPictureView.class);
                    chatPictureView.putExtra("imageUrl", message.getData());
                    mActivity.get().startActivity(chatPictureView);
                    break;

                case VIDEO:
                    Intent profileVideoView = new Intent(mActivity.get(), ProfileVideoViewActivity.class);
                    profileVideoView.putExtra("videoUrl", message.getData());
                    mActivity.get().startActivity(profileVideoView);
                    break;
                case TEXT:
                default:
                    break;
            }
        }
    }
}
