package com.MIVEVEX.chatapp.activities.listingsActivity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.MIVEVEX.QuestChatApp.R;

/**
 * Lists the options of one container, passed under the "container" argument as its int value.
 */
public class FilterOptionsFragment extends ListFragment {
    private static final String TAG = "FilterOptionsFragment";
    private static final boolean DEBUG = false;

    FilterListItem.Container container = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();

        // getArguments must be non-null here. A missing key gives -1 and leaves container null.
        int value = args.getInt("container", -1);
        if (DEBUG) Log.d(TAG, "container: " + value);
        if (value != -1) {
            container = FilterListItem.Container.findByValue(value);
        }
        if (DEBUG) Log.d(TAG, "Container: " + container);

        // We should always have something (if we don't, this fragment
        // should not exist.
        FragmentActivity a = getActivity();
        // The adapter is set only while the fragment is attached to an activity.
        if (isAdded() && a != null) {
            if (DEBUG) Log.d(TAG, "Options.get("+container+"): " + FilterOptionsArrayAdapter.Options.get(container));
            setListAdapter(new FilterOptionsArrayAdapter(getActivity(), FilterOptionsArrayAdapter.Options.get(container)));
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (DEBUG) Log.d(TAG, "tapped item in FilterOptionsFragment");

        TextView titleView = (TextView) v.findViewById(R.id.filter_list_title);
        if (DEBUG) Log.d(TAG, "onListItemClick: titleView.getText(): " + titleView.getText().toString());
        if (DEBUG) Log.d(TAG, "onListItemClick: position: " + position);
        // The container must have an entry in FilterListArrayAdapter.filterItems, because listItem
        // is dereferenced below.
        FilterListItem listItem = FilterListItem.findByContainer(FilterListArrayAdapter.filterItems, container);
        if (DEBUG) Log.d(TAG, "listItem: " + listItem);

        FilterOptionsArrayAdapter adapter = (FilterOptionsArrayAdapter) getListAdapter();
        FilterOptionsItem item = adapter.getItem(position);
        if (DEBUG) Log.d(TAG, "item: " +item);

        boolean changed = false;
        if (item.isSingleChoice()) {
            if (DEBUG) Log.d(TAG, "singleChoice");

            // allow only a single option to be selected; tapping an
            // already selected item does not deselect it.
            if (! item.isSelected()) changed = item.setSelected(true);
        } else if (item.isMultipleChoice()) {
            if (DEBUG) Log.d(TAG, "multipleChoice");
            // If any item is clicked, we toggle it's checkbox.
            // We allow multiple selections, and we allow any selected item
            // to be deselected.
            if (item.isSelected()) {
                changed = item.setSelected(false);
            } else {
                changed = item.setSelected(true);
            }
        }
        // save the changed bool on FilterListFragment
        // this will be used to determine if the filter options actually changed
        // in order to allow a listings refresh; a later tap that changes nothing keeps it set
        if (changed) FilterListFragment.filtersAreModified = true;
        if (DEBUG) Log.d(TAG, "filters modified? " + FilterListFragment.filtersAreModified);

        // Recomputed so that listItem's selectedOption matches the flags just changed, before its
        // summary string is read.
        int selectedOptions = listItem.getSelectedOptions();
        if (DEBUG) Log.d(TAG, "listItem.getSelectedOptions(): " + selectedOptions);

        if (! item.isSingleChoice()) {
            if (! item.isMultipleChoice()) {
                if (DEBUG) Log.d(TAG, "*** neither single or mult choice ***");
            }
        }

        if (DEBUG) Log.d(TAG, "listItem.selectedOption 1: " + listItem.getSelectedOptionString());

        if (DEBUG) Log.d(TAG, "options toString: " + item.toString());

        // Redraws the list so the checkboxes reflect the new selection.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (DEBUG) Log.d(TAG, "filter options - onHiddenChanged()");
        super.onHiddenChanged(hidden);
    }
}
