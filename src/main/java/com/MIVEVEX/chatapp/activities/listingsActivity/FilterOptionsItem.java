package com.MIVEVEX.chatapp.activities.listingsActivity;

import java.util.Arrays;

/**
 * One option of a filter container: a choice that is selected or not (sort order and the multiple
 * choice filters), or the single range item of age, height or weight, which holds the selected
 * minimum and maximum. The options live in the shared arrays of FilterOptionsArrayAdapter.Options.
 */
public class FilterOptionsItem {

	/** How the options of a container are chosen; NONE is the reset row. */
	public enum Type {
		ONE, MULTIPLE, RANGE, NONE
	}

	private final String title;
	private final FilterListItem.Container container;
	private boolean selected = false;
	/** null while unset */
	private Integer selectedMin, selectedMax;

	/**
	 * Leaves the shared Options map alone: the options are built while that map is still being
	 * initialised.
	 */
	public FilterOptionsItem(String title, FilterListItem.Container container) {
		this.title = title;
		this.container = container;
	}

	public String getTitle() {
		return title;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * Selects or clears this option and returns whether that changed anything. Selecting an option
	 * of a single choice container clears the other options of that container.
	 */
	public boolean setSelected(boolean selected) {
		boolean changed = this.selected != selected;
		if (selected && isSingleChoice()) {
			FilterOptionsItem[] siblings = FilterOptionsArrayAdapter.Options.get(container);
			if (siblings != null) {
				for (FilterOptionsItem sibling : siblings) {
					if (sibling != this && sibling.selected) {
						sibling.selected = false;
						changed = true;
					}
				}
			}
		}
		this.selected = selected;
		return changed;
	}

	/** Sets the flag alone, touching no other option. */
	public void setSelectedSimple(boolean selected) {
		this.selected = selected;
	}

	public boolean isSingleChoice() {
		return Arrays.asList(FilterListItem.Choice.get(Type.ONE)).contains(container);
	}

	public boolean isMultipleChoice() {
		return Arrays.asList(FilterListItem.Choice.get(Type.MULTIPLE)).contains(container);
	}

	/** The lowest value of the range: age in years, height in centimetres, weight in kilograms. */
	public Integer getMin() {
		switch (container) {
		case AGE:
			return 18;
		case HEIGHT:
			return 120;
		case WEIGHT:
			return 40;
		default:
			return 0;
		}
	}

	public Integer getMax() {
		switch (container) {
		case AGE:
			return 99;
		case HEIGHT:
			return 230;
		case WEIGHT:
			return 200;
		default:
			return 0;
		}
	}

	/** The chosen minimum, or the lowest value while none is chosen. */
	public Integer getSelectedMin() {
		return selectedMin != null ? selectedMin : getMin();
	}

	/** The chosen maximum, or the highest value while none is chosen. */
	public Integer getSelectedMax() {
		return selectedMax != null ? selectedMax : getMax();
	}

	public void setSelectedMin(Integer selectedMin) {
		this.selectedMin = selectedMin;
	}

	public void setSelectedMax(Integer selectedMax) {
		this.selectedMax = selectedMax;
	}

	/** Whether a range has been chosen, so that it is sent. */
	public boolean isRangeSet() {
		return selectedMin != null || selectedMax != null;
	}

	public String getSelectedMinString() {
		return Integer.toString(getSelectedMin());
	}

	public String getSelectedMaxString() {
		return Integer.toString(getSelectedMax());
	}

	@Override
	public String toString() {
		return "FilterOptionsItem [title=" + title + ", container=" + container + ", selected=" + selected
				+ ", selectedMin=" + selectedMin + ", selectedMax=" + selectedMax + "]";
	}
}
