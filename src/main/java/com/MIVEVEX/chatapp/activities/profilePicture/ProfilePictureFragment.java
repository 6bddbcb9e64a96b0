/*
 * Shows one profile picture of an account inside a pager page, choosing the picture by its order
 * number. newInstance packs the order, the account ID and the account parcelable into the
 * arguments, and onCreate unpacks them. onCreateView inflates the layout, sets a default
 * placeholder and fetches the shared image loader. The picture itself loads only when the adapter
 * calls update, which needs those views and the loader to exist; a nested listener shows the
 * progress bar while the load runs.
 */
package com.MIVEVEX.chatapp.activities.profilePicture;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.MIVEVEX.chatapp.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public final class ProfilePictureFragment extends Fragment implements ProfilePictureFragmentAdapter.UpdateableFragment {
    private static final boolean DEBUG = false;

    private static final String TAG = "ProfilePictureFragment";

    /**
     * Key under which mContent is saved in onSaveInstanceState and read back in onCreateView.
     */
    private static final String KEY_CONTENT = "TestFragment:Content";

    private static final String CONTENT = "content";

    private static final String ACCOUNT_ID = "account_id";

    private static final String AP = "ap";

    private ImageView image;

    private ProgressBar progressBar;

    /**
     * Order number of the picture this page shows; -1 when the adapter could not read the order.
     */
    private Integer content;

    private String userID;
    private String mContent = "???";

    private ImageLoader imageLoader;

    private DisplayImageOptions defaultOptions;

    private AccountParcelable accountParcelable;

    public ProfilePictureFragment() {
    }


    /**
     * ap must not be null, because its account ID is read here; imageContent is the picture's
     * order number, not its pager position.
     */
    public static Fragment newInstance(Context context, Integer imageContent, AccountParcelable ap) {
        final Bundle args = new Bundle();
        args.putInt(CONTENT, imageContent);
        args.putString(ACCOUNT_ID, ap.getAccountID());
        args.putParcelable(AP, ap);

        return Fragment.instantiate(context, ProfilePictureFragment.class.getName(), args);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInt yields a primitive, so content is never null after onCreate.
        this.content = getArguments().getInt(CONTENT);
        this.userID = getArguments().getString(ACCOUNT_ID);
        this.accountParcelable = getArguments().getParcelable(AP);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // The placeholder shows while loading, and pictures are cached on disk but not in memory;
        // RGB_565 uses two bytes per pixel instead of the four of ARGB_8888.
        defaultOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(Utils.loadDefaultProfilePhotoReverse())
                .cacheInMemory(false)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer())
                .build();
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_CONTENT)) {
                mContent = savedInstanceState.getString(KEY_CONTENT);
            }
        }

        RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.profile_picture_fragment, container, false);

        image = (ImageView) root.findViewById(R.id.profile_picture_fragment_picture);
        progressBar = (ProgressBar) root.findViewById(R.id.profile_picture_fragment_progress_bar);
        // An OutOfMemoryError while setting the placeholder is logged, and the page is shown
        // without it.
        try {
            image.setBackgroundResource(Utils.loadDefaultProfilePhotoReverse());
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Log.d(TAG, "OutOfMemoryError", e);
        }

        imageLoader = ((MyApplication) getActivity().getApplication()).getImageLoader();


        return root;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, mContent);
    }

    @Override
    public void update() {
        final UserProfile localUserProfile = AppData.getInstance().userProfile;
        final ProfilePictureImageLoadingListener imageLoadingListener = new ProfilePictureImageLoadingListener(progressBar);
        // Nothing loads without a signed-in user profile and an account ID; when no picture
        // matches the order, url stays null.
        if (localUserProfile != null) {
            if (userID != null) {
                if (content != null) {
                    NetResponse.Account.Profile_pic profilePicture = accountParcelable.getProfilePicture(content);
                    String url = null;
                    if (profilePicture != null) {
                        url = profilePicture.getPicture();
                    }
                    Log.d(TAG, "[profilePicture] url: " + url);
                    // a private picture is shown only once its owner has unlocked it for me
                    if(this.content != -1 && !accountParcelable.isPicturePrivate(this.content)){
                        imageLoader.displayImage(url, image, defaultOptions, imageLoadingListener);
                    }
                    // For a private picture that is not unlocked, displayImage is never called and
                    // the page keeps the placeholder set in onCreateView.
                    if(accountParcelable.isPicturePrivate(this.content) && accountParcelable.getUnlockedMeBoolean()){
                        imageLoader.displayImage(url, image, defaultOptions, imageLoadingListener);
                    }
                }
            }

        }
    }


    /**
     * Ties the progress bar to one load: it becomes visible when the load starts and is hidden on
     * completion, failure or cancellation.
     */
    public static class ProfilePictureImageLoadingListener implements ImageLoadingListener {
        private View progressBar;

        ProfilePictureImageLoadingListener(View progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
