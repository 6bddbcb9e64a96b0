/*
 * Feeds a ViewPager with one ProfileViewFragment per account in a shared list, each built from the
 * account settings stored on the adapter. getCount keeps a cached size and notifies the pager when
 * the list size changes. getItemPosition answers POSITION_NONE, so every notification makes the
 * pager rebuild all pages. remove drops a page by destroying it, deleting its entry from the list
 * and removing the fragment from its manager.
 */
package com.MIVEVEX.chatapp.activities.profileActivity;

import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.services.NetResponse;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class ProfileViewAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = "ProfileViewAdapter";
    private final WeakReference<FragmentActivity> weakActivity;
    private final FragmentManager fm;
    private final LinkedList<NetResponse.Account> items;
    private String accountID = null;
    private String accountType = null;
    private AccountParcelable accountParcelable;
    private int itemCount = 0;
    private boolean useSearchResults;

    public void setAccount(AccountParcelable accountParcelable){
        this.accountParcelable = accountParcelable;
    }

    public void setAccount(String accountID, String accountType) {
        this.accountID = accountID;
        this.accountType = accountType;
    }

    public void setUseSearchResults(boolean useSearchResults) {
        this.useSearchResults = useSearchResults;
    }

    public ProfileViewAdapter(FragmentActivity activity, FragmentManager fm, LinkedList<NetResponse.Account> items) {
        super(fm);
        this.weakActivity = new WeakReference<FragmentActivity>(activity);
        this.fm = fm;
        this.items = items;
    }

    /**
     * The account fields and useSearchResults are read at creation time, so the setters affect
     * only pages created afterwards; if the activity is already gone, null is passed.
     */
    @Override
    public Fragment getItem(int position) {
        return ProfileViewFragment.newInstance(weakActivity.get(), position , accountID, accountType, useSearchResults, accountParcelable);
    }

    public void remove(ViewGroup container, int position, Object o) {
        destroyItem(container, position, o);

        if (items != null) {
            Log.d(TAG, "destroyItem position: " + position);
            items.remove(position);
        }
        // getCount now reflects the shorter list: removing position 2 of three items leaves two,
        // and since 2 <= 2 the fragment is removed from its manager.
        if (position <= getCount()) {
            FragmentManager localFM = ((Fragment)o).getFragmentManager();
            FragmentTransaction trans = localFM.beginTransaction();
            trans.remove((Fragment)o);
            trans.commit();
        }

    }

    @Override
    public int getCount() {
        int size = 0;
        if (items != null) {
            int changedItemSize = items.size();
            // itemCount is updated before notifyDataSetChanged, so a getCount call made during
            // that notification sees equal sizes and does not notify again; a list shrinking from
            // 5 to 4 triggers one notification.
            if (changedItemSize != itemCount) {
                Log.e("My Debugging", "Item count has changed to :" + String.valueOf(changedItemSize));
                itemCount = changedItemSize;
                this.notifyDataSetChanged();
            }
            size = changedItemSize;
        }
        return size;
    }

    public Fragment getActiveFragment(ViewPager container, int position) {
        // a state adapter tags none of its fragments: it hands back the one it holds for the page
        return (Fragment) instantiateItem(container, position);
    }

    private static String makeFragmentName(int viewId, int index) {
        return "android:switcher:" + viewId + ":" + index;
    }

    /**
     * POSITION_NONE marks every page as stale, so after each change the pager recreates all
     * fragments through getItem.
     */
    @Override
    public int getItemPosition(Object object){
        return POSITION_NONE;
    }
}
