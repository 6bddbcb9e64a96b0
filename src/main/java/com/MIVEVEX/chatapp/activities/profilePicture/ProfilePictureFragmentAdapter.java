/*
 * Builds one ProfilePictureFragment per profile picture of an account, ordered by the pictures'
 * order numbers. The constructor sorts the account's pictures ascending and copies each order
 * number into pictureOrders. That list then drives both the page count and the order handed to
 * each page. getItemPosition also calls update on each page the pager checks, which is how the
 * pages load their images.
 */
package com.MIVEVEX.chatapp.activities.profilePicture;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.MIVEVEX.chatapp.helpers.pager.FragmentPagerAdapter;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.services.NetResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProfilePictureFragmentAdapter extends FragmentPagerAdapter {
    private static final boolean DEBUG = false;
    private static final String TAG = "ProfilePictureFragmentAdapter";
    private List<Integer> pictureOrders;
    private Context context;
    private String userID;
    public final AccountParcelable accountParcelable;

    public ProfilePictureFragmentAdapter(Context context, FragmentManager fm, AccountParcelable accountParcelable) {
        super(fm);
        this.pictureOrders = new ArrayList<Integer>();
        this.context = context;
        List<NetResponse.Account.Profile_pic> picturesOrder = accountParcelable.getProfilePictures();
        Collections.sort(picturesOrder, NetResponse.Account.Profile_pic.Comparators.ORDER_ASC);
        if (picturesOrder != null && picturesOrder.size() > 0) {
            for (NetResponse.Account.Profile_pic order : picturesOrder) {
                int value;
                try {
                    // An order that cannot be parsed is stored as -1 so its page still exists;
                    // ProfilePictureFragment then skips loading a public picture for it.
                    value = order.getOrder();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    value = -1;
                }
                pictureOrders.add(value);
            }
        }
        this.userID = accountParcelable.getAccountID();
        this.accountParcelable = accountParcelable;
    }

    @Override
    public Fragment getItem(int position) {
        Log.d(TAG, "picturesOrder.length: " + position);
        // getItem is called to instantiate the position which in this case is also their fragment position
        return ProfilePictureFragment.newInstance(context, pictureOrders.get(position), accountParcelable);
    }

    @Override
    public int getCount() {
        if(pictureOrders.size() == 0){
            return 0;
        }else{
                return pictureOrders.size();
        }
    }

    public interface UpdateableFragment {
        public void update();
    }

    @Override
    public int getItemPosition(Object object) {
        // let updateable fragments refresh their content
        if (object instanceof UpdateableFragment) {
            ((UpdateableFragment) object).update();
        }

        // update runs on every getItemPosition query, before the superclass decides the page's
        // position.
        return super.getItemPosition(object);
    }

    public List<Integer> getPictureOrders() {
        return pictureOrders;
    }

    /**
     * Returns the pager position of the first order above 5, or -1 if there is none: for orders
     * [1, 2, 6, 7] it returns 2.
     */
    public int getPrivatePosition(){
        int index = -1;
        for(int i : pictureOrders){
            if(i > 5){
                return pictureOrders.indexOf(i);
            }
        }
        return index;
    }
}
