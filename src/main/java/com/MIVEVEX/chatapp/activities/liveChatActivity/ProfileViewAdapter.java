package com.MIVEVEX.chatapp.activities.liveChatActivity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.activities.LiveChatActivity;
import com.MIVEVEX.chatapp.helpers.CustomWidgetProgressBar;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.MIVEVEX.chatapp.utils.Utils;
import com.nineoldandroids.view.ViewHelper;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * A subclass of {@link FragmentStatePagerAdapter} used to provide by
 * performing the following tasks:
 * <ul>
 * <li>Load the the fragments to be displayed when the user slides from a one
 * fragment to another</li>
 * <li>Set the Alpha properties from the fragment that was recently scrolled in
 * and current fragment that was active</li>
 * <li>Set the angle of rotation on the Y-axis for the last two fragments that
 * were recently scrolled in and coming active</li>
 * <li>Prepare voice greetings on the selected fragment</li>
 * <li>Auto load more contacts when the user is on the third to the last
 * fragment</li>
 * </ul>
 */
public class ProfileViewAdapter extends FragmentStatePagerAdapter
        implements ViewPager.OnPageChangeListener {

	private static final String TAG = "ProfileViewAdapter";
	private static final boolean DEBUG = false;

	/**
	 * The list is shared with the caller. getCount() reads its current size, so a change to the
	 * list needs notifyDataSetChanged() on this adapter.
	 */
	private final LinkedList<NetResponse.Account> listItems;
	private FragmentManager fm;

	// a referenced to the view pager
	private ViewPager profileViewPager;

	/**
	 * Held weakly so the adapter does not keep the activity alive. get() may return null once the
	 * activity is gone.
	 */
	private WeakReference<FragmentActivity> weakActivity;

	// Minimum rotation angle in degrees.
	private static float minDegree = 60;
	// Range used for the minimum transparency
	private static float minAlpha = 0.6f;
	// Range used for the maximum transparency
	private static float maxAlpha = 1f;

	// Determines if this blured
	private boolean isBlurred;

	private float scale;

	// keep tracks of the last scrolled postion
	private int lastPage;
	private boolean swipedLeft = false;

	private LiveChatLayout cur = null;
	private LiveChatLayout next = null;
	private LiveChatLayout prev = null;
	private LiveChatLayout prevprev = null;
	private LiveChatLayout nextnext = null;

	/**
	 * Constructor of {@link ProfileViewAdapter}
	 *
	 * @param activity
	 *            the parent activity of the view pager which hosts our profile
	 *            views
	 * @param fm
	 *            the manager class for the fragments of the fragment manager
	 * @param profileViewPager
	 *            the view pager that will be providing our view
	 * @param listItems
	 *            our list items base of the view pager
	 */
	public ProfileViewAdapter(FragmentActivity activity, FragmentManager fm,
			ViewPager profileViewPager, LinkedList<NetResponse.Account> listItems) {
		super(fm);
		this.fm = fm;

		// weak reference activity the parent fragment
		this.weakActivity = new WeakReference<FragmentActivity>(activity);

		// initialize properties
		this.profileViewPager = profileViewPager;
		this.listItems = listItems;
	}

	public static float getMinDegree() {
		return minDegree;
	}

	public static float getMinAlpha() {
		return minAlpha;
	}

	public static float getMaxAlpha() {
		return maxAlpha;
	}

	/**
	 * This method will retrieve the fragment associated with the specified
	 * position
	 *
	 * @param position
	 *            the position dictating of our fragment
	 * @return the fragment associated with a give position
	 */
	@Override
	public Fragment getItem(int position) {

		final FragmentActivity activity = this.weakActivity.get();

		// let's set the scale of the fragment
		if (position == 0) {
			scale = 1f;
			isBlurred = false;
		} else {
			// Every page except the first starts at 0.8, the same scale a "next" page has at
			// offset 0 in onPageScrolled.
			scale = 0.8f;
			// blur the item
			isBlurred = true;
		}

		// create the account instance
		NetResponse.Account account = null;
		try {
			// A position outside the list gives a null account, so this method returns null
			// instead of throwing.
			account = listItems.get(position);
		} catch (IndexOutOfBoundsException e) {
		}

		if (account != null) {

			AccountParcelable accountParcelable = Utils.createAccountParcelable(
					account, position);

			// let's instantiate an instance of the profile fragment
			return ProfileViewFragment.newInstance(activity,
					position, scale, isBlurred, accountParcelable);
		} else
			return null;
	}

	/**
	 * This method will count the number of the fragment we need to load
	 *
	 * @return the number of our total items
	 */
	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// only animate while offset is within 0...1
		if (positionOffset >= 0 && positionOffset <= 1) {

			// ease the transition by squaring the offset
			positionOffset = positionOffset * positionOffset;

			// get the root layouts
			cur = getRootView(position);
			// getRootView() returns null for a page with no view yet or a position outside the
			// list, so each layout is null-checked before use.
			next = getRootView(position + 1);
			prev = getRootView(position - 1);
			nextnext = getRootView(position + 2);

			if (nextnext != null) {
				ViewHelper.setAlpha(nextnext, minAlpha);
				ViewHelper.setRotationY(nextnext, -minDegree);
			}

			if (cur != null) {
				ViewHelper.setAlpha(cur, maxAlpha - 0.5f * positionOffset);
				// Over a full swipe, cur shrinks from 1 to 0.8 while next grows from 0.8 to 1, so
				// the two pages trade sizes.
				cur.setScaleBoth(1f - 0.19999999f * positionOffset);
				ViewHelper.setRotationY(cur, 0 + 0 * positionOffset);
			}

			if (next != null) {
				ViewHelper.setAlpha(next, minAlpha + 0.5f * positionOffset);
				next.setScaleBoth(0.8f + 0.19999999f * positionOffset);
				ViewHelper.setRotationY(next, -minDegree + 0 * positionOffset);
			}

			if (prev != null) {
				ViewHelper.setAlpha(prev, minAlpha + 0.5f * positionOffset);
				ViewHelper.setRotationY(prev, minDegree + 0 * positionOffset);
			}

			if (swipedLeft) {
				if (next != null) {
					// These replace the rotations set above. next turns from -60 to 0 degrees and
					// cur from 0 to 60 as the offset goes from 0 to 1.
					ViewHelper.setRotationY(next, -minDegree + minDegree * positionOffset);
				}

				if (cur != null) {
					ViewHelper.setRotationY(cur, 0 + minDegree * positionOffset);
				}

			} else {
				if (next != null) {
					ViewHelper.setRotationY(next, -minDegree + minDegree * positionOffset);
				}

				if (cur != null) {
					ViewHelper.setRotationY(cur, 0 + minDegree * positionOffset);
				}

			}
		}
		// After squaring, this holds only when the offset was exactly 1 or larger. cur is not
		// null-checked here.
		if (positionOffset >= 1) {

			ViewHelper.setAlpha(cur, maxAlpha);

		}
	}

	@Override
	public void onPageSelected(int position) {

		if (listItems.isEmpty())
			return;

		// Reselecting the same position also counts as a left swipe.
		if (lastPage <= position) {
			swipedLeft = true;
		} else if (lastPage > position) {
			swipedLeft = false;
		}

		this.lastPage = position;

		// instantiateItem() returns the existing fragment if the pager already holds one for this
		// position. The cast assumes every page is a ProfileViewFragment.
		final ProfileViewFragment fragment = (ProfileViewFragment) this.instantiateItem(
				this.profileViewPager, position);
		final boolean isVoiceGreetingLoaded = fragment.loadVoiceGreeting();
		final CustomWidgetProgressBar voiceGreeting = fragment.getVoiceGreeting();

		if (isVoiceGreetingLoaded) {
			// Each greeting is prepared only once. Calling prepareAsync() on a player that is
			// already prepared throws IllegalStateException.
			if (!voiceGreeting.isPrepared()) {
				voiceGreeting.getMediaPlayer().prepareAsync();
			}
		}

		// let's auto load more profiles if it gets to the third to the last
		// position
		if ((listItems.size() - 3) == position) {
			((LiveChatActivity) this.weakActivity.get()).loadMoreProfiles();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

		// let's stop the playback of the voice greeting
		if (state == ViewPager.SCROLL_STATE_DRAGGING) {

			// When a drag starts, the current page's greeting is stopped through the widget's own
			// click handling rather than by calling the player directly.
			ProfileViewFragment activeFragment = (ProfileViewFragment) this
					.instantiateItem(this.profileViewPager,
							this.profileViewPager.getCurrentItem());
			if (activeFragment != null) {
				if (activeFragment.mediaPlayer != null) {
					if (activeFragment.mediaPlayer.isPlaying()) {
						activeFragment.getVoiceGreeting().performClick();
					}
				}
			}
		}
	}

	/**
	 * This will retrieve the root layout associated with the position of pager
	 * fragment
	 *
	 * @param position
	 *            the index of the root layout
	 * @return the root layout view group
	 */
	private LiveChatLayout getRootView(int position) {
		// Any failure gives null: no view yet, a wrong fragment type, or no R.id.root in the
		// layout.
		try {
			return (LiveChatLayout) ((ProfileViewFragment) this.instantiateItem(
					this.profileViewPager, position)).getView().findViewById(
					R.id.root);
		} catch (Exception e) {
		}
		return null;
	}
}
