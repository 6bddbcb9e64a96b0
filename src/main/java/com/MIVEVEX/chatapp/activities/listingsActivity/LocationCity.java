/*
 * Full-screen dialog for picking a city by name, where typing filters the list. A tap saves the
 * city in the "email" preferences, starts an UpdateCityTask to store the new location, hides the
 * keyboard and closes the dialog. The registered OnFinishListener hears about the change only when
 * that task reports completion. The stored "city" value is the one LongClickOptions appends to its
 * second location choice.
 */
package com.MIVEVEX.chatapp.activities.listingsActivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.helpers.UpdateCityTask;
import com.MIVEVEX.chatapp.repository.UserProfile;

import java.util.LinkedList;

public class LocationCity extends DialogFragment {
	
	private OnFinishListener onFinishListener;

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.location_choice);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		dialog.setCanceledOnTouchOutside(true);

		LinkedList<SearchByCity.City> list = SearchByCity.loadCityNames();

		ListView mDialogListView = (ListView) dialog
				.findViewById(R.id.search_results_by_city);

		final EditText searchVal = (EditText) dialog.findViewById(R.id.search);
		
		final SearchByCity.SearchByCityArrayAdapter adapter = new SearchByCity.SearchByCityArrayAdapter(
				getActivity(), R.id.search_by_city_ll, list);
		mDialogListView.setAdapter(adapter);
		final SharedPreferences emailPreferences = getActivity().getSharedPreferences(
				"email", Context.MODE_PRIVATE);
		searchVal.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs the ArrayAdapter's filter against City.toString, that is, the city name;
				// the results arrive asynchronously and replace the rows shown.
				adapter.getFilter().filter(s.toString());
			}
		});

		mDialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				final UserProfile myProfileDets = AppData.getInstance().userProfile;
				// Taken from the adapter rather than the source list because the position refers
				// to the filtered rows.
				SearchByCity.City city = adapter.getItem(position);

				SharedPreferences.Editor editor = emailPreferences.edit();
				// Stored with a leading space and parentheses, so a city named Springfield is
				// saved as " (Springfield)" and can be appended straight to a menu label;
				// cityProgress keeps the bare name.
				editor.putString("city", " (" + city.toString() + ")");
				editor.putString("cityProgress", city.toString());
				// commit writes synchronously, so the value is in place before the task starts and
				// before the dialog closes.
				editor.commit();
				
				UpdateCityTask updateTask = new UpdateCityTask(getActivity(),
						myProfileDets);
				
				updateTask.setOnPostExecuteListener(new UpdateCityTask.OnPostExecuteListener() {
					
					@Override
					public void onFinish() {
						// The field is read when the task finishes, so a listener set after the
						// dialog opens is still called; with none set, the update happens
						// silently.
						if (onFinishListener != null) {
							onFinishListener.onLocationUpdate();					
					    }
					}
				});
				updateTask.saveNewLocation(city);

				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchVal.getWindowToken(), 0);

				dialog.dismiss();
			}
		});

		return dialog;
	}
	
	public void setOnFinishListener(OnFinishListener onFinishListener) {
	    this.onFinishListener = onFinishListener;
	  }

	  public interface OnFinishListener { 
	    public void onLocationUpdate();
	  }
}
