/*
 * Provides a search screen with a text box and two tabs, one hosting SearchByName and one
 * SearchByCity. onCreate wires a cancel button that hides the keyboard and closes the screen. It
 * also watches the search text, fakes a tap on the box to bring up the keyboard, and sets up the
 * tab host so the button of the selected tab is disabled. Typing is debounced, so only text left
 * unchanged for one second is logged.
 */
package com.MIVEVEX.chatapp.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.activities.listingsActivity.SearchByCity;
import com.MIVEVEX.chatapp.activities.listingsActivity.SearchByName;

import java.util.Timer;
import java.util.TimerTask;

public class SearchActivity extends FragmentActivity {

	private FragmentTabHost mTabHost;
	
	protected final static String TAG = "SearchActivity";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_search);
		
		Button cancel = (Button) findViewById(R.id.search_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				//Hide the keyboard and close this activity
				EditText searchBox = (EditText) findViewById(R.id.search);
		        // Uses the search box's window token so the keyboard opened for it is dismissed
		        // before the screen closes.
		        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        mgr.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
				
		        finish();
			}	
		});
		
		//Watch the search input
		EditText searchBox = (EditText) findViewById(R.id.search);
		searchBox.addTextChangedListener(new SearchTextWatcher());
		
		//Simulate a tap on the search box after a short delay
		//to bring up the keyboard
		Handler handler = new Handler();
		
		// After a 200 ms delay, a down event and then an up event at (0,0) act as one tap on the
		// box, which brings up the keyboard.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				EditText searchBox = (EditText) findViewById(R.id.search);
				
				searchBox.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), 
					    SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
					searchBox.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), 
					    SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
			}
		}, 200);
		
		final Button searchByNameView = new Button(this);
		searchByNameView.setText("By Name");
		final Button searchByCityView = new Button(this);
		searchByCityView.setText("By City");
		

		//Set up the tabs
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// Tab fragments are placed in the view with id tab2.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.tab2);

		mTabHost.addTab(mTabHost.newTabSpec("tab1").setIndicator(searchByNameView),
				SearchByName.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("tab2").setIndicator(searchByCityView),
				SearchByCity.class, null);
		
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabID) {
				Log.d(TAG, "[search] onTabChanged: " + tabID);
				
				// The selected tab's button is disabled and the other is enabled, so the buttons
				// show which search is active.
				if(tabID == "tab1"){
					searchByNameView.setEnabled(false);
					searchByCityView.setEnabled(true);
				}else if(tabID == "tab2"){
					searchByNameView.setEnabled(true);
					searchByCityView.setEnabled(false);
				}
			}
		});
	}
	
	/**
	 * Debounces edits: each change cancels the pending timer and schedules a new one-second task.
	 */
	private class SearchTextWatcher implements TextWatcher {
		private Timer timer = new Timer();
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(final Editable s) {
			// A cancelled Timer cannot schedule again, so a fresh one is made after every cancel.
			// Example: typing "a" then "b" within a second cancels the task for "a" and logs only
			// "ab", one second after the last key.
			timer.cancel();
			timer = new Timer();
			
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer's background thread, not the UI thread.
					Log.d(TAG, "[search] input: " + s.toString());	
				}
			}, 1000);
		}
	}
}
