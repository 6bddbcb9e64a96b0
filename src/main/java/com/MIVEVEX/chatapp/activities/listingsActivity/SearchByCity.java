/*
 * Loads the raw city list into the static listItems when the class is initialized. Both this menu
 * fragment and LocationCity use it through the shared City type and SearchByCityArrayAdapter. A
 * tap in this fragment acts on ListingsActivity's public state: its stored coordinates, its map or
 * list mode and its side menu. Static helpers also let other code load the list afresh or look up
 * a city by name without a fragment instance.
 */
package com.MIVEVEX.chatapp.activities.listingsActivity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.serverUtilities.GetAccountListingsTask;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Fragment that lists cities from the raw city file. A tap stores the city's coordinates on the
 * activity and closes the menu; in map view the map moves to the city and shows the members there,
 * in list view the listings around the city are loaded.
 */
public class SearchByCity extends Fragment {

	protected static final boolean DEBUG = false;
	protected static final String TAG = "SearchByCity";

	/**
	 * Filled during class initialization through MyApplication's context, so that context must
	 * exist before anything touches this class.
	 */
	public static final LinkedList<City> listItems = loadCityNames();

	/**
	 * Wrapper class for caching city info
	 * 
	 */
	public static class City {
		private final String name;
		private final double clat;
		private final double clong;

		public City(String name, double clat, double clong) {
			this.name = name;
			this.clat = clat;
			this.clong = clong;
		}

		public String getName() {
			return name;
		}

		public double getClat() {
			return clat;
		}

		public double getClong() {
			return clong;
		}

		/**
		 * ArrayAdapter's built-in filter uses toString, so the name alone decides what matches
		 * when LocationCity filters.
		 */
		@Override
		public String toString() {
			return this.name;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View llLayout = inflater
				.inflate(R.layout.search_by_city, container, false);

		ListView mDialogListView = (ListView) llLayout
				.findViewById(R.id.search_results_by_city);

		SearchByCityArrayAdapter adapter = new SearchByCityArrayAdapter(
				getActivity(), R.id.search_by_city_ll, listItems);
		mDialogListView.setAdapter(adapter);

		mDialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long row_id) {

				// Reads listItems by position directly, which matches the rows because this
				// fragment's adapter is never filtered.
				City city = listItems.get(position);
				// In map view the coordinates are stored before showMapView is called, so that
				// call sees the new city; no listings request is made in this branch.
				if (ListingsActivity.isMapView) {
					// the map moves to the city and shows the members there
					((ListingsActivity) getActivity()).clat = city.getClat();
					((ListingsActivity) getActivity()).clong = city.getClong();
					((ListingsActivity) getActivity()).showMapView();

					((ListingsActivity) getActivity()).menu.toggle();
				} else {

					GetAccountListingsTask task = new GetAccountListingsTask(
							true, ((ListingsActivity) getActivity()));
					task.setParams(((ListingsActivity) getActivity()).getFilterParams());
					task.setLatLong(city.getClat(), city.getClong());
					// Loads listings around the chosen city with the activity's current filters;
					// the task gets the coordinates directly, and the activity's clat and clong
					// are stored as well.
					task.execute(0);

					((ListingsActivity) getActivity()).clat = city.getClat();
					((ListingsActivity) getActivity()).clong = city.getClong();

					if (((ListingsActivity) getActivity()).menu != null) {
						((ListingsActivity) getActivity()).menu.toggle();
					}
					((ListingsActivity) getActivity()).clearSearchSoftKeyboard();
				}
			}
		});

		return llLayout;
	}

	/** CUSTOM ARRAY ADAPTER FOR SEARCH BY CITY */
	public static class SearchByCityArrayAdapter extends
			ArrayAdapter<SearchByCity.City> {

		private Filter filter;

		public SearchByCityArrayAdapter(Context context, int textViewResourceId,
				List<SearchByCity.City> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new row with a ViewHolder tag is inflated only when no
			// convertView is offered; otherwise the tagged holder is reused.
			View view = null;
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater layoutInflater = LayoutInflater
						.from(getContext());
				view = layoutInflater.inflate(R.layout.search_by_city_item,
						null);

				TextView cityNameView = (TextView) view
						.findViewById(R.id.city_name);

				holder = new ViewHolder();
				holder.cityName = cityNameView;

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			City cityObj = getItem(position);

			// A null item leaves the row's previous text, which on a recycled row is another
			// city's name.
			if (cityObj != null) {
				holder.cityName.setText(cityObj.getName());
			}
			return view;
		}

	}

	private static class ViewHolder {
		public TextView cityName;
	}

	/**
	 * Linear scan that returns the first city whose name equals the argument exactly, with case
	 * counting; a null or unknown name returns null.
	 */
	public static City findInCities(LinkedList<City> cities, String name) {
		ListIterator<City> it = cities.listIterator();
		while (it.hasNext()) {
			City obj = it.next();
			if (obj.getName().equals(name)) {
				return obj;
			}
		}
		return null;
	}

	public static LinkedList<City> loadCityNames() {
		LinkedList<City> cityLinked = new LinkedList<City>();
		InputStream inputStream = MyApplication.getContext().getResources()
				.openRawResource(R.raw.city_names);
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					inputStream));
			String line;
			// each line: name,latitude,longitude
			while ((line = br.readLine()) != null) {
				// Each line needs at least three comma-separated fields with numeric latitude and
				// longitude; only I/O errors are caught, so a malformed line throws out of this
				// method. For example, "Springfield,39.8,-89.6" becomes a City named Springfield
				// at 39.8, -89.6.
				String lineSplit[] = line.split(",");
				String cityname = lineSplit[0];
				String clat = lineSplit[1];
				String clong = lineSplit[2];
				Double clat_d = Double.parseDouble(clat);
				Double clong_d = Double.parseDouble(clong);
				cityLinked.add(new City(cityname, clat_d, clong_d));
			}
			br.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// On an I/O error the cities read so far are returned, which may be an empty list.
		return cityLinked;
	}
}
