/*
 * Shows a two-thumb range slider for one filter, chosen by the "container" argument, and takes
 * that filter's option item from the static FilterOptionsArrayAdapter.Options table. The slider is
 * built with the item's bounds and starts at its saved selection. Every move writes the new range
 * back into that shared item, refreshes the min and max labels, and marks the filters as modified
 * for FilterListFragment.
 */
package com.MIVEVEX.chatapp.activities.listingsActivity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.helpers.RangeSeekBar;

public class RangeFragment extends Fragment {
	
	protected static final String TAG = "RangeFragment";

	private static final boolean DEBUG = false;

	private FilterListItem.Container fcontainer;
	
	private FilterOptionsItem filterOptionsItem;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
    	super.onHiddenChanged(hidden);
    }
	
    @SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//what container are we creating
		int container_ = this.getArguments().getInt("container", -1);
		// -1 marks a missing argument; only other values are converted to a container.
		if(container_!=-1){
			fcontainer = FilterListItem.Container.findByValue(container_);
		}
		
		// Only the first option of the container is used; because it is the object held in
		// Options, edits made here outlive this fragment.
		filterOptionsItem = FilterOptionsArrayAdapter.Options.get(fcontainer)[0];
		
		RangeSeekBar<Integer> seekBar;
			
		View convertView = inflater.inflate(R.layout.range_fragment, container, false);

		LinearLayout seekContainer = (LinearLayout) convertView.findViewById(R.id.filter_range_seekbar);
		final TextView min = (TextView) convertView.findViewById(R.id.filter_range_min);
		final TextView max = (TextView) convertView.findViewById(R.id.filter_range_max);
			
	    
	    //set textview
	    min.setText(filterOptionsItem.getSelectedMinString());
	    max.setText(filterOptionsItem.getSelectedMaxString());
	    
	    
			
		seekBar = new RangeSeekBar<Integer>(filterOptionsItem.getMin() ,filterOptionsItem.getMax() ,getActivity());
		//could change the panel on the fly while its being dragged 
		seekBar.setNotifyWhileDragging(true);
		seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
				filterOptionsItem.setSelectedMin(minValue);
				filterOptionsItem.setSelectedMax(maxValue);
				min.setText(filterOptionsItem.getSelectedMinString());
			    max.setText(filterOptionsItem.getSelectedMaxString());
			    
			    // A static flag, so FilterListFragment sees any range change without holding a
			    // reference to this fragment.
			    FilterListFragment.filtersAreModified = true;
			    
			    
			}
		});
		
		// The saved selection is applied after the bounds are fixed, so the thumbs start where the
		// user left them.
		seekBar.setSelectedMinValue(filterOptionsItem.getSelectedMin());
		seekBar.setSelectedMaxValue(filterOptionsItem.getSelectedMax());
		seekContainer.addView(seekBar);
		seekContainer.setVisibility(View.VISIBLE);
			
		return convertView;
	}
}
