/*
 * Lists the accounts the user has blocked in a pull-to-refresh list. The list's adapter reads the
 * static listItems, which each fetch task also fills. A full load runs a GetUserDataTask of the
 * BLOCKED type from offset 0: once with a progress dialog in onCreate, and again on each pull.
 * Reaching the last row appends the next page from an offset equal to the list size.
 * getAccountListingsTask doubles as a busy marker: it is non-null while a task is set up and is
 * cleared in each post-execute runnable.
 */
package com.MIVEVEX.chatapp.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.lists.ListingsArrayAdapter;
import com.MIVEVEX.chatapp.serverUtilities.GetUserDataTask;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.MIVEVEX.chatapp.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;
import java.util.List;

public class BlockedUsersActivity extends Activity
{
	private static final String TAG = "BlockedUsersActivity";
	
	private ListingsActivity activity;
	private String noInternet;

	private PullToRefreshListView blockedList;
	
	private GetUserDataTask getAccountListingsTask;

	private ProgressDialog refreshDialog;
	
	/**
	 * Static, so the entries outlive this activity; it is the same list the adapter shows and each
	 * task writes into.
	 */
	public static final LinkedList<NetResponse.Account> listItems = new LinkedList<NetResponse.Account>();

	protected static final boolean DEBUG = false;
	  
	private ImageLoader imageLoader;
	
	private ListingsArrayAdapter listingsArrayAdapter;
	  
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.blocked_users);
		
		// the block menu needs no listings screen (the adapter's rows and avatars open it)
		activity		= null;
		noInternet 		= getResources().getString(R.string.no_internet);
		blockedList = (PullToRefreshListView) findViewById(R.id.blocked_list);
		
		imageLoader = ((MyApplication) getApplication()).getImageLoader();
		listingsArrayAdapter = new ListingsArrayAdapter(this, R.id.listRowView, listItems, ListingsArrayAdapter.Type.LIST, imageLoader, activity);
		listingsArrayAdapter.setLongClickToOpenBlockMenu(true);

	    TextView emptyView = (TextView)findViewById(R.id.blocked_list_empty);
	    blockedList.setEmptyView(emptyView);
		blockedList.setAdapter(listingsArrayAdapter);
		
		blockedList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				final String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), 
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Posted rather than run, so the load starts after the pull callback has returned.
				blockedList.post(refreshListRunnable());
			}
		});
		
		blockedList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener()
		{
			public void onLastItemVisible()
			{
				if (Utils.isOnline(BlockedUsersActivity.this))
				{
					// Paging starts only when the field is null, so repeated last-row events while
					// a page loads start nothing.
					if (getAccountListingsTask == null)
					{
						// Execute Task
						getAccountListingsTask = new GetUserDataTask(NetResponse.GetUserDataType.BLOCKED, listItems);
						getAccountListingsTask.setPostExecuteRunnable(new Runnable()
						{
							public void run()
							{
								// Clearing the field lets the next last-row event fetch another
								// page.
								getAccountListingsTask = null;
								blockedList.onRefreshComplete();
								listingsArrayAdapter.notifyDataSetChanged();
							}
						});
						// As on the first page, every account of the next page is marked blocked.
						getAccountListingsTask.setOnPostExecuteListener(new GetUserDataTask.OnPostExecuteListener()
						{
							public void onFinish(List<NetResponse.Account> accounts)
							{
								if (accounts != null)
								{
									for (NetResponse.Account a : accounts)
									{
										a.setBlocked(true);
									}
								}
							}
						});
						// The new page is appended: with 20 rows shown, execute(20) asks for
						// accounts from offset 20.
						getAccountListingsTask.setClearListItem(false);
						getAccountListingsTask.execute(listItems.size());
					}
				}
				else
				{
					Utils.toast(noInternet, BlockedUsersActivity.this);
				}
			}
		});
		
		// Run directly rather than posted, and with the progress dialog, for the first load.
		refreshListRunnable(true).run();
        
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
         
        actionBar.setCustomView(getLayoutInflater().inflate(R.layout.action_block_bar_custom_view, null), new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT
                , ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        
        // The back arrow in the custom bar goes through onBackPressed, so it plays the same
        // slide-out animation as the system back key.
        ImageView ivBack = (ImageView) actionBar.getCustomView().findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
					onBackPressed();
			}
		});
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		refreshListRunnable();
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
    {
         switch (item.getItemId())
         {
	         // The home item also goes through onBackPressed to get the same animation.
	         case android.R.id.home:
	              
	        	 onBackPressed();
	              
	        	 return true;
	              
	         default:
	        	 
	        	 return super.onOptionsItemSelected(item);
         }
    }
	
	/**
	 * Variant without the progress dialog, used by pull to refresh.
	 */
	public Runnable refreshListRunnable()
	{
		return refreshListRunnable(false);
	}
	
	public Runnable refreshListRunnable(final boolean showProgressBar)
    {
        return new Runnable()
        {
            public void run()
            {
                if (Utils.isOnline(BlockedUsersActivity.this))
                {
                	// Execute Task
                	getAccountListingsTask = new GetUserDataTask(NetResponse.GetUserDataType.BLOCKED, listItems);
					// Set Pre and Post Execute
					getAccountListingsTask.setPreExecuteRunnable(new Runnable()
					{
						public void run()
						{
							// showProgressBar is fixed when the runnable is built; in this class
							// only the onCreate load passes true.
							if (showProgressBar)
							{
								refreshDialog = new ProgressDialog(BlockedUsersActivity.this);
								refreshDialog.setMessage("Loading...");
								refreshDialog.setCancelable(true);
								refreshDialog.setTitle("");
								try {
									refreshDialog.show();
								}
								catch (Exception e) {
									// in case the activity is not active any longer
								}
							}
						}
					});
					getAccountListingsTask.setPostExecuteRunnable(new Runnable()
					{
						public void run()
						{											
							// The adapter is told about the new rows first, then the pull
							// animation stops and the field is cleared so that paging can run
							// again.
							listingsArrayAdapter.notifyDataSetChanged();
								
							blockedList.onRefreshComplete();
							getAccountListingsTask = null;
							
							// The dialog exists only if showProgressBar was true and pre-execute
							// ran; it is set to null after dismissal so a later pass cannot
							// dismiss it twice.
							if (showProgressBar && refreshDialog != null && refreshDialog.isShowing())
							{
								try {
									refreshDialog.dismiss();
								}
								catch (Exception e) {
									Log.e(TAG,"exception",e);
								}
								refreshDialog = null;
							}
						}
					});
					
					getAccountListingsTask.setOnPostExecuteListener(new GetUserDataTask.OnPostExecuteListener()
					{
						public void onFinish(List<NetResponse.Account> accounts)
						{
							if (accounts != null)
							{
								for (NetResponse.Account a : accounts)
								{
									a.setBlocked(true);
								}
							}
						}
					});
					
					// Execute, The integer value represents the offset
					try {
						getAccountListingsTask.execute(0);
					}
					catch (Exception e) {
						// If the task can't start, the user sees the no-internet text and the pull
						// animation is stopped.
						Utils.toast(noInternet, BlockedUsersActivity.this);
						blockedList.onRefreshComplete();
					}
				}
				else 
				{
					Utils.toast(noInternet, BlockedUsersActivity.this);
					blockedList.onRefreshComplete();
				}
			}
        };
    }
		
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		// Must follow super.onBackPressed so that the right-slide animation applies to the
		// finishing activity.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        if (listingsArrayAdapter != null)
        listingsArrayAdapter.clearHighlight();
    }
   
}
