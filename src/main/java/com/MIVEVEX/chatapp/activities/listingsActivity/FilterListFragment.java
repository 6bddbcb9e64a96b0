/*
 * Shows the filter menu and turns a click into one of two actions. It either opens a detail page
 * (a range page or a multiple-choice options page), added over the hidden list on the back stack,
 * or resets all filters. When the list becomes visible again and filtersAreModified is set, it
 * collects the selections from the shared filter items into request parameters. It hands those to
 * ListingsActivity and, outside map view, reloads the first page of listings. The flag is cleared
 * on each click and is left for the option pages to set.
 */
package com.MIVEVEX.chatapp.activities.listingsActivity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.serverUtilities.GetAccountListingsTask;
import com.MIVEVEX.chatapp.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class FilterListFragment extends ListFragment {
	private static final String TAG = "FilterListFragment";
	private static final boolean DEBUG = false;
	/**
	 * Static and volatile so the option pages can mark a change that this list checks when it
	 * reappears.
	 */
	public static volatile boolean filtersAreModified = false;


	public FilterListFragment() {

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.filter_list_fragment, null);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		FragmentActivity activity = getActivity();
		// The adapter is only attached while the fragment is added to a live activity.
		if (this.isAdded() && activity != null) {
			setListAdapter(new FilterListArrayAdapter(getActivity()));
		}
	}

	/**
	 * filtersAreModified is cleared first, so returning from a page where nothing changed does not
	 * trigger a reload.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		// handled when the array adapter is modified
		filtersAreModified = false;
		
		// Get the detailed Filter List Item
		FilterListItem filterListItem = (FilterListItem) getListAdapter().getItem(position);

		// prepare the argument to be passed
		Bundle args = new Bundle(1);
		// Separators have no container, so their argument bundle stays empty.
		if (filterListItem.getContainer() != null) {
			args.putInt("container", filterListItem.getContainer().getValue());
		}

		if (filterListItem.getChoice() == FilterOptionsItem.Type.RANGE) {
			// RANGE
			RangeFragment fragment = new RangeFragment();
			fragment.setArguments(args);

			// When no options are registered for the container, no page is opened and the new
			// fragment is simply dropped.
			FilterOptionsItem[] filterOptionsItems = FilterOptionsArrayAdapter.Options.get(filterListItem.getContainer());
			if (filterOptionsItems == null) {
				return;
			}
			// the range page takes the list's place; back brings the list again
			getFragmentManager().beginTransaction().hide(this).add(R.id.filter_container, fragment).addToBackStack(null).commit();
			
		} else if (filterListItem.getChoice() == FilterOptionsItem.Type.NONE) {

			FilterListItem.Container container = filterListItem.getContainer();
			if (container != null) {
				 switch(container) {
				   // Reset clears both option and list selections and then re-selects the first
				   // SORT_BY option as the simple default. It redraws the rows, clears the
				   // activity's parameters and, unless in map view, reloads listings without
				   // filters.
				   case RESET:
					   Log.d(TAG, "reset reset");
					   FilterOptionsArrayAdapter.resetAllOptions();
					   FilterListArrayAdapter.resetAllList();
					   FilterOptionsItem filterOptionItem =
							   FilterOptionsArrayAdapter.Options.get(FilterListItem.Container.SORT_BY)[0];
					   if (filterOptionItem != null) {
						   //set default as simple
						   filterOptionItem.setSelectedSimple(true);
					   }
					   ((FilterListArrayAdapter) getListAdapter()).notifyDataSetChanged();
					   
					   ListingsActivity activity = (ListingsActivity) getActivity();
					   if (this.isAdded() && activity != null) {
						   activity.setParams(null);
						   if (!ListingsActivity.isMapView) {
							   GetAccountListingsTask task = new GetAccountListingsTask(true, activity);
							   task.setParams(null);
							   // Passes 0 and the activity's grid page size, so the unfiltered
							   // results start from the top.
							   task.execute(0, activity.getGridItemPerPage());
						   }
					   }
					 break;
				   default:
				     break;
				 }
			}			
			
		} else {
			// MULTIPLE
			FilterOptionsFragment fragment = new FilterOptionsFragment();

			fragment.setArguments(args);

			FilterOptionsItem[] filterOptionsItems = FilterOptionsArrayAdapter.Options.get(filterListItem.getContainer());
			if (filterOptionsItems == null) {
				return;
			}
			getFragmentManager().beginTransaction().hide(this).add(R.id.filter_container, fragment).addToBackStack(null).commit();
		}
	}
	
	/**
	 * Rows are refreshed on every hide or show, so summaries reflect choices made on a detail
	 * page.
	 */
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// update the listview if modified
		((FilterListArrayAdapter) getListAdapter()).notifyDataSetChanged();
		
		Log.d(TAG, "[filter] filtersAreModified: " + filtersAreModified);
		if (!hidden && filtersAreModified) {
			//When filter list is shown and the array adapter is modified, update the listing
			HashMap<String,String> params = new HashMap<String, String> ();
			
			// Builds one parameter per filter from the shared static items; separators, which have
			// no container, are skipped.
			for (FilterListItem item : FilterListArrayAdapter.filterItems) {
				if (item.getContainer() != null) {
					String name = item.getContainer().getName();											
					
					// Sort and position selections are turned into strings by FilterListItem's
					// converters; other single-choice filters send their selection number as text.
					if ((item.getContainer() == FilterListItem.Container.SORT_BY) && (name != null)) {
						params.put(name, FilterListItem.convertSortByToString(item.getSelectedOptions()));
						
					} else if (item.getContainer() == FilterListItem.Container.POSITION) {
						params.put(name, FilterListItem.convertPositionToString(item.getSelectedOptions()));
						
					} else if (item.getContainer() == FilterListItem.Container.AGE) {
						// Range filters keep their min and max on the single option at index 0,
						// and add a from/to pair only when isRangeSet reports a chosen range.
						FilterOptionsItem optionItem = item.getOptions()[0];
						if (optionItem != null && optionItem.isRangeSet()) {
							params.put("age_from", Integer.toString(optionItem.getSelectedMin()));
							params.put("age_to", Integer.toString(optionItem.getSelectedMax()));
						}
						
					} else if (item.getContainer() == FilterListItem.Container.HEIGHT) {
						FilterOptionsItem optionItem = item.getOptions()[0];
						if (optionItem != null && optionItem.isRangeSet()) {
							params.put("height_from", Integer.toString(optionItem.getSelectedMin()));
							params.put("height_to", Integer.toString(optionItem.getSelectedMax()));
						}
						
					} else if (item.getContainer() == FilterListItem.Container.WEIGHT) {
						FilterOptionsItem optionItemWeight = item.getOptions()[0];
						if (optionItemWeight != null && optionItemWeight.isRangeSet()) {
							// getSelectedMin and getSelectedMax returns 'kg' in INTEGERS.
							// to change to 'g', use this below
							params.put("weight_from", Integer.toString(Utils.convertKGtoG(optionItemWeight.getSelectedMin())));
							params.put("weight_to", Integer.toString(Utils.convertKGtoG(optionItemWeight.getSelectedMax())));
						}
						
					} else if (name != null) {
						params.put(name, Integer.toString(item.getSelectedOptions()));
					}
				}
			}

			ListingsActivity activity = (ListingsActivity) getActivity();
			if (this.isAdded() && activity != null) {		
				activity.setParams(params);
				// In map view the parameters are only stored on the activity, and no listing
				// request is started here.
				if (!ListingsActivity.isMapView) {
					GetAccountListingsTask task = new GetAccountListingsTask(true, activity);
					task.setParams(params);
					task.execute(0, activity.getGridItemPerPage());
				}	
			}			
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
