package com.MIVEVEX.chatapp.activities;

import android.app.Fragment;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.MIVEVEX.QuestChatApp.R;

/**
 * Shows MENU_OPTIONS as a plain list. The public selection strings and currentFragment are never
 * read or written in this class.
 */
public class MenuActivity extends ListActivity {

	/**
	 * The user's current selection of how to search 
	 */
	public String currentUserListType;
	
	/**
	 * the user's current selection of how to sort users ( alpha, age, distance, clubs, pics, recent )
	 */
	public String currentSortType;
	
	/**
	 * the visible Fragment, if it's a listing, this is the current selection
	 */
	public String currentlySelectedView;
	
    /**
     * List rows appear in this array's order, so a click position is an index into it.
     */
    static final String[] MENU_OPTIONS = new String[] {
    		"Main Menu", 
    		"Switch View", 
    		"App Guys", 
    		"Phone Guys",
    		"Lists", 
    		"My Hot List",
    		"Who Viewed Me", 
    		"Who I Viewed",
    		"Me",
    		"Settings",
    		"My Profile", 
    		"Update Location", 
    		"Sign Out"
    		};
    public Fragment currentFragment;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      
      setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, MENU_OPTIONS) );
      ListView lv = getListView();
      // Typing while the list has focus filters the rows by their text.
      lv.setTextFilterEnabled(true);

      lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
            int position, long id) {
        }
      });
    }

    
}
