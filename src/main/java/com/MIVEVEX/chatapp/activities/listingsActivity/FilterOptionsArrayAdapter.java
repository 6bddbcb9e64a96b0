/*
 * Builds the option items for every filter category once, at class load, and exposes them through
 * the read-only Options map keyed by Container; it also renders one such array as a list of titles
 * with a check image. The items are static, so every adapter, FilterListItem and fragment that
 * looks a category up works on the same objects and sees the same selection. Multi-choice labels
 * come from the values of each model class's ENTRIES map. SORT_BY gets two fixed labels with
 * Online selected, and AGE, HEIGHT and WEIGHT get one item each to hold a range. resetAllOptions
 * clears selection and bounds on all of them.
 */
package com.MIVEVEX.chatapp.activities.listingsActivity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.model.BodyHairValues;
import com.MIVEVEX.chatapp.model.CategoryValues;
import com.MIVEVEX.chatapp.model.EthnicityValues;
import com.MIVEVEX.chatapp.model.OpenToValues;
import com.MIVEVEX.chatapp.model.PositionValues;
import com.MIVEVEX.chatapp.model.RelationshipStatusValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterOptionsArrayAdapter extends ArrayAdapter<FilterOptionsItem> {
    private FilterOptionsItem[] options;

    static final FilterOptionsItem[] optionsSortBy;
    static final FilterOptionsItem[] optionsPosition;
    static final FilterOptionsItem[] optionsAge;
    static final FilterOptionsItem[] optionsCategory;
    static final FilterOptionsItem[] optionsOpenTo;
    static final FilterOptionsItem[] optionsHeight;
    static final FilterOptionsItem[] optionsWeight;
    static final FilterOptionsItem[] optionsEthnicity;
    static final FilterOptionsItem[] optionsBodyHair;
    static final FilterOptionsItem[] optionsRelationshipStatus;

    static {
        // Sort By - sort_by
        List<FilterOptionsItem> sortByArray = new ArrayList<>();
        // Online starts selected so SORT_BY has a value before any tap; resetAllOptions later
        // clears it too.
        FilterOptionsItem online = new FilterOptionsItem("Online", FilterListItem.Container.SORT_BY);
        online.setSelectedSimple(true); // sort_by items are SINGLE choice selection.
        sortByArray.add(online);
        sortByArray.add(new FilterOptionsItem("Distance", FilterListItem.Container.SORT_BY));
        optionsSortBy = sortByArray.toArray(new FilterOptionsItem[sortByArray.size()]);

        // position - position
        List<FilterOptionsItem> positionArray = new ArrayList<>();
        // Only the labels of ENTRIES are used, in that map's iteration order, which sets the row
        // order.
        for (String positionValue : PositionValues.ENTRIES.values()) {
            positionArray.add(new FilterOptionsItem(positionValue, FilterListItem.Container.POSITION));
        }
        optionsPosition = positionArray.toArray(new FilterOptionsItem[positionArray.size()]);

        // category - category
        List<FilterOptionsItem> categoryArray = new ArrayList<>();
        for (String categoryValue : CategoryValues.ENTRIES.values()) {
            categoryArray.add(new FilterOptionsItem(categoryValue, FilterListItem.Container.CATEGORY));
        }
        optionsCategory = categoryArray.toArray(new FilterOptionsItem[categoryArray.size()]);

        // opento - open_to
        List<FilterOptionsItem> opentoArray = new ArrayList<>();
        for (String opentoValue : OpenToValues.ENTRIES.values()) {
            opentoArray.add(new FilterOptionsItem(opentoValue, FilterListItem.Container.OPEN_TO));
        }
        optionsOpenTo = opentoArray.toArray(new FilterOptionsItem[opentoArray.size()]);

        // ethnicity - ethnicity
        List<FilterOptionsItem> ethnicityArray = new ArrayList<>();
        for (String ethnicityValue : EthnicityValues.ENTRIES.values()) {
            ethnicityArray.add(new FilterOptionsItem(ethnicityValue, FilterListItem.Container.ETHNICITY));
        }
        optionsEthnicity = ethnicityArray.toArray(new FilterOptionsItem[ethnicityArray.size()]);

        // body hair - body_hair
        List<FilterOptionsItem> bodyHairArray = new ArrayList<>();
        for (String value : BodyHairValues.ENTRIES.values()) {
            bodyHairArray.add(new FilterOptionsItem(value, FilterListItem.Container.BODY_HAIR));
        }
        optionsBodyHair = bodyHairArray.toArray(new FilterOptionsItem[bodyHairArray.size()]);

        // RELATIONSHIP STATUS - relationship_status
        List<FilterOptionsItem> relationshipArray = new ArrayList<>();
        for (String relationshipValue : RelationshipStatusValues.ENTRIES.values()) {
            relationshipArray.add(new FilterOptionsItem(relationshipValue, FilterListItem.Container.RELATIONSHIP_STATUS));
        }
        optionsRelationshipStatus = relationshipArray.toArray(new FilterOptionsItem[relationshipArray.size()]);

        // age, height and weight have a single item each; they are
        // FilterOptionsItem.Type RANGE and hold the selected min/max
        List<FilterOptionsItem> ageArray = new ArrayList<>();
        // One item per range category; FilterListItem reads its bounds from index 0 of these
        // arrays.
        ageArray.add(new FilterOptionsItem("Age", FilterListItem.Container.AGE));
        optionsAge = ageArray.toArray(new FilterOptionsItem[ageArray.size()]);

        List<FilterOptionsItem> heightArray = new ArrayList<>();
        // this might need to be called Min/Max to reuse this dialog
        heightArray.add(new FilterOptionsItem("Height", FilterListItem.Container.HEIGHT));
        optionsHeight = heightArray.toArray(new FilterOptionsItem[heightArray.size()]);

        List<FilterOptionsItem> weightArray = new ArrayList<>();
        weightArray.add(new FilterOptionsItem("Weight", FilterListItem.Container.WEIGHT));
        optionsWeight = weightArray.toArray(new FilterOptionsItem[weightArray.size()]);
    }

    /**
     * Static fields and the static block run in textual order, so this map must stay below the
     * block; placed above it, every put would store null.
     */
    @SuppressWarnings("serial")
    public final static Map<FilterListItem.Container, FilterOptionsItem[]> Options =
            Collections.unmodifiableMap(new HashMap<FilterListItem.Container, FilterOptionsItem[]>() {
        {
            // RESET has no entry, so Options.get(RESET) is null, which FilterListItem treats as a
            // category without options.
            put(FilterListItem.Container.SORT_BY, optionsSortBy);
            put(FilterListItem.Container.POSITION, optionsPosition);
            put(FilterListItem.Container.CATEGORY, optionsCategory);
            put(FilterListItem.Container.OPEN_TO, optionsOpenTo);
            put(FilterListItem.Container.ETHNICITY, optionsEthnicity);
            put(FilterListItem.Container.BODY_HAIR, optionsBodyHair);
            put(FilterListItem.Container.RELATIONSHIP_STATUS, optionsRelationshipStatus);
            put(FilterListItem.Container.AGE, optionsAge);
            put(FilterListItem.Container.HEIGHT, optionsHeight);
            put(FilterListItem.Container.WEIGHT, optionsWeight);
        }});

    /**
     * Clears every item of every category, including the preselected Online, so after a reset
     * SORT_BY has nothing selected until a tap.
     */
    public static void resetAllOptions() {
        // iterate over the options hash map and reset isSelected values
        for (Map.Entry<FilterListItem.Container, FilterOptionsItem[]> entry : Options.entrySet()) {
            FilterListItem.Container key = entry.getKey();
            FilterOptionsItem[] arr_value = entry.getValue();
            for (FilterOptionsItem f : arr_value) {
                f.setSelected(false);
                // Range bounds are cleared along with the flag, on all items, not only on the
                // range ones.
                f.setSelectedMin(null);
                f.setSelectedMax(null);
            }
        }
    }

    /**
     * Reads straight from the shared array, so the item returned is the same object whose
     * selection FilterListItem inspects.
     */
    @Override
    public FilterOptionsItem getItem(int position) {
        return this.options[position];
    }

    /**
     * The same array backs both this.options and the base adapter, so the row count and getItem
     * agree.
     */
    public FilterOptionsArrayAdapter(Context context, FilterOptionsItem[] options) {
        super(context, R.layout.filter_list_item, options);

        this.options = options;
    }

    /**
     * Holds the three views of a row so they are looked up once per inflated view.
     */
    public static class ViewHolder {
        public TextView            title;
        public RelativeLayout      item;
        public ImageView          checkbox;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // A row is inflated and its views looked up only when there is no recycled view; the
            // holder kept in the tag spares later findViewById calls.
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.filter_options_item, parent, false);

            RelativeLayout item = (RelativeLayout) convertView.findViewById(R.id.filter_list_item);
            TextView title = (TextView) convertView.findViewById(R.id.filter_list_title);
            ImageView checkbox = (ImageView) convertView.findViewById(R.id.filter_option_check_box);

            holder = new ViewHolder();
            holder.title        = title;
            holder.item         = item;
            holder.checkbox        = checkbox;

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FilterOptionsItem option = getItem(position);

        if (option != null) {
            // The check image is set in both directions because a recycled row may still show the
            // previous item's state.
            holder.title.setText(option.getTitle());
            if (option.isSelected()) {
                holder.checkbox.setVisibility(View.VISIBLE);
            } else {
                holder.checkbox.setVisibility(View.GONE);
            }
        }

        return convertView;
    }
}
