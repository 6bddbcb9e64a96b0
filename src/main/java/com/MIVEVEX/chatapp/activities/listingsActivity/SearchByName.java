/*
 * Each search runs a GetUserDataTask that writes into the application's shared searchResults list,
 * then tells the adapter to redraw. The adapter is built over that same list, so a row's position
 * is also its index in searchResults. The search box, panel, menu list and cancel button are
 * looked up in the host activity. The panel exists only in the listings' menu.
 */
package com.MIVEVEX.chatapp.activities.listingsActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.ProfileActivity;
import com.MIVEVEX.chatapp.serverUtilities.GetUserDataTask;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.MIVEVEX.chatapp.utils.Utils;

import java.util.LinkedList;
import java.util.List;

/**
 * Lists the members whose name holds what is typed in the host's search box. The results go to
 * the application's searchResults, which ProfileActivity swipes through when it is opened with
 * useSearchResults. In the listings' menu the search shows in place of the menu rows while the
 * user searches, and its cancel button brings the menu back.
 */
public class SearchByName extends Fragment {

	private LinkedList<NetResponse.Account> searchResults;
	private ArrayAdapter<NetResponse.Account> adapter;
	private GetUserDataTask task;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.search_by_name, container, false);
		// Shared through the application rather than copied, so the task's results reach
		// ProfileActivity directly.
		searchResults = ((MyApplication) getActivity().getApplication()).searchResults;

		// The city-row layout's city_name view is reused, and getView overwrites its default
		// toString text with the profile name.
		adapter = new ArrayAdapter<NetResponse.Account>(getActivity(), R.layout.search_by_city_item, R.id.city_name, searchResults) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				((TextView) row.findViewById(R.id.city_name)).setText(getItem(position).getProfile_name());
				return row;
			}
		};
		ListView results = (ListView) view.findViewById(R.id.search_results_by_name);
		results.setEmptyView(view.findViewById(R.id.search_by_name_empty));
		results.setAdapter(adapter);
		results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				Intent intent = new Intent(getActivity(), ProfileActivity.class);
				// The row's position goes into the parcelable along with the account.
				intent.putExtra("accountParcelable", Utils.createAccountParcelable(searchResults.get(position), position));
				intent.putExtra("useSearchResults", true);
				startActivity(intent);
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// search must exist in every host; menu_list and search_cancel are used only when
		// search_panel exists.
		final EditText search = (EditText) getActivity().findViewById(R.id.search);
		final View panel = getActivity().findViewById(R.id.search_panel);
		final View menuList = getActivity().findViewById(R.id.menu_list);
		final View cancel = getActivity().findViewById(R.id.search_cancel);

		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty text starts no search, so clearing the box leaves the last results in
				// place.
				if (s.length() > 0) {
					showSearch(panel, menuList, cancel, true);
					search(s.toString());
				}
			}
		});

		// hosted in the listings' menu: the search takes the menu's place while it is used
		if (panel != null) {
			search.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						showSearch(panel, menuList, cancel, true);
					}
					// Returning false lets the EditText handle the touch as well, so it still
					// takes focus and opens the keyboard.
					return false;
				}
			});
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the text fires afterTextChanged with length 0, which starts no
					// search.
					search.setText("");
					search.clearFocus();
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
					showSearch(panel, menuList, cancel, false);
				}
			});
		}
	}

	private static void showSearch(View panel, View menuList, View cancel, boolean show) {
		// With no panel, as outside the listings' menu, nothing is toggled.
		if (panel != null) {
			panel.setVisibility(show ? View.VISIBLE : View.GONE);
			menuList.setVisibility(show ? View.GONE : View.VISIBLE);
			cancel.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/** Replaces the results with the members whose name holds the text; a newer search stops an older one. */
	private void search(String text) {
		if (task != null) {
			task.cancel(true);
		}
		task = new GetUserDataTask(NetResponse.GetUserDataType.USER, searchResults);
		task.setParamsSearchString(text);
		task.setOnPostExecuteListener(new GetUserDataTask.OnPostExecuteListener() {
			@Override
			public void onFinish(List<NetResponse.Account> accountList) {
				// The task has already put its accounts in searchResults; the list passed here is
				// unused, and only the adapter is refreshed.
				adapter.notifyDataSetChanged();
			}
		});
		task.execute(0);
	}
}
