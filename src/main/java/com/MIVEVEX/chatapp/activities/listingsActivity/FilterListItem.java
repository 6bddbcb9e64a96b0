/*
 * Describes one row of the filter list, either a separator or an item bound to a filter category
 * (Container), and translates that category's option selection into a stored int and back into
 * display text. getChoice looks the category up in the static Choice table to tell single,
 * multiple, range or reset style. getSelectedOptions reads the shared option arrays held in
 * FilterOptionsArrayAdapter.Options, gathers the titles of the selected ones and converts them
 * through the model value classes into selectedOption. getSelectedOptionString later turns that
 * value back into a label. Since those option arrays are static and shared, selectedOption only
 * reflects taps after getSelectedOptions runs again or setSelectedOption is called.
 */
package com.MIVEVEX.chatapp.activities.listingsActivity;

import android.text.TextUtils;
import android.util.Log;

import com.MIVEVEX.chatapp.model.BodyHairValues;
import com.MIVEVEX.chatapp.model.CategoryValues;
import com.MIVEVEX.chatapp.model.EthnicityValues;
import com.MIVEVEX.chatapp.model.OpenToValues;
import com.MIVEVEX.chatapp.model.PositionValues;
import com.MIVEVEX.chatapp.model.RelationshipStatusValues;
import com.MIVEVEX.chatapp.model.SortByValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FilterListItem {
    private static final String TAG = "FilterListItem";
    private static final boolean DEBUG = false;

    enum Type {
        IS_SEPERATOR,
        IS_ITEM
    }

    /**
     * Each filter category carries an int that findByValue maps back to the constant, and a
     * lower-case key; RESET is the reset row and has a null key.
     */
    enum Container {
        SORT_BY(1, "sort_by"),
        POSITION(2, "position"),
        AGE(3, "age"),
        CATEGORY(4, "category"),
        OPEN_TO(5, "open_to"),
        HEIGHT(6, "height"),
        WEIGHT(7, "weight"),
        ETHNICITY(8, "ethnicity"),
        BODY_HAIR(9, "body_hair"),
        RELATIONSHIP_STATUS(10, "relationship_status"),
        RESET(11, null);

        private final int value;
        private final String name;

        private Container(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {return this.value;}

        public String getName() {return this.name;}

        /**
         * Linear scan over all constants; a value with no match, such as 0 or 12, gives null.
         */
        public static Container findByValue(int value) {
            for (Container e : values()) {
                if (e.getValue() == value)
                    return e;
            }

            return null;
        }
    }

    public static final String AGE_FROM = "age_from";
    public static final String AGE_TO = "age_to";
    public static final String HEIGHT_FROM = "height_from";
    public static final String HEIGHT_TO = "height_to";
    public static final String WEIGHT_FROM = "weight_from";
    public static final String WEIGHT_TO = "weight_to";

    private final Type type;
    private final String title;
    private final Container container;
    // see getSelectedOptions()
    private int selectedOption = -1;

    public FilterListItem(Type type, String title, Container container) {
        this.type = type;
        this.title = title;
        this.container = container;
    }

    public Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the type of selection for options
     * ONE
     * MULTIPLE
     * RANGE
     * NONE = reset button
     *
     * @return the Type
     */
    @SuppressWarnings("unchecked")
    public FilterOptionsItem.Type getChoice() {
        // Tests the four arrays of Choice in the order ONE, MULTIPLE, RANGE, NONE; every Container
        // appears in exactly one of them, so the order does not change the answer. For HEIGHT the
        // first two checks fail and the RANGE array matches. Only a null container falls through
        // to null, since contains(null) is false for all four arrays.
        Container[] oneResults;
        Container[] multResults;
        Container[] rangeResults;
        Container[] resetResults;

        Map<FilterOptionsItem.Type, Container[]> choice = Choice;

        oneResults = choice.get(FilterOptionsItem.Type.ONE);
        multResults = choice.get(FilterOptionsItem.Type.MULTIPLE);
        rangeResults = choice.get(FilterOptionsItem.Type.RANGE);
        resetResults = choice.get(FilterOptionsItem.Type.NONE);

        if (Arrays.asList(oneResults).contains(container))
            return FilterOptionsItem.Type.ONE;

        if (Arrays.asList(multResults).contains(container))
            return FilterOptionsItem.Type.MULTIPLE;

        if (Arrays.asList(rangeResults).contains(container))
            return FilterOptionsItem.Type.RANGE;

        if (Arrays.asList(resetResults).contains(container))
            return FilterOptionsItem.Type.NONE;

        return null;
    }

    /**
     * We have a data structure that contains the Enum types for each Filter list item
     * and they associated Types (i.e. single select, multiple, etc)
     */
    @SuppressWarnings("serial")
    public static final Map<FilterOptionsItem.Type, Container[]> Choice // FilterItem types and their options choice
                = Collections.unmodifiableMap(new HashMap<FilterOptionsItem.Type, Container[]>() {
            {
                // All eleven Container constants are listed exactly once across these four arrays;
                // a new constant must be added here or getChoice returns null for it. The map is
                // read-only, but the arrays it holds can still be altered in place.
                put(FilterOptionsItem.Type.ONE, new Container[]{Container.SORT_BY});
                put(FilterOptionsItem.Type.MULTIPLE, new Container[]{Container.POSITION, Container.CATEGORY, Container.OPEN_TO, Container.ETHNICITY, Container.BODY_HAIR, Container.RELATIONSHIP_STATUS});
                put(FilterOptionsItem.Type.RANGE, new Container[]{Container.AGE, Container.HEIGHT, Container.WEIGHT});
                put(FilterOptionsItem.Type.NONE, new Container[]{Container.RESET});
            }
        });

    public Container getContainer() {
        return container;
    }

    /**
     * Computes the option value from the currently selected options.
     *
     * @return selected option
     */
    public int getSelectedOptions() {
        int result = -1;

        if (DEBUG) Log.d(TAG, "getting selected options for: " + container);

        // Reset before the lookup so a category without options, such as RESET, returns -1 rather
        // than an older value.
        selectedOption = -1;
        List<String> selection = new ArrayList<>();
        String selectedString = null;

        FilterOptionsItem[] options = FilterOptionsArrayAdapter.Options.get(container);
        if (options == null)
            return selectedOption;

        // Collects every selected title; selectedString ends as the last selected one, which for
        // the single-choice SORT_BY row is the only one.
        for (FilterOptionsItem f : options) {
            // if one is selected do something with it.
            if (f.isSelected()) {
                if (DEBUG) Log.d(TAG, container + "  |  " + f.getTitle() + " is selected");
                selection.add(f.getTitle());
                selectedString = f.getTitle();
            }
        }

        Set<String> hs = null;

        // Never reached with a null container, because Options.get(null) returns null and the
        // method has already returned above.
        switch (container) {
            case SORT_BY:
                result = SortByValues.getInt(selectedString);
                break;
            case POSITION:
                // The titles go into a set, so a label repeated among the options counts once when
                // encoded.
                hs = new HashSet<>();
                hs.addAll(selection);
                result = PositionValues.getIntFromString(hs);
                break;
            case CATEGORY:
                hs = new HashSet<>();
                hs.addAll(selection);
                result = CategoryValues.getCategoryIntFromString(hs);
                break;
            case OPEN_TO:
                hs = new HashSet<>();
                hs.addAll(selection);
                result = OpenToValues.getIntFromString(hs);
                break;
            case ETHNICITY:
                hs = new HashSet<>();
                hs.addAll(selection);
                result = EthnicityValues.getIntFromString(hs);
                break;
            case BODY_HAIR:
                hs = new HashSet<>();
                hs.addAll(selection);
                result = BodyHairValues.getIntFromString(hs);
                break;
            case RELATIONSHIP_STATUS:
                hs = new HashSet<>();
                hs.addAll(selection);
                result = RelationshipStatusValues.getIntFromString(hs);
                break;
            // Range categories keep result at -1; their chosen bounds stay on the single option
            // item and are read by getSelectedOptionString instead.
            case AGE:

                break;
            case HEIGHT:

                break;
            case WEIGHT:

                break;
        }

        // Only now is the field overwritten, so an earlier setSelectedOption value is replaced by
        // the one derived from the options.
        selectedOption = result;

        return selectedOption;
    }

    /**
     * Returns the shared static array held in the map, so changes to its items affect every list
     * using the category; null for RESET.
     */
    public FilterOptionsItem[] getOptions() {
        return FilterOptionsArrayAdapter.Options.get(container);
    }

    /**
     * Stores the value without touching option selection; the next getSelectedOptions call
     * recomputes and replaces it.
     */
    public void setSelectedOption(int selectedOption) {
        this.selectedOption = selectedOption;
    }

    /**
     * returns the selectedOption as a string
     *
     * @return selected option in a String format
     */
    public String getSelectedOptionString() {
        if (container == null)
            return null;

        String selectedString = null;

        // RESET matches no case and yields null; the other non-range cases decode the int stored
        // by getSelectedOptions or setSelectedOption.
        switch (container) {
            case SORT_BY:
                selectedString = SortByValues.getHuman(selectedOption);
                break;
            case POSITION:
                selectedString = PositionValues.getHuman(selectedOption);
                break;
            case CATEGORY:
                selectedString = CategoryValues.getCategoryHuman(selectedOption);
                break;
            case OPEN_TO:
                selectedString = OpenToValues.getHuman(selectedOption);
                break;
            case ETHNICITY:
                selectedString = EthnicityValues.getHuman(selectedOption);
                break;
            case BODY_HAIR:
                selectedString = BodyHairValues.getHuman(selectedOption);
                break;
            case RELATIONSHIP_STATUS:
                selectedString = RelationshipStatusValues.getHuman(selectedOption);
                break;
            case AGE:
            case HEIGHT:
            case WEIGHT:
                // Range rows read the bounds from their one option; with min and max strings 18
                // and 40 the label is 18 To 40.
                selectedString = String.format("%s To %s", getOptions()[0].getSelectedMinString(), getOptions()[0].getSelectedMaxString());
                break;
        }

        // A blank or whitespace-only label is shown as All; a null label is returned unchanged.
        if (selectedString != null && selectedString.trim().length() == 0)
            selectedString = "All";

        return selectedString;
    }

    @Override
    public String toString() {
        return "FilterListItem [type=" + type + ", title=" + title + ", container=" + container + ", selectedOption=" + selectedOption + "]";
    }

    /**
     * Returns the first item whose container is the same constant, or null; the array itself must
     * not be null.
     */
    public static FilterListItem findByContainer(FilterListItem[] filterItems, Container container) {
        for (FilterListItem f : filterItems) {
            if (f.container == container) {
                return f;
            }
        }
        return null;
    }

    /**
     * Maps the label of the sort value to an upper-case key: Distance gives DISTANCE, while
     * Online, any other label and null all give DEFAULT.
     */
    public static String convertSortByToString(int selectedOption) {
        String value = SortByValues.getHuman(selectedOption);

        if ("Online".equals(value))
            return "DEFAULT";
        else if ("Distance".equals(value))
            return "DISTANCE";

        return "DEFAULT";
    }

    /**
     * Joins the position labels decoded from the int with a pipe, so labels A and B become A|B;
     * the log line is written even when DEBUG is off.
     */
    public static String convertPositionToString(int selectedOption) {
        String selectedPositionValues = TextUtils.join("|", PositionValues.get(selectedOption));

        Log.d(TAG, "[search] pipedSeparatedValues: " + selectedPositionValues);

        return selectedPositionValues;
    }
}
