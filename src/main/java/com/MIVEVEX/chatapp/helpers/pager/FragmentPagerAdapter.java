/*
 * Keeps one fragment per pager page and finds it again by a tag built from the container id and
 * the page position. instantiateItem and destroyItem queue attach, add and detach on one shared
 * transaction, which whichever of them runs first opens. finishUpdate commits that transaction at
 * once and clears the field, so the next update pass starts a new one.
 */
package com.MIVEVEX.chatapp.helpers.pager;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * One fragment per page. A page's fragment is made once by getItem and is detached, not removed,
 * when the page leaves the pager, so it comes back with its state.
 */
public abstract class FragmentPagerAdapter extends PagerAdapter {

	private final FragmentManager fragmentManager;
	private FragmentTransaction transaction;

	public FragmentPagerAdapter(FragmentManager fm) {
		fragmentManager = fm;
	}

	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (transaction == null) {
			transaction = fragmentManager.beginTransaction();
		}
		// Container id 7 and position 2 give "page:7:2", and the same pair finds the detached
		// fragment again later.
		String tag = "page:" + container.getId() + ":" + position;
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment != null) {
			transaction.attach(fragment);
		} else {
			fragment = getItem(position);
			transaction.add(container.getId(), fragment, tag);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (transaction == null) {
			transaction = fragmentManager.beginTransaction();
		}
		transaction.detach((Fragment) object);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (transaction != null) {
			// The commit is immediate, so the added or attached fragments exist before the pager
			// goes on.
			transaction.commitNowAllowingStateLoss();
			transaction = null;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}
}
