/*
 * Supplies the rows of the listings filter menu from one static array of FilterListItem objects
 * that every adapter instance shares, so selections outlive any one adapter or fragment. Each row
 * is either a section separator or a selectable filter. getView inflates one layout holding both
 * parts and shows one or the other. resetAllList clears every entry's selection, and
 * FilterListFragment reads the same array directly when it builds the listing query.
 */
package com.MIVEVEX.chatapp.activities.listingsActivity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.utils.AutoResizeTextView;

public class FilterListArrayAdapter extends ArrayAdapter<FilterListItem>{
	private static final String TAG = "FilterListArrayAdapter";
	private static final boolean DEBUG = false;

	/**
	 * Row order is fixed by this array, and list positions index straight into it. Separator
	 * entries carry a null container, which later code uses to skip them.
	 */
	static final FilterListItem[] filterItems = { 
		new FilterListItem(FilterListItem.Type.IS_SEPERATOR, "Options", null),
		new FilterListItem(FilterListItem.Type.IS_ITEM, "Sort By", FilterListItem.Container.SORT_BY),
		new FilterListItem(FilterListItem.Type.IS_ITEM, "Reset All Filters", FilterListItem.Container.RESET),
		new FilterListItem(FilterListItem.Type.IS_SEPERATOR, "Filters", null),
		new FilterListItem(FilterListItem.Type.IS_ITEM, "Position", FilterListItem.Container.POSITION),
		new FilterListItem(FilterListItem.Type.IS_ITEM, "Age", FilterListItem.Container.AGE),
		new FilterListItem(FilterListItem.Type.IS_ITEM, "Category", FilterListItem.Container.CATEGORY),
		new FilterListItem(FilterListItem.Type.IS_ITEM, "Open To...", FilterListItem.Container.OPEN_TO),
		new FilterListItem(FilterListItem.Type.IS_ITEM, "Height", FilterListItem.Container.HEIGHT),
		new FilterListItem(FilterListItem.Type.IS_ITEM, "Weight", FilterListItem.Container.WEIGHT),
		new FilterListItem(FilterListItem.Type.IS_ITEM, "Ethnicity", FilterListItem.Container.ETHNICITY),
		new FilterListItem(FilterListItem.Type.IS_ITEM, "Body Hair", FilterListItem.Container.BODY_HAIR),
		new FilterListItem(FilterListItem.Type.IS_ITEM, "Relationship Status", FilterListItem.Container.RELATIONSHIP_STATUS),
	};	
		
	/**
	 * -1 marks "nothing selected". Because the items are static, the change reaches every adapter,
	 * but rows only redraw after notifyDataSetChanged.
	 */
	public static void resetAllList() {
		for (FilterListItem item : filterItems) {
			item.setSelectedOption(-1);
		}
	}

	public FilterListArrayAdapter(Context context) {
		super(context, R.layout.filter_list_item, filterItems);
	}

	/**
	 * Reads from the static array rather than the adapter's own storage; a position outside 0 to
	 * 12 throws ArrayIndexOutOfBoundsException.
	 */
	public FilterListItem getItem(int position) {
		return filterItems[position];
	}
	
	// View Holder
    static public class ViewHolder {
    	public TextView title;
        public LinearLayout item;
        public RelativeLayout separator;
        public TextView separatorTitle;
        public AutoResizeTextView selectedOption;
    }
	
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;

		// Only new rows are inflated; a recycled row brings its holder back from getTag.
		if(convertView == null) {
	        LayoutInflater inflater = (LayoutInflater) getContext()
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = inflater
	                .inflate(R.layout.filter_list_item, parent, false);
	        // Setup ViewHolder and cache views
	        
	        RelativeLayout separator = (RelativeLayout)convertView.findViewById(R.id.filter_list_separator);
	        LinearLayout item = (LinearLayout) convertView.findViewById(R.id.filter_list_item);
            TextView title = (TextView) convertView.findViewById(R.id.filter_list_title);
            TextView separatorTitle = (TextView)convertView.findViewById(R.id.filter_list_separator_title);
            AutoResizeTextView selectedOption = (AutoResizeTextView) convertView.findViewById(R.id.filter_list_selected_option);
            // Keeps a long selection summary on one line inside the row.
            selectedOption.setSingleLine(true);
            
            viewHolder = new ViewHolder();
            viewHolder.title = title;
            viewHolder.item = item;
            viewHolder.separator = separator;
            viewHolder.separatorTitle = separatorTitle;
            viewHolder.selectedOption = selectedOption;
            convertView.setTag(viewHolder);
	    } else {
	        viewHolder = (ViewHolder) convertView.getTag();
	    }
		
		// object item based on the position
        FilterListItem listItem = getItem(position);

        // assign values if the object is not null
        if (listItem != null) {
        	// Both titles get the text because every row contains both an item part and a
        	// separator part; visibility below decides which one is shown.
        	viewHolder.title.setText(listItem.getTitle());
        	viewHolder.separatorTitle.setText(listItem.getTitle());
        	
        	if (listItem.getType() == FilterListItem.Type.IS_ITEM) {
        		viewHolder.item.setVisibility(View.VISIBLE); 
        		viewHolder.separator.setVisibility(View.GONE);

        	} else {
        		viewHolder.item.setVisibility(View.GONE);
        		viewHolder.separator.setVisibility(View.VISIBLE);
        	}
        	
        	// A null or blank summary clears the text explicitly, so a recycled row does not keep
        	// the previous row's selection.
        	if (listItem.getSelectedOptionString() == null || listItem.getSelectedOptionString().trim().length() == 0) {
        		viewHolder.selectedOption.setText(null);

        	} else {
        		viewHolder.selectedOption.setText(listItem.getSelectedOptionString());
        		viewHolder.selectedOption.setMinTextSize(viewHolder.selectedOption.getTextSize());
        	}
        }

		return convertView;
	}	
}
