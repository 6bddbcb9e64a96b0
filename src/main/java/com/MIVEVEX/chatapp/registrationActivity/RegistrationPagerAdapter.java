/*
 * Supplies the registration pager's pages: position 0 is the gender choice and position 1 the
 * account form, matching the indices those fragments pass to setCurrentItem.
 */
package com.MIVEVEX.chatapp.registrationActivity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.MIVEVEX.chatapp.activities.RegistrationActivity;

public class RegistrationPagerAdapter extends FragmentStatePagerAdapter {
	
	public RegistrationPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int i) {
		Fragment fragment;
		switch (i) {
			case 0 :
				fragment = new Gender();
				break;
			case 1 :
				fragment = new RequiredFields();
				break;
			// Any position other than 0 or 1 yields null, so NUM_PAGE from getCount decides
			// whether such a position is ever requested.
			default:
				fragment = null;
				break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return RegistrationActivity.NUM_PAGE;
	}
}
