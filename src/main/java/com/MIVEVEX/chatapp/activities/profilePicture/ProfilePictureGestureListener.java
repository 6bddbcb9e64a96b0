package com.MIVEVEX.chatapp.activities.profilePicture;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.MIVEVEX.chatapp.activities.ProfileActivity;
import com.MIVEVEX.chatapp.activities.profileActivity.ProfileViewFragment;

import java.lang.ref.WeakReference;

/**
 * A tap on a member's pictures shows or hides the profile's panels, as a tap on the picture does;
 * a long press opens the profile's options (private photos, block).
 */
public class ProfilePictureGestureListener extends GestureDetector.SimpleOnGestureListener {

	private final WeakReference<ProfileViewFragment> weakFragment;

	public ProfilePictureGestureListener(ProfileViewFragment fragment) {
		weakFragment = new WeakReference<>(fragment);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		ProfileViewFragment fragment = weakFragment.get();
		if (fragment == null || fragment.getView() == null) {
			return false;
		}
		new ProfileActivity.ProfilePictureOnClickListener(fragment, fragment.accountParcelable)
				.onClick(fragment.picturesVerticalViewPager);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		ProfileViewFragment fragment = weakFragment.get();
		if (fragment != null && fragment.getView() != null && fragment.accountParcelable != null) {
			fragment.openMoreOption(fragment.accountParcelable);
		}
	}
}
