/*
 * Runs the main members screen. It loads account listings page by page into a pull-to-refresh
 * grid, a list or a map, and it hosts a two-sided sliding menu with navigation on the left and the
 * inbox on the right. Every listing load goes through the GetAccountListingsTask held in one
 * field. Scroll paging and load-more broadcasts only start a task while that field is null, but
 * menu choices and refreshes overwrite it. The chosen data type, the filter params and the static
 * ignoreParams flag together decide what each new task asks for. Broadcast receivers bring in
 * server counts, location poll results and load-more requests, and NewMessagesListener refills the
 * inbox list in place.
 */
package com.MIVEVEX.chatapp.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.Credit;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.listingsActivity.FilterOnTouchListener;
import com.MIVEVEX.chatapp.activities.listingsActivity.GoogleMapInfoWindow;
import com.MIVEVEX.chatapp.activities.profileActivity.LocationUpdateUser;
import com.MIVEVEX.chatapp.billing.ui.MainActivity;
import com.MIVEVEX.chatapp.fontedViews.TextViews;
import com.MIVEVEX.chatapp.gcm.ServerUtilities;
import com.MIVEVEX.chatapp.helpers.DatePreference;
import com.MIVEVEX.chatapp.helpers.GooglySupportMapFragment;
import com.MIVEVEX.chatapp.lists.InboxArrayAdapter;
import com.MIVEVEX.chatapp.lists.ListingsArrayAdapter;
import com.MIVEVEX.chatapp.lists.MainMenuArrayAdapter;
import com.MIVEVEX.chatapp.lists.MainMenuItem;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.netResponse.Info;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.MessagesDatabaseHelper;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.serverUtilities.BaseTask;
import com.MIVEVEX.chatapp.serverUtilities.FilterMapTask;
import com.MIVEVEX.chatapp.serverUtilities.GetAccountListingsTask;
import com.MIVEVEX.chatapp.serverUtilities.GetNewMessagesTask;
import com.MIVEVEX.chatapp.services.LocationPollingService;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.MIVEVEX.chatapp.utils.Utils;
import com.facebook.login.LoginManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Serves as the click listener for the three view-as buttons through onClick, and receives the map
 * from its fragment through onMapReady.
 */
public class ListingsActivity extends HardlineChatBaseActivity implements View.OnClickListener,
		GooglySupportMapFragment.OnGoogleMapFragmentListener {
	
	private static final String TAG = "ListingActivity";
	public static final boolean DEBUG = false;

	public SlidingMenu menu;
	public LinearLayout progressBar;
	private GridView mGridView;
	private ListView menuListView;
	private InboxArrayAdapter inboxArrayAdapter;

	private PullToRefreshListView inboxListView;
	public PullToRefreshGridView mainGridView;
	public PullToRefreshListView mainListView;
	private Button searchCancel;

	private TextView newMessagesBadge;
	/**
	 * One list backs both listingsArrayAdapter and listViewGridArrayAdapter. After any change to
	 * it, or to one of its accounts, both adapters need notifyDataSetChanged so the hidden view
	 * stays current. Its size is also the start offset for the next page.
	 */
	public LinkedList<NetResponse.Account> listItems;
	private LinkedList<NetResponse.Account> inboxItems = null;
	public ListingsArrayAdapter listingsArrayAdapter;
	public ListingsArrayAdapter listViewGridArrayAdapter;

	private MotionEvent downEvent, upEvent;

	/**
	 * Page size for grid and list loads, worked out in onCreate from the display size and the grid
	 * cell size.
	 */
	public int gridItemPerPage;
	public int listIndex;

	private ImageButton rightNavButton;
	private ImageButton viewAsList, viewAsGrid;
	private ImageButton middleNavButton, leftNavButton;
	public ImageLoader imageLoader;
	public ImageView pleaseForgiveMe;

	public final static int REQUEST_CODE_LISTING_ACTIVITY = 600;

	public Intent locationPollingIntent;
	private AppCompatTextView tvTermsAndConditions;

	/**
	 * Registered in onResume and unregistered in onPause, so location poll results only arrive
	 * while this screen is in front.
	 */
	public LocationServiceResponseReceiver locationServiceReceiver;
	/**
	 * Set by the last LOCATION menu choice. The location receiver calls it after a manual poll
	 * succeeds, and it stays null until that menu item is first used.
	 */
	private LocationUpdateUser.OnLocationUpdatedListener locationUpdatedListener;
	private Location location;	

	/**
	 * Non-null only while the background registration with the app server runs. Its onPostExecute
	 * clears it, and onDestroy cancels it if it is still set.
	 */
	private AsyncTask<Void, Void, Void> mRegisterTask;
	// enum for which state the grid is in
	public enum GridState {
		INITIAL, STARTED
	}

	public FragmentManager fragmentManager;
	private InfoResponseReceiver receiver;
	private String noInternet;

	UserProfile userProfile = AppData.getInstance().userProfile;
	/**
	 * This is the async task that gets GridItemPerScreen account data and
	 * updates the GridView
	 */
	public volatile GetAccountListingsTask getAccountListingsTask = null;
	/* Default filter should be Members */
	public NetResponse.GetUserDataType getAccountListingsTaskType = NetResponse.GetUserDataType.USER;
	/**
	 * Static, and rebuilt in each onCreate with one loading title per data type. The two member
	 * types have the gender wording from Utils.loadGenderDescription formatted in.
	 */
	public static HashMap<NetResponse.GetUserDataType, String> getUserDataLoadingText;

	public GetNewMessagesTask getNewMessagesTask = null;
	/**
	 * Static last count of new messages reported by the server. InfoResponseReceiver fetches the
	 * inbox again only when a reported count differs from this value.
	 */
	public static volatile int newMessageCount;

	/**
	 * Static and shared. While true, getFilterParams returns null, so the personal lists (hotlist,
	 * viewed, unlocks) load without the search filter.
	 */
	public volatile static boolean ignoreParams = false;
	/**
	 * Static. showMapView sets it to true, and showGridOrListView or the view-as post-execute
	 * runnable set it back to false.
	 */
	public volatile static boolean isMapView = false;
	/** The members' map, once its fragment hands it over. */
	public GoogleMap googleMap;

	public static NetConnection netConnection = NetConnection.getInstance();

	private IntentFilter filter;
	private LinearLayout filterMask;
	RelativeLayout adMobLayout;

	/**
	 * Search filter for member listings. It is set from outside through setParams, read only
	 * through getFilterParams, and hidden while ignoreParams is true.
	 */
	private HashMap<String, String> params;
	private NetResponse.Account newMessageSeparator;
	private NetResponse.Account previousChatSeparator;

	/**
	 * Centre of a city searched for. showMapView prefers it over the profile's own position, and a
	 * successful manual location update sets both to null.
	 */
	public Double clat, clong;

	public static final String EMAIL = "email";
	public static final String EMAIL_LOGIN = "userEmail";

	public LinearLayout listingsTitle;
	public TextViews.RobotoLight listingsTitleText;

	public Animation fadeIn;
	private SharedPreferences emailPreferences;
	
	/**
	 * True until the first server count has redrawn the menu, so the online badge appears once
	 * even while the menu is closed.
	 */
	private boolean updateAppPhoneBadge = true;
	/**
	 * Picks grid or list for a data type from the stored profile settings. IVR has its own key and
	 * every other type shares one. With no profile, IVR shows as a list and every other type as a
	 * grid.
	 */
	public ListingsArrayAdapter.Type getListType(NetResponse.GetUserDataType type) {
		if (userProfile == null) {
			if (type == NetResponse.GetUserDataType.IVR) {
				return ListingsArrayAdapter.Type.LIST;
			} else {
				return ListingsArrayAdapter.Type.GRID;
			}
		}
		String l = userProfile.listViewMode();
		if (type == NetResponse.GetUserDataType.IVR) {
			l = userProfile.ivrViewMode();
		}
		Log.d(TAG, "[list] l: " + l);

		// valueOf needs the stored text to equal a constant name exactly; any other text, or null,
		// throws instead of falling back to a default.
		return ListingsArrayAdapter.Type.valueOf(l);
	}

	/**
	 * Stores the mode under the IVR key or the shared app key. With no profile nothing is saved,
	 * so getListType keeps returning its defaults.
	 */
	public void setListType(ListingsArrayAdapter.Type type, NetResponse.GetUserDataType dataType) {
		if (userProfile == null) {
			return;
		}

		if (dataType == NetResponse.GetUserDataType.IVR) {
			userProfile.setStringForKey(UserProfile.IVR_VIEW_MODE, type.getValue());
		} else {
			userProfile.setStringForKey(UserProfile.APP_VIEW_MODE, type.getValue());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listings);

		viewAsList = (ImageButton) findViewById(R.id.ic_action_view_as_list);
		viewAsGrid = (ImageButton) findViewById(R.id.ic_action_view_as_grid);

		viewAsList.setOnClickListener(this);
		viewAsGrid.setOnClickListener(this);
		findViewById(R.id.ic_action_view_as_map).setOnClickListener(this);
		
		// finish only asks for the activity to close, so the rest of onCreate still runs and sets
		// up views, receivers and the first load.
		if(getIntent().getBooleanExtra("EXIT", false)){
			finish();
		}

		// The same "email" file holds EMAIL_LOGIN and "cityProgress".
		emailPreferences = getSharedPreferences( EMAIL, Context.MODE_PRIVATE );
		// clear the stored notification events when asked to

		Bundle extras = getIntent().getExtras();
		// A notification can set this extra so that the application's stored notification events
		// are dropped when the screen opens.
		if( extras != null ){
			if(extras.getBoolean("clear.notification.events", false)){
				List notificationsEvents = ((MyApplication) getApplicationContext()).notificationEvents;
				notificationsEvents.clear();
				Log.d(TAG, "[push] notificationsEvents.clear(), notificationEvents.size: " + notificationsEvents.size());
			}
		}
		
		// The service reports back through the showLocationToast broadcast that
		// locationServiceReceiver handles.
		locationPollingIntent = new Intent(ListingsActivity.this, LocationPollingService.class);
		locationServiceReceiver = new LocationServiceResponseReceiver();
		
		imageLoader = ((MyApplication) getApplication()).getImageLoader();
		pleaseForgiveMe = (ImageView)findViewById(R.id.please_forgive_me);

		// get the device's reported height and width
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth(); // deprecated
		int height = display.getHeight();

		// calculate the correct number of items per page according to the
		// device and grid item dimensions
		final float scale = getResources().getDisplayMetrics().density;
		// Each grid cell is taken as 107 dp square, and the page size is the number of whole
		// columns times whole rows. For example, at density 2.0 a cell is 214 px. A 1080 by 1920
		// display then gives 1080 / 214 = 5 columns and 1920 / 214 = 8 rows, so gridItemPerPage is
		// 40.
		int gridCellSize = (int) (scale * 107.0f);
		int columns = width / gridCellSize;
		int rows = height / gridCellSize;
		gridItemPerPage = columns * rows;
		Log.d(TAG, "[filter] onCreate");

		Log.i(TAG, "itemsInRow * itemsInColumn = gridItemPerPage " + columns + " * " + rows + " = " + gridItemPerPage);
		// Keyed by every data type a menu choice can select, so a lookup by
		// getAccountListingsTaskType finds a title for each of them.
		getUserDataLoadingText = new HashMap<NetResponse.GetUserDataType, String>();
		getUserDataLoadingText.put(NetResponse.GetUserDataType.USER, String.format(getString(R.string.online_peeps), Utils.loadGenderDescription()));
		getUserDataLoadingText.put(NetResponse.GetUserDataType.APP, String.format(getString(R.string.app_guys), Utils.loadGenderDescription()));
		getUserDataLoadingText.put(NetResponse.GetUserDataType.IVR, getResources().getString(R.string.phone_guys));
		getUserDataLoadingText.put(NetResponse.GetUserDataType.HOTLIST, getResources().getString(R.string.hotlist));
		getUserDataLoadingText.put(NetResponse.GetUserDataType.IVIEWED, getResources().getString(R.string.iviewed));
		getUserDataLoadingText.put(NetResponse.GetUserDataType.VIEWEDME, getResources().getString(R.string.viewedme));
		getUserDataLoadingText.put(NetResponse.GetUserDataType.UNLOCKED, getResources().getString(R.string.unlocked));
		getUserDataLoadingText.put(NetResponse.GetUserDataType.MYUNLOCKS, getResources().getString(R.string.myunlocks));
		getUserDataLoadingText.put(NetResponse.GetUserDataType.HOTLISTME, getResources().getString(R.string.hotlistme));
		getUserDataLoadingText.put(NetResponse.GetUserDataType.UNLOCK_REQUESTS,	getResources().getString(R.string.unlock_requests));

		noInternet = getResources().getString(R.string.no_internet);

		// create a new list and index to keep track of listings records
		listItems = new LinkedList<NetResponse.Account>();
		listIndex = 0;
		// The application owns this list. NewMessagesListener clears and refills it in place, so
		// the inbox adapter built in onResume always sees the same instance.
		inboxItems = ((MyApplication) getApplication()).getInboxItems();
		progressBar = (LinearLayout) findViewById(R.id.activity_listings_progress_bar);

		// start polling the user's location
		if (Utils.isOnline(ListingsActivity.this)) {	
			// The poll only starts here when online; offline, the toast is shown and no poll is
			// started from onCreate.
			startService(locationPollingIntent);		
		} else {
			// no internet
			Utils.toast(noInternet, ListingsActivity.this);	
		}
		
		// create fake accounts to represent section divider to split out new
		// messages and previous chats
		newMessageSeparator = Utils.createFakeAccount();
		newMessageSeparator.setInboxType(3);
		newMessageSeparator.setTitle("Messages");

		previousChatSeparator = Utils.createFakeAccount();
		previousChatSeparator.setInboxType(4);
		previousChatSeparator.setTitle("Previous Chat");

		newMessagesBadge = (TextView) findViewById(R.id.new_messages_badge);

		// The pull-to-refresh wrapper. mGridView is its inner GridView, which gets the grid
		// adapter and the empty view further down.
		mainGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
		mGridView = mainGridView.getRefreshableView();
		// Set a listener to be invoked when the list should be refreshed.
		mainGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<GridView> refreshView) {
						String label = DatePreference
								.deviceTimeAndDateStamp(System
										.currentTimeMillis(), false);

						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);

						// The reload is posted to the view so it starts after the refresh callback
						// returns. When offline, or when the start throws, the refresh animation
						// is ended right away; otherwise nothing here ends it.
						mainGridView.post(new Runnable() {
							@Override
							public void run() {
								if (Utils.isOnline(ListingsActivity.this)) {
									// Do work to refresh the list here.
									getAccountListingsTask = new GetAccountListingsTask(
											true, ListingsActivity.this, true);
									// A pull reload keeps the current data type and filter and
									// asks for the first page of gridItemPerPage items. The first
									// constructor argument, true, replaces what is shown.
									getAccountListingsTask
											.setParams(getFilterParams());
									try {
										getAccountListingsTask
												.executeParallel(0,
														gridItemPerPage);
									} catch (Exception e) {
										Utils.toast(noInternet,
												ListingsActivity.this);
										mainGridView.onRefreshComplete();
									}
								} else {
									Utils.toast(noInternet,
											ListingsActivity.this);
									mainGridView.onRefreshComplete();
								}
							}
						});
					}
				});

		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT_RIGHT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

		menu.setMenu(R.layout.main_menu);
		menu.setSecondaryMenu(R.layout.activity_inbox);

		mainListView = (PullToRefreshListView) findViewById(R.id.main_listings_list);

		// Same reload as the grid's pull, except the task gets only the start offset 0 and no page
		// size.
		mainListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DatePreference
						.deviceTimeAndDateStamp(System.currentTimeMillis(),
								false);
				refreshView.getLoadingLayoutProxy()
						.setLastUpdatedLabel(label);
				mainListView.post(new Runnable() {
					@Override
					public void run() {
						// Do work to refresh the list here.
						if (Utils.isOnline(ListingsActivity.this)) {
							getAccountListingsTask = new GetAccountListingsTask(
									true, ListingsActivity.this, true);
							getAccountListingsTask.setParams(getFilterParams());
							try {
								getAccountListingsTask.executeParallel(0);
							} catch (Exception e) {
								Utils.toast(noInternet,
										ListingsActivity.this);
								mainListView.onRefreshComplete();
							}
						} else {
							Utils.toast(noInternet,
									ListingsActivity.this);
							mainListView.onRefreshComplete();
						}
					}
				});
			}
		});

		menuListView = (ListView) findViewById(R.id.menu_list);
		menuListView.setAdapter(new MainMenuArrayAdapter(this));
		menuListView.setTextFilterEnabled(true);
		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
									int position, long id) {
				MainMenuArrayAdapter menuAdapter;
				menuAdapter = (MainMenuArrayAdapter) menuListView.getAdapter();
				MainMenuItem menuItem = menuAdapter.getItem(position);
				MainMenuItem.Position menuItemPosition = menuItem.getPosition();

				// The switch loads the opposite of the stored view mode, and loadGridView or
				// loadListView then stores the new mode. The check below keeps IVR listings from
				// switching at all.
				if (menuItemPosition == MainMenuItem.Position.SWITCH) {
					menu.toggle();
					if (Utils.isOnline(ListingsActivity.this)) {
						// the switch is not available for the IVR listing
						if (getAccountListingsTaskType != NetResponse.GetUserDataType.IVR) {
							if(getListType(getAccountListingsTaskType) == ListingsArrayAdapter.Type.LIST){
								loadGridView( true );	
							}else{
								loadListView( true );
							}
						}
					} else {
						Utils.toast(noInternet, ListingsActivity.this);
					}
				} else if (menuItemPosition == MainMenuItem.Position.LOCATION) {
					FragmentManager fragmentManager = getSupportFragmentManager();
					LocationUpdateUser lu = new LocationUpdateUser(
							ListingsActivity.this, fragmentManager);
					// Kept in a field so the location receiver can call it once the manual poll
					// reports success. It then reloads from the first page around the new
					// position.
					lu.setOnLocationUpdateListener(locationUpdatedListener = new LocationUpdateUser.OnLocationUpdatedListener() {
						@Override
						public void updated() {
							mainGridView.post( new Runnable() {
								@Override
								public void run() {
									if (Utils.isOnline(ListingsActivity.this)) {
					    				// the listing follows my new location, no longer a city searched for
					    				clat = null;
					    				clong = null;
					    				// The city refresh gets the cityProgress value saved in
					    				// the email preferences file, or an empty string if none
					    				// was saved.
					    				getAccountListingsTask = new GetAccountListingsTask( true, ListingsActivity.this, true );
					    				String cpval = emailPreferences.getString("cityProgress", "");
					    				getAccountListingsTask.setCityRefresh(true, cpval);
					    				getAccountListingsTask.setParams(getFilterParams());
					    				try {
											getAccountListingsTask.executeParallel(0);
										} catch (Exception e) {
											Utils.toast(noInternet, ListingsActivity.this);
											mainGridView.onRefreshComplete();
										}  
									} else {
										Utils.toast(noInternet, ListingsActivity.this);
										mainGridView.onRefreshComplete();
									}
								}
							});
						}
					});
					// The menu is closed before the location request starts.
					menu.toggle();
					lu.updateLocation();
				} else if (menuItemPosition == MainMenuItem.Position.ONLINE) {
					menu.toggle();
					// Member lists use the search filter, so ignoreParams is cleared before
					// getFilterParams is read. Otherwise a filter hidden by a personal list would
					// stay hidden.
					ignoreParams = false;
					getAccountListingsTaskType = NetResponse.GetUserDataType.USER;
					getAccountListingsTask = new GetAccountListingsTask(true,
							ListingsActivity.this);
					getAccountListingsTask.setParams(getFilterParams());
					getAccountListingsTask.setTitleAnimation(fadeIn);
					getAccountListingsTask.executeParallel(0);
					showGridOrListView(getListType(getAccountListingsTaskType));
					AnimationUtils
							.loadAnimation(
									ListingsActivity.this,
									R.anim.layout_bottom_to_top_slide);
				} else if (menuItemPosition == MainMenuItem.Position.APP) {
					menu.toggle();
					ignoreParams = false;
					getAccountListingsTaskType = NetResponse.GetUserDataType.APP;
					getAccountListingsTask = new GetAccountListingsTask(true,
							ListingsActivity.this);
					getAccountListingsTask.setParams(getFilterParams());
					getAccountListingsTask.setTitleAnimation(fadeIn);
					getAccountListingsTask.executeParallel(0);
					showGridOrListView(getListType(getAccountListingsTaskType));
					AnimationUtils
							.loadAnimation(
									ListingsActivity.this,
									R.anim.layout_bottom_to_top_slide);
				} else if (menuItemPosition == MainMenuItem.Position.PHONE) {

					Intent liveChat = new Intent(ListingsActivity.this,
							LiveChatActivity.class);

					startActivity(liveChat);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);

				} else if (menuItemPosition == MainMenuItem.Position.HOT) {
					menu.toggle();
					// Personal lists set ignoreParams, so any later getFilterParams call returns
					// null while this list is shown, including from paging and pull refresh. They
					// are always shown as a list, whatever mode is stored.
					ignoreParams = true;
					getAccountListingsTaskType = NetResponse.GetUserDataType.HOTLIST;
					getAccountListingsTask = new GetAccountListingsTask(true,
							ListingsActivity.this);
					getAccountListingsTask.setTitleAnimation(fadeIn);
					getAccountListingsTask.executeParallel(0);
					showGridOrListView(ListingsArrayAdapter.Type.LIST);
				} else if (menuItemPosition == MainMenuItem.Position.HOTLISTME) { // show the hotlist me on server
					menu.toggle();
					ignoreParams = true;
					getAccountListingsTaskType = NetResponse.GetUserDataType.HOTLISTME;
					getAccountListingsTask = new GetAccountListingsTask(true,
							ListingsActivity.this);
					getAccountListingsTask.setTitleAnimation(fadeIn);
					getAccountListingsTask.execute(0);
					showGridOrListView(ListingsArrayAdapter.Type.LIST);
					// Opening a list that carries an alert count resets that menu item's alert to
					// 0 and redraws the menu. The null check covers a menu with no such item.
					MainMenuItem item = MainMenuArrayAdapter
							.findByMenuPosition(menuItemPosition);
					if (item != null) {
						item.setAlert(0);
						menuAdapter.notifyDataSetChanged();
					}
				} else if (menuItemPosition == MainMenuItem.Position.VIEWEDME) { // show the viewed me on server
					menu.toggle();
					ignoreParams = true;
					getAccountListingsTaskType = NetResponse.GetUserDataType.VIEWEDME;
					getAccountListingsTask = new GetAccountListingsTask(true,
							ListingsActivity.this);
					getAccountListingsTask.setTitleAnimation(fadeIn);
					getAccountListingsTask.execute(0);
					showGridOrListView(ListingsArrayAdapter.Type.LIST);
					MainMenuItem item = MainMenuArrayAdapter
							.findByMenuPosition(menuItemPosition);
					if (item != null) {
						item.setAlert(0);
						menuAdapter.notifyDataSetChanged();
					}
				} else if (menuItemPosition == MainMenuItem.Position.IVIEWED) { // show the accounts I viewed on server
					menu.toggle();
					ignoreParams = true;
					getAccountListingsTaskType = NetResponse.GetUserDataType.IVIEWED;
					getAccountListingsTask = new GetAccountListingsTask(true,
							ListingsActivity.this);
					getAccountListingsTask.setTitleAnimation(fadeIn);
					getAccountListingsTask.execute(0);
					showGridOrListView(ListingsArrayAdapter.Type.LIST);
				} else if (menuItemPosition == MainMenuItem.Position.SETTINGS) {
					Intent goSettings = new Intent(ListingsActivity.this,
							Settings.class);
					// Settings can answer with result 601, which onActivityResult turns into
					// closing this screen.
					startActivityForResult(goSettings, REQUEST_CODE_LISTING_ACTIVITY);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				} else if (menuItemPosition == MainMenuItem.Position.PROFILE) {
					Intent goProfile = new Intent(ListingsActivity.this,
							MyProfileActivity.class);
					// Request 15 comes back through onActivityResult, where a result of 405
					// triggers a menu redraw and a city reload.
					startActivityForResult(goProfile, 15);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				} else if (menuItemPosition == MainMenuItem.Position.SIGNOUT) {
					// The profile email is written under EMAIL_LOGIN before the confirmation
					// dialog, so it is stored even if sign-out is then cancelled.
					SharedPreferences.Editor lEdit = emailPreferences.edit();
					lEdit.putString( EMAIL_LOGIN, userProfile.email() );// our email address from profile
					lEdit.commit();
					signOut();
				} else if (menuItemPosition == MainMenuItem.Position.HARDLINE_EVENTS) {
					Uri uri = Uri
							.parse("http://www.chat-events.example/category/events");
					Intent goUrl = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(goUrl);
				} else if (menuItemPosition == MainMenuItem.Position.PHOTOMANAGER) {
					Intent goPhotoManager = new Intent(ListingsActivity.this,
							PhotoManagerActivity.class);
					startActivity(goPhotoManager);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				} else if (menuItemPosition == MainMenuItem.Position.UNLOCKED) {
					menu.toggle();
					ignoreParams = true;
					getAccountListingsTaskType = NetResponse.GetUserDataType.UNLOCKED;
					getAccountListingsTask = new GetAccountListingsTask(
							true, ListingsActivity.this);
					getAccountListingsTask.setTitleAnimation(fadeIn);
					getAccountListingsTask.execute(0); // get unlocked accounts
					showGridOrListView(ListingsArrayAdapter.Type.LIST);
					MainMenuItem item = MainMenuArrayAdapter.findByMenuPosition(menuItemPosition);
					if (item != null) {
						item.setAlert(0);
						menuAdapter.notifyDataSetChanged();
					}
				} else if (menuItemPosition == MainMenuItem.Position.MYUNLOCKS) {
					menu.toggle();
					ignoreParams = true;
					getAccountListingsTaskType = NetResponse.GetUserDataType.MYUNLOCKS;
					getAccountListingsTask = new GetAccountListingsTask(
							true, ListingsActivity.this);
					getAccountListingsTask.setTitleAnimation(fadeIn);
					getAccountListingsTask.execute(0); // get myunlocks
					showGridOrListView(ListingsArrayAdapter.Type.LIST);
				} else if (menuItemPosition == MainMenuItem.Position.UNLOCK_REQUESTS) {
					menu.toggle();
					ignoreParams = true;
					getAccountListingsTaskType = NetResponse.GetUserDataType.UNLOCK_REQUESTS;
					getAccountListingsTask = new GetAccountListingsTask(
							true, ListingsActivity.this);
					getAccountListingsTask.setTitleAnimation(fadeIn);
					getAccountListingsTask.execute(0); // get unlockrequests
					showGridOrListView(ListingsArrayAdapter.Type.LIST);
					MainMenuItem item = MainMenuArrayAdapter.findByMenuPosition(menuItemPosition);
					if (item != null) {
						item.setAlert(0);
						menuAdapter.notifyDataSetChanged();
					}

				} else if (menuItemPosition == MainMenuItem.Position.CREDITS_BALANCE) {
					startActivity(new Intent(ListingsActivity.this, MainActivity.class));
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			}
		});

		// Set up a view at the end of the list which will display once all items are loaded.
		TextView endOfList = new TextView(this);
		endOfList.setGravity(Gravity.CENTER);
		endOfList.setText("You have reached the end of the list");
		endOfList.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		endOfList.setTextColor(getResources().getColor(R.color.white));
		final float scaleGrid = getResources().getDisplayMetrics().density;
		// Converts 6 dp to pixels, rounding to the nearest pixel. At density 2.625, 6 * 2.625 +
		// 0.5 = 16.25, so each side gets 16 px.
		int pixels = (int) (6 * scaleGrid + 0.5f);
		endOfList.setPadding(pixels, pixels, pixels, pixels);
		
		// load the next page when the last list item becomes visible
		mainListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						
						if (Utils.isOnline(ListingsActivity.this)) {
							// A new page starts only while no task is held, so repeated
							// end-of-list events during a load do not stack requests. The offset
							// is the number of accounts already loaded, and false keeps those
							// items.
							if (getAccountListingsTask == null) {
								getAccountListingsTask = new GetAccountListingsTask(
										false, ListingsActivity.this);
								getAccountListingsTask.setParams(getFilterParams());
								// add the next page
								getAccountListingsTask
										.executeParallel(listItems
												.size());
							}
						} else {
							Utils.toast(noInternet,
									ListingsActivity.this);
						}
					}
				});

		((ListView) mainListView.findViewById(android.R.id.list)).addFooterView(endOfList);

		// load more when the grid is scrolled to the end
		mainGridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						if (Utils.isOnline(ListingsActivity.this)) {
							// add the next page
							if (getAccountListingsTask == null) {
								getAccountListingsTask = new GetAccountListingsTask(
										false, ListingsActivity.this);
								getAccountListingsTask.setParams(getFilterParams());
								// Same paging rule as the list: start at listItems.size(), keep
								// the loaded items, and do nothing while a task is held.
								getAccountListingsTask.executeParallel(listItems.size());
							}
						} else {
							Utils.toast(noInternet, ListingsActivity.this);
						}
					}
				});

		// setup data loading behaviour
		PauseOnScrollListener ownScrollListener = new PauseOnScrollListener(
				imageLoader, false, false);

		// Both pause flags are false, so image loading carries on while the grid scrolls or
		// flings.
		mainGridView.setOnScrollListener(ownScrollListener);

		filter = new IntentFilter("com.MIVEVEX.QuestChatApp.intent.action.ANNOUNCEMENT_PROCESSED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new InfoResponseReceiver();
		// Not exported, so only broadcasts from inside this app reach it. The matching unregister
		// is in onDestroy.
		ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		MyApplication.activityResumed();

		TextView emptyListView = (TextView) findViewById(R.id.listing_empty_list);
		TextView emptyGridView = (TextView) findViewById(R.id.listing_empty_grid); // also set on the mGridView

		// setup the list view adapter to show when empty
		listingsArrayAdapter = new ListingsArrayAdapter(this, R.id.listRowView, listItems, ListingsArrayAdapter.Type.LIST, imageLoader, ListingsActivity.this);
		// Both adapters are built over the same listItems. The list adapter sits in mainListView
		// and the grid adapter in mGridView, and showGridOrListView only changes which of the two
		// is visible.
		mainListView.setAdapter(listingsArrayAdapter);
		mainListView.setEmptyView(emptyListView);

		// setup the grid view adapter to show when empty
		listViewGridArrayAdapter = new ListingsArrayAdapter( this, R.id.listRowView, listItems, ListingsArrayAdapter.Type.GRID, imageLoader, ListingsActivity.this );

		mGridView.setAdapter(listViewGridArrayAdapter);
		mGridView.setEmptyView(emptyGridView);

		getAccountListings();

		long downTime = SystemClock.uptimeMillis();
		long eventTime = SystemClock.uptimeMillis() + 100;
		float x = 0.0f;
		float y1 = 1.0f, y2 = 5.0f;

		downEvent = MotionEvent.obtain(downTime, eventTime,
				MotionEvent.ACTION_DOWN, x, y1, 0);

		upEvent = MotionEvent.obtain(downTime, eventTime,
				MotionEvent.ACTION_UP, x, y2, 0);

		fragmentManager = getSupportFragmentManager();
		filterMask = (LinearLayout) findViewById(R.id.filter_mask);
		// a tap on the filter button opens and closes the filter panel
		View filterButton = findViewById(R.id.ic_action_filter);
		filterButton.setOnTouchListener(new FilterOnTouchListener(this, filterButton));

		leftNavButton = (ImageButton) findViewById(R.id.nav_bar_menu_button);
		/* When the hamburger menu is selected */
		leftNavButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sliding is enabled again before the toggle. A visible search cancel button is
				// clicked without sound, so an open search closes along with the menu opening.
				menu.setSlidingEnabled(true);
				menu.toggle();
				
				Button searchCancel = (Button)findViewById(R.id.search_cancel);
				if (searchCancel.getVisibility() == View.VISIBLE) {
					searchCancel.setSoundEffectsEnabled(false);
					searchCancel.performClick();
				}
				
			}
		});

		middleNavButton = (ImageButton) findViewById(R.id.nav_bar_logo_button);
		/* When the Logo is selected */
		middleNavButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent hlcWeb = new Intent(ListingsActivity.this, WebViewActivity.class);
				startActivity(hlcWeb);
			}
		});
		middleNavButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Darkens the logo while pressed and removes the tint on release, cancel or
					// hover exit. Returning false lets the click listener still receive the tap.
					middleNavButton.setColorFilter(Color.argb(61, 45, 45, 45));

				} else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT
						|| event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					middleNavButton.setColorFilter(null);
				}
				return false;
			}
		});

		rightNavButton = (ImageButton) findViewById(R.id.nav_bar_chat_button);
		/* When the inbox is selected */
		rightNavButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The mode is narrowed to RIGHT so that toggle opens the inbox side, then set back
				// to LEFT_RIGHT so both sides can be swiped again.
				menu.setMode(SlidingMenu.RIGHT);
				menu.toggle();
				menu.setMode(SlidingMenu.LEFT_RIGHT);

			}
		});

		// Lets other parts of the app ask for the next page by broadcast. mHandleLoadMoreProfiles
		// handles it, and onDestroy unregisters it.
		ContextCompat.registerReceiver(this, mHandleLoadMoreProfiles, new IntentFilter( "com.MIVEVEX.chatapp.LOAD_MORE_PROFILES" ), ContextCompat.RECEIVER_NOT_EXPORTED );

		listingsTitle = (LinearLayout) findViewById(R.id.listings_title);
		listingsTitleText = (TextViews.RobotoLight) findViewById(R.id.listings_title_text);
		fadeIn = AnimationUtils.loadAnimation( this, R.anim.fade_in );

		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(getApplicationContext());

		// Make sure the manifest was properly set.
		GCMRegistrar.checkManifest(getApplicationContext());

		ContextCompat.registerReceiver(this, mHandleGCMMessageReceiver, new IntentFilter( "com.MIVEVEX.chatapp.gcm.DISPLAY_MESSAGE" ), ContextCompat.RECEIVER_NOT_EXPORTED );

		// Get GCM registration id
		final String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
		// An empty id means the device has no GCM registration yet, so registration starts.
		// Otherwise the app server registration is checked and, if missing, repeated in the
		// background.
		if (TextUtils.isEmpty(regId)) {
			// Automatically registers application on startup.
			GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");
		} else {
			// Device is already registered on GCM, check server.
			if (GCMRegistrar.isRegisteredOnServer(getApplicationContext())) {
				// Skips registration.
				Log.d("GCM", getString(R.string.already_registered));
			} else {
				Log.d("GCM", "Not Registered");
				// Try to register again, but not on the UI thread.
				// It's also necessary to cancel the task in onDestroy().
				final Context context = getApplicationContext();
				// Runs off the UI thread. If the app server does not accept the id, the device is
				// also unregistered from GCM, so a later start sees an empty id and registers
				// again.
				mRegisterTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						boolean registered = ServerUtilities.register(context, regId);
						// Registration with the app server failed, so
						// unregister the device from GCM.
						if (!registered) {
							GCMRegistrar.unregister(context);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						mRegisterTask = null;
					}
				};
				mRegisterTask.execute(null, null, null);
			}
		}
	}
	
	/**
	 * Refresh the current view.
	 */
	public void refreshView() {
		
		// Reloads the first page in the opposite layout from the stored mode, the same toggle as
		// the menu's switch item. It does nothing offline or for IVR listings.
		if (Utils.isOnline(ListingsActivity.this) && getAccountListingsTaskType != NetResponse.GetUserDataType.IVR ) {
			// grid view
			if( getListType( getAccountListingsTaskType ) == ListingsArrayAdapter.Type.LIST ){
				loadGridView( true );	
			} else {
				loadListView( true );
			}	
		}
	}
	
	/*
	 * Convert userProfile to Account and inject into local map.
	 */
	public void loadMyProfileToAccounts() {
		if (userProfile == null) {
			return;
		}
		// Adds my own account to the map task's shared account map, keyed by numeric id, and shows
		// my thumbnail in pleaseForgiveMe. Any failure, such as a non-numeric id, is only logged.
		try{
			NetResponse.Account account = userProfile.toAccount();
			imageLoader.displayImage( account.getProfileThumbURL(), pleaseForgiveMe);

			int myId = Integer.parseInt( account.getAccount_id() );
			FilterMapTask.accounts.put(myId, account);
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
	}

	/**
	 * Loads the next page of profiles when asked to by broadcast.
	 */
	private final BroadcastReceiver mHandleLoadMoreProfiles = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "[loadmore] onReceive ");
			
	        //skip if task is already running
	        if(getAccountListingsTask == null){
	        	Log.e("ALIVE", "Im alive so far..");
	        	Log.d(TAG, "[loadmore]  getAccountListingsTask == null so it's ok to run");
	        	// Unlike scroll paging, this path uses execute and turns on the progress bar. It
	        	// still starts at listItems.size() and keeps the loaded items.
	        	getAccountListingsTask = new GetAccountListingsTask(false, ListingsActivity.this);
	        	getAccountListingsTask.showProgressBar( true );
	        	getAccountListingsTask.setParams(getFilterParams());
	        	getAccountListingsTask.execute(listItems.size());	
	        }
		}
	};

	public int getGridItemPerPage() {
		return gridItemPerPage;
	}

	/**
	 * Returns null while ignoreParams is set. Otherwise it returns the last map given to
	 * setParams, which is null until one is given.
	 */
	public HashMap<String, String> getFilterParams() {

		if(ignoreParams){
			return null;
		}
		return params;
		
	}

	public void setParams(HashMap<String, String> params) {
		this.params = params;
	}

	/* Gets the search results held by the application */
	public LinkedList<NetResponse.Account> getSearchByNameResults() {
		return ((MyApplication) getApplication()).searchResults;
	}

	/* Hides the soft keyboard from search field */
	public void clearSearchSoftKeyboard() {
		// Hides the keyboard using the search field's window token, then removes focus from the
		// field.
		EditText search = (EditText) findViewById(R.id.search);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
		search.clearFocus(); // Removes focus from search
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Log.i(TAG, "OnActivityResult Called");
		Log.i(TAG, "(Request Code, Result Code) // (" + Integer.toString(requestCode) + ", " + Integer.toString(resultCode) + ")");

		// Only requests 3 and 15 break out of this switch and reach the 405 check below; every
		// other request code returns inside it.
		switch (requestCode) {
		// Request 3 returns from a profile. Result 4 opens the inbox side, and result 5 carries
		// the new hotlist state of one account.
		case 3:
			if (resultCode == 4) {
				// Open the Inbox menu
				if ( menu != null && menu.isSecondaryMenuShowing() != true ) {
					menu.showSecondaryMenu();
				}

			} else if (resultCode == 5) {
				// The favorite status may have been changed in showprofile, so
				// update the state of the adapter to display the right selected
				// account
				if (listingsArrayAdapter != null) {

					if (data != null) {
						// A missing account_id gives -500. If the lookup finds no account, nothing
						// is changed and only the redraw below runs.
						NetResponse.Account hotListAccount = listingsArrayAdapter.findAccountById(data.getIntExtra(
									"account_id",
									-500));
						if (data.getBooleanExtra(
										"hotlisted",
										false)) { 
							if (hotListAccount != null) {
								hotListAccount.setHotlist("1");
							}
						} else {
							if (hotListAccount != null) {
								hotListAccount.setHotlist("0"); 
							}
						}
					}

					// Both adapters share listItems, so both redraw so that the grid and the list
					// show the same hotlist state.
					listingsArrayAdapter.notifyDataSetChanged();
					listViewGridArrayAdapter.notifyDataSetChanged();
				}
			}
			break;

		case 15:
			break;

		case 4:
			if (resultCode == RESULT_OK) {
				// With RESULT_OK, the account id in the returned parcel is parsed as an int, and
				// that account's unread badge is removed from the inbox.
				AccountParcelable ap = data.getParcelableExtra("accountParcelable");
				if (ap != null) {
					if (inboxArrayAdapter != null) {
						inboxArrayAdapter.removeBadgeById(Integer
								.parseInt(ap.getAccountID()));
					}
				}
			}
			return;

		case REQUEST_CODE_LISTING_ACTIVITY:
			// Result 601 from settings closes this screen.
			if(resultCode == 601){
				//All good. Send user to log in flow.
				this.finish();			
			}	
			return;

		default:
			return;
		}

		// Result 405 redraws the menu, toggles it and reloads the first page as a city refresh.
		// This is the same request the manual location update makes, except that clat and clong
		// are left as they are.
		if( resultCode == 405 ){
			MainMenuArrayAdapter menuAdapter = (MainMenuArrayAdapter) menuListView.getAdapter();
			menuAdapter.notifyDataSetChanged();
			
			// Need to refresh the current profile list now data is available
	        mainGridView.post(new Runnable() {
	            @Override
	            public void run() {
	            	if (Utils.isOnline(ListingsActivity.this)) {
	       				// Do work to refresh the list here.
	       				getAccountListingsTask = new GetAccountListingsTask(true, ListingsActivity.this, true);
	       				// The cityProgress value comes from the same email preferences file used
	       				// for EMAIL_LOGIN, and is empty when nothing was saved.
	       				String cpval = emailPreferences.getString("cityProgress", "");
	       				menu.toggle();
	       				getAccountListingsTask.setCityRefresh(true, cpval);
	       				getAccountListingsTask.setParams(getFilterParams());
	       				try {
	   						getAccountListingsTask.executeParallel(0);
	   					} catch (Exception e) {
	   						Utils.toast(noInternet, ListingsActivity.this);
	   						mainGridView.onRefreshComplete();
	   					}  
	       			} else {
	   					Utils.toast(noInternet, ListingsActivity.this);
	   					mainGridView.onRefreshComplete();
	   				}
	            }
	        });
	        Log.i(TAG, "info updated");
		}
		
		
	}

	@Override
	public void onStart() {
		super.onStart();
		// Flurry session
		FlurryAgent.onStartSession(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Flurry session
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onPause () {
		super.onPause();
		// Undoes the registration made in onResume, so the receiver is only registered while the
		// screen is resumed.
		unregisterReceiver(locationServiceReceiver);
	}
	
	@Override
	public void onDestroy() {

		// Running tasks are cancelled first, with interruption allowed, before super.onDestroy
		// runs.
		if (getAccountListingsTask != null) {
			getAccountListingsTask.cancel(true/* mayInterruptIfRunning */);
		}

		if (getNewMessagesTask != null) {
			getNewMessagesTask.cancel(true/* mayInterruptIfRunning */);
		}

		super.onDestroy();

		announcementStop();
		touchStop();
		// This and the unregister calls below undo each registration made in onCreate.
		// locationServiceReceiver has already been removed in onPause.
		unregisterReceiver(receiver);
		unregisterReceiver(mHandleLoadMoreProfiles);
		Utils.unbindDrawables((LinearLayout) findViewById(R.id.listings_root_id));
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		// With the adapters nulled, the null checks in onActivityResult and onResume skip them.
		listingsArrayAdapter = null;
		listViewGridArrayAdapter = null;
		
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}
		unregisterReceiver(mHandleGCMMessageReceiver);
		GCMRegistrar.onDestroy(getApplicationContext());
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Re-adds my own account on each resume, since showMapView clears the shared account map.
		loadMyProfileToAccounts();
		
		/*
         * To ensure the current balance is shown in the menu.
		 */
		if(menuListView != null){
			MainMenuArrayAdapter menuArrayAdapter = (MainMenuArrayAdapter) menuListView.getAdapter();
			MainMenuItem item = MainMenuArrayAdapter.findByMenuPosition(MainMenuItem.Position.CREDITS_BALANCE);
			if(item != null){
				// The credit balance badge is set from Credit.INSTANCE on every resume, so a
				// purchase made on another screen shows on return.
				item.setBadge(Integer.toString(Credit.INSTANCE.balance()));
				menuArrayAdapter.notifyDataSetChanged();
			}
		}
		// While a menu is open, the inbox field is fetched again from the application before the
		// adapter below is rebuilt over it.
		if ( menu.isMenuShowing() ) {
			Log.i(TAG, "[inbox] isMenuShowing: " + menu.isMenuShowing());
			// refresh inbox list
			inboxItems = ((MyApplication)getApplication()).getInboxItems();
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.MIVEVEX.QuestChatApp.showLocationToast");
		// Paired with the unregister in onPause.
		ContextCompat.registerReceiver(this, locationServiceReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		
		if (listingsArrayAdapter != null) {
			listingsArrayAdapter.clearHighlight();
		}
		
		if (listViewGridArrayAdapter != null) {
			listViewGridArrayAdapter.clearColorFilter();
		}

		// The inbox list's refresh listener, adapter, empty view and paging listener are set up
		// again on every resume.
		inboxListView = (PullToRefreshListView) findViewById(R.id.inbox_list);
		// add a refresh listener to manually pull new data from the server server
		inboxListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DatePreference
								.deviceTimeAndDateStamp(System
										.currentTimeMillis(), false);

						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);

						inboxListView.post(new Runnable() {
							@Override
							public void run() {
								// Do work to refresh the list here.
								if (Utils.isOnline(ListingsActivity.this)) {
									// A pull on the inbox replaces the stored task and fetches
									// from offset 0. Its listener clears and refills inboxItems.
									getNewMessagesTask = new GetNewMessagesTask(
											ListingsActivity.this);
									NewMessagesListener newMessagesListener = new NewMessagesListener(
											ListingsActivity.this);
									getNewMessagesTask
											.setOnPostExecuteListener(newMessagesListener);

									try {
										getNewMessagesTask.executeParallel(0);
									} catch (Exception e) {
										Utils.toast(noInternet,
												ListingsActivity.this);
										inboxListView.onRefreshComplete();
									}
								} else {
									Utils.toast(noInternet,
											ListingsActivity.this);
									inboxListView.onRefreshComplete();
								}
							}
						});
					}
				});

		// setup the list view adapter
		inboxArrayAdapter = new InboxArrayAdapter(this, R.id.InboxlistItem,
				inboxItems, imageLoader, ListingsActivity.this);
		inboxListView.setAdapter(inboxArrayAdapter);

		
		TextView emptyListView = (TextView) findViewById(R.id.inbox_empty_list);
		inboxListView.setEmptyView(emptyListView);
		
		// get items
		inboxListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {

						if (Utils.isOnline(ListingsActivity.this)) {
							// get the next page of inbox items
							if (getNewMessagesTask != null
									&& getNewMessagesTask.getStatus() == AsyncTask.Status.RUNNING) {
							} else {
								// An inbox page is skipped while a GetNewMessagesTask is still
								// running. Otherwise the request starts at the number of
								// conversations already shown, and append keeps them.
								getNewMessagesTask = new GetNewMessagesTask(
										ListingsActivity.this);
								NewMessagesListener nextPage = new NewMessagesListener(ListingsActivity.this);
								nextPage.append = true;
								getNewMessagesTask.setOnPostExecuteListener(nextPage);
								getNewMessagesTask.executeParallel(inboxItems
										.size());
							}
						} else {
							Utils.toast(noInternet, ListingsActivity.this);
						}
					}
				});

		// Starts the first inbox fetch unless a task is still held from an earlier call.
		getNewMessages();
	}

	// asks for confirmation, then signs out of the server and clears the
	// local user data
	public void signOut() {
		// On Yes while offline nothing happens. Online, the Facebook login session is ended and
		// the server logout runs before the local cleanup.
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Sign Out")
				.setMessage("Are you sure you want to sign out?")
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (Utils.isOnline(ListingsActivity.this)) {
									LoginManager.getInstance().logOut();

									SignOut signOutTask = new SignOut();

									signOutTask
											.setOnPostExecuteListener(new BaseTask.OnPostExecuteListener() {
												// The cleanup runs for any response, including the
												// null returned when the logout request throws.
												@Override
												public void onFinish(
														Response response) {

													/* Clear device history when user signs out */
													MessagesDatabaseHelper db = new MessagesDatabaseHelper(
															ListingsActivity.this);
													// Local chat history, the convoes-initiated
													// preferences, the profile, the settings and the GCM
													// registration are all cleared before login starts.
													db.deleteAllHistory();

													SharedPreferences messageStore = getSharedPreferences("sharedPreferencesConvoesInitiated", Context.MODE_PRIVATE);
													SharedPreferences.Editor editor = messageStore.edit();
													editor.clear();
													editor.commit();
													
													AppData appData = AppData
															.getInstance();
													appData.userProfile
															.clearAll();
													appData.preferencesSettings
															.clearAll();

													GCMRegistrar.unregister(getApplicationContext());
													
													if (Utils.isExternalStorageWritable()) {
														
							                            Uri uri = null;
							                            
														// Media file type 101 is resolved to a path, and
														// that file is deleted when external storage is
														// writable and a path exists.
														uri = Utils.getOutputMediaFileUri(101, ListingsActivity.this);

														if(uri != null && uri.getPath() != null){
															File quick_profile_image = new File(uri.getPath());
															quick_profile_image.delete();
														}
													}

													// Login is started and this screen finishes, so back
													// does not return to the signed-out listing.
													Intent loginIntent = new Intent(
															ListingsActivity.this,
															LoginActivity.class);
													startActivity(loginIntent);
													finish();
												}
											});

									signOutTask.executeParallel();
								}
							}

						}).setNegativeButton("Cancel", null).show();
	}

	// not used but could be used for the camera intent
	private Uri getCaptureImageOutputUri() {

		// Returns temp.png in the external cache dir, or null when that dir is not available.
		Uri outputFileUri = null;
		File cacheDir = getExternalCacheDir();
		if (cacheDir != null) {
			outputFileUri = Uri.fromFile(new File(cacheDir.getPath(),
					"temp.png"));
		}
		return outputFileUri;
	}

	public void getAccountListings() {	

		// Does nothing while a task is held, so a second call cannot start a parallel first load.
		if ( getAccountListingsTask != null ) {
			return;
		}
		
		if (Utils.isOnline(ListingsActivity.this)) {

			// list view
			if (getListType(getAccountListingsTaskType) == ListingsArrayAdapter.Type.LIST) {
				// Loads in the stored mode and then shows the matching view. Offline, only the
				// toast is shown and the views are left as they are.
				loadListView(true);
			// grid view
			} else {
				loadGridView(true);	
			}
			showGridOrListView(getListType(getAccountListingsTaskType));		
		} else {
			Utils.toast(noInternet, ListingsActivity.this);
		}
	}
	
	/**
	 * Load a list view.
	 * @param replaceItems whether the loaded items replace the current ones
	 */
	public void loadListView( boolean replaceItems ) {
		
		// Stores LIST as the mode for the current data type before loading, so getListType reports
		// list from now on. The first page of gridItemPerPage items either replaces or extends the
		// shown items, as replaceItems says.
		getAccountListingsTask = new GetAccountListingsTask(replaceItems, ListingsActivity.this);
    	getAccountListingsTask.setBailOnFailure(true);
		setListType(ListingsArrayAdapter.Type.LIST, getAccountListingsTaskType);
		getAccountListingsTask.setTitleAnimation(fadeIn);
		getAccountListingsTask.executeParallel(0, gridItemPerPage);
	}

	/**
	 * Show a grid or list view. 
	 */
	public void showGridOrListView( ListingsArrayAdapter.Type type ) {
		
		// Hides the map and shows the list or the grid, plus the view-as button for the other
		// mode. Then the menu is redrawn.
		MainMenuArrayAdapter menuAdapter = (MainMenuArrayAdapter) menuListView.getAdapter();
		isMapView = false;
		findViewById(R.id.listings_map).setVisibility(View.GONE);
    	
    	if( type == ListingsArrayAdapter.Type.LIST ){
    		mainGridView.setVisibility( View.GONE );
    		mainListView.setVisibility( View.VISIBLE );
    		viewAsGrid.setVisibility(View.VISIBLE);
			viewAsList.setVisibility(View.GONE);	
    	}else{
    		mainGridView.setVisibility( View.VISIBLE );
    		mainListView.setVisibility( View.GONE );
    		viewAsGrid.setVisibility(View.GONE);
			viewAsList.setVisibility(View.VISIBLE);
    	}
    	menuAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Load a grid view.
	 * @param replaceItems whether the loaded items replace the current ones
	 */
	public void loadGridView( boolean replaceItems ) {

    	// Same steps as loadListView, except that it stores GRID as the mode.
    	getAccountListingsTask = new GetAccountListingsTask(replaceItems, ListingsActivity.this);
    	getAccountListingsTask.setBailOnFailure(true);
		setListType(ListingsArrayAdapter.Type.GRID, getAccountListingsTaskType);
		getAccountListingsTask.setTitleAnimation(fadeIn);
		Log.d(TAG, "[items] yeah");
		getAccountListingsTask.executeParallel(0, gridItemPerPage);
	}

	public void getNewMessages() {

		// Returns while a task is held. NewMessagesListener clears the field when the task's
		// results arrive.
		if (getNewMessagesTask != null) {
			return;
		}

		if (Utils.isOnline(ListingsActivity.this)) {
			getNewMessagesTask = new GetNewMessagesTask(ListingsActivity.this);
			NewMessagesListener newMessagesListener = new NewMessagesListener(
					ListingsActivity.this);
			getNewMessagesTask.setOnPostExecuteListener(newMessagesListener);
			getNewMessagesTask.executeParallel(0);
		} else {
			Utils.toast(noInternet, ListingsActivity.this);
		}
	}

	public GetAccountListingsTask getGetAccountListingsTask() {
		return getAccountListingsTask;
	}

	/**
	 * When the back button is pressed
	 */
	@Override
	public void onBackPressed() {
		// an open filter page goes back to the filter list first
		if (getSupportFragmentManager().popBackStackImmediate()) {
			return;
		}

		// Only reached when no fragment back stack entry was popped. Yes runs the default back
		// behaviour, and No only closes the dialog.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setTitle(getResources().getString(R.string.quit_dialog_title))
				.setCancelable(true)
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								ListingsActivity.super.onBackPressed();

							}
						});

		AlertDialog alertDialogObj = alertDialog.create();

		alertDialogObj.show();

	}

	/**
	 * Async Task to make the API call that logs out of the server.
	 */
	public class SignOut extends BaseTask<Void, Void, Response> {

		@Override
		protected Response doInBackground(Void... params) {
			Response response = null;
			try {

				// Deletes the login on the server. Any exception is logged, and null is then
				// handed on as the response.
				response = netConnection.deleteX("/login", null);

				Log.i(TAG, "SignOut success: " + response);
			} catch (Exception e) {
				Log.i(TAG, "SignOut fail: " + response);
				e.printStackTrace();
			}
			return response;
		}

		// hand the result to the listener
		@Override
		protected void onPostExecute(Response response) {
			// The listener is optional; without one, the result is dropped.
			if (onPostExecuteListener != null) {
				onPostExecuteListener.onFinish(response);
			}
		}		

		@Override
		public void executeParallel(Void... params) {
			// From API 11 onwards, the task runs on the thread pool so it does not wait behind
			// other AsyncTasks on the serial executor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // API
																			// 11
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				execute(params);
			}
		}
	}

	public static class NewMessagesListener implements
			GetNewMessagesTask.OnPostExecuteListener {

		/**
		 * Held weakly so that a late result does not keep a destroyed activity alive; once the
		 * activity is gone, results are dropped.
		 */
		private WeakReference<ListingsActivity> weakActivity;
		/** Set for the next page, which is added after the conversations already shown. */
		boolean append;

		public NewMessagesListener(ListingsActivity activity) {
			this.weakActivity = new WeakReference<ListingsActivity>(activity);
		}

		@Override
		public void onFinish(final SparseArray<List<NetResponse.Account>> results) {

			final ListingsActivity listingsActivity = weakActivity.get();

			if (listingsActivity != null && (results == null || results.size() == 0)) {
				listingsActivity.getNewMessagesTask = null;
			}

			if (listingsActivity == null) {
				return;
			}

			// The field is cleared for any result, so that getNewMessages and the inbox paging can
			// start a new task.
			listingsActivity.getNewMessagesTask = null;

			if (results != null) {

				// Index 0 holds new messages and index 1 holds previous chats. The shared list is
				// cleared (unless a next page is added) and refilled in place, so the adapter keeps
				// the same instance.
				listingsActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						if (!append) {
							listingsActivity.inboxItems.clear();
						}

						List<NetResponse.Account> inbox = results.get(0);

						if (inbox != null) {
							// add the inbox items
							listingsActivity.inboxItems.addAll(inbox);
						}

						if (results.get(1) != null) {
							// add previous chats
							listingsActivity.inboxItems.addAll(results.get(1));
						}

						if (listingsActivity.inboxArrayAdapter != null) {
							listingsActivity.inboxArrayAdapter
									.notifyDataSetChanged();
						}
					}
				});
				// Ends the inbox pull animation only when results were given; a null result leaves
				// it running.
				listingsActivity.inboxListView.onRefreshComplete();
			}
		}
	}
	
	@Override
    public void onClick(View view) {
        // The grid and list buttons reload before switching the view, while the map button
        // switches at once.
        switch (view.getId()) {
	        case R.id.ic_action_view_as_grid:
	        	showViewAs(ListingsArrayAdapter.Type.GRID);
	        	break;
	        case R.id.ic_action_view_as_list:
	        	showViewAs(ListingsArrayAdapter.Type.LIST);
	        	break;
	        case R.id.ic_action_view_as_map:
	        	showMapView();
	        	break;
        }
    }
	
	/**
	 * Show list items as a list or a grid.
	 * @param type - list|grid
	 */
	private void showViewAs(final ListingsArrayAdapter.Type type) {
		// Reloads the first page with the filter and stores the chosen mode. Switching the visible
		// view is left to the post-execute runnable, so the old view stays on screen during the
		// load. Offline, nothing changes.
		if (Utils.isOnline(ListingsActivity.this)) {
			ignoreParams = false;
			getAccountListingsTask = new GetAccountListingsTask(true, ListingsActivity.this);		
			getAccountListingsTask.setParams(getFilterParams());
			getAccountListingsTask.setPostExecuteRunnable(new Runnable() {
				@Override
				public void run() {
					ListingsActivity.isMapView = false;
					showGridOrListView(type);
				}
			});
			ListingsActivity.this.setListType(type, ListingsActivity.this.getAccountListingsTaskType);
			getAccountListingsTask.executeParallel(0, ListingsActivity.this.gridItemPerPage);
		} else {
			Utils.toast(noInternet, ListingsActivity.this);
		}
        
	}

	@Override
	public void onMapReady(GoogleMap map) {
		// Until this runs, googleMap is null and showMapView only shows the empty map container.
		googleMap = map;
		map.setInfoWindowAdapter(new GoogleMapInfoWindow(this, imageLoader));
	}

	/**
	 * Shows the members of the current list on the map, around the city searched for or else my
	 * location, in the filters' order.
	 */
	public void showMapView() {
		isMapView = true;
		mainGridView.setVisibility(View.GONE);
		mainListView.setVisibility(View.GONE);
		viewAsGrid.setVisibility(View.VISIBLE);
		viewAsList.setVisibility(View.VISIBLE);
		findViewById(R.id.listings_map).setVisibility(View.VISIBLE);
		if (googleMap == null) {
			return;
		}
		// The city centre wins over the profile position, and both use zoom 10. If neither is set,
		// the camera stays where it was.
		if (clat != null && clong != null) {
			googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(clat, clong)).zoom(10).build()));
		} else if (!TextUtils.isEmpty(userProfile.latitude()) && !TextUtils.isEmpty(userProfile.longitude())) {
			googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
					.target(new LatLng(Double.parseDouble(userProfile.latitude()), Double.parseDouble(userProfile.longitude()))).zoom(10).build()));
		}
		// the markers are made again for the region now shown
		googleMap.clear();
		// Markers and the shared account map are both cleared before the task refills them for the
		// region now shown. This is why onResume re-adds my own account.
		FilterMapTask.accounts.clear();
		FilterMapTask task = new FilterMapTask(getAccountListingsTaskType, this, imageLoader);
		// moveCamera takes effect at once, so the bounds read here already cover the new centre.
		task.setBounds(googleMap.getProjection().getVisibleRegion().latLngBounds);
		task.setParams(getFilterParams());
		task.executeParallel();
	}

	public class InfoResponseReceiver extends BroadcastReceiver {

		public static final String ACTION_RESP = "com.MIVEVEX.chatapp.intent.action.MESSAGE_PROCESSED";
		private static final boolean DEBUG = false;
		private static final String TAG = "InfoResponseReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing is updated unless an Info parcel arrived.
			Info info = intent.getParcelableExtra("responseParcelable");
			if (info == null) {
				return;
			}

            // current user's settings
			int hotListedMeCount = info.getHotlistedMe();
			int viewedMeCount = info.getViewedMe();
			int unlockedMeCount = info.getUnlockedMe();
			int unlockRequestsCount = info.getUnlockRequests();
			int alertsCount = hotListedMeCount + viewedMeCount + unlockedMeCount + unlockRequestsCount;

			int newMsgCount = info.getNewMsgCount();
			try
			{	


				// A negative count means no count was sent, so the inbox part is skipped.
				if (newMsgCount > -1) {
					// if the new message count has changed then get the new messages	
					if (newMsgCount != newMessageCount) {
						// A changed count starts a new inbox fetch even if one is still running,
						// and replaces the stored task.
						getNewMessagesTask = new GetNewMessagesTask(
								ListingsActivity.this);
						NewMessagesListener newMessagesListener = new NewMessagesListener(
								ListingsActivity.this);
						getNewMessagesTask
								.setOnPostExecuteListener(newMessagesListener);
						getNewMessagesTask.executeParallel(0);
					}
					// For example, with a stored count of 2, a report of 3 starts a fetch, stores
					// 3 and shows the badge "3". A later report of 0 fetches again and hides the
					// badge.
					newMessageCount = newMsgCount;
					if (newMsgCount > 0) {
						newMessagesBadge.setVisibility(View.VISIBLE);
						newMessagesBadge.setText(Integer
								.toString(newMsgCount));
					} else {
						newMessagesBadge.setVisibility(View.GONE);
						newMessagesBadge.setText("0");
					}
					
					MainMenuArrayAdapter menuAdapter = (MainMenuArrayAdapter) menuListView.getAdapter();
					MainMenuItem item = MainMenuArrayAdapter.findByMenuPosition(MainMenuItem.Position.ONLINE);
					// The online item's badge is the app count plus the phone count. For example,
					// 12 app and 5 phone members give "17".
					item.setBadge(Integer.toString(info.getAppCount() + info.getPhoneCount()));
					if (updateAppPhoneBadge || menu.isMenuShowing()) {
						// refresh the menu only the first time or while it is showing
						menuAdapter.notifyDataSetChanged();
						updateAppPhoneBadge = false;
					}
					
					MyApplication.appMsgsInt = newMessageCount;
				}

				// these references may be null
				MainMenuArrayAdapter menuAdapter = (MainMenuArrayAdapter) menuListView.getAdapter();
				MainMenuItem hotListedMeItem = MainMenuArrayAdapter.findByMenuPosition(MainMenuItem.Position.HOTLISTME);
				MainMenuItem viewedMeItem = MainMenuArrayAdapter.findByMenuPosition(MainMenuItem.Position.VIEWEDME);
				MainMenuItem unlockedItem = MainMenuArrayAdapter.findByMenuPosition(MainMenuItem.Position.UNLOCKED);
				MainMenuItem unlockRequestsItem = MainMenuArrayAdapter.findByMenuPosition(MainMenuItem.Position.UNLOCK_REQUESTS);
				
				// If any of these lookups returned null, the NullPointerException is caught, which
				// skips the remaining updates in the try. It is logged only when DEBUG is true.
				hotListedMeItem.setAlert(hotListedMeCount);
				viewedMeItem.setAlert(viewedMeCount);		
				unlockedItem.setAlert(unlockedMeCount);		
				unlockRequestsItem.setAlert(unlockRequestsCount);

				if ( menu.isMenuShowing() ) {
					menuAdapter.notifyDataSetChanged();
				}

			}catch(NullPointerException e){
				if(DEBUG){
					Log.e(TAG, "Null Components");
					e.printStackTrace();
				}
			}
					
		}
	}
	
	
	/**
	 * This class creates a BroadcastReceiver which will receive service status updates. 
	 */
	public class LocationServiceResponseReceiver extends BroadcastReceiver{
		public static final String TAG = "service response receiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("SERVICE", "service response receiver");
			// Only the location toast action is handled. Its message, when present, is shown as a
			// toast with the receiver's context.
			if(intent.getAction().equals("com.MIVEVEX.QuestChatApp.showLocationToast")){
				
				if(intent.hasExtra("locationPollServiceToastMessage")){
					Utils.toast(intent.getStringExtra("locationPollServiceToastMessage"), context);
				}
				
				// After a successful poll, a poll started from the menu reloads the listing, and
				// the LOCATION menu item shows the time of the last update.
				if(intent.getBooleanExtra("locationPollSuccessful", false)){
					// a poll the user asked for from the menu: the listing reloads around the place now sent
					if(intent.getBooleanExtra("locationPollManually", false) && locationUpdatedListener != null)
						locationUpdatedListener.updated();
					if(menuListView != null){
						// This can cause NullPointerExceptions
						MainMenuItem location = MainMenuArrayAdapter.findByMenuPosition(MainMenuItem.Position.LOCATION);
						location.setExtraMessage(userProfile.lastLocationUpdatePretty(ListingsActivity.this));
						MainMenuArrayAdapter menuAdapter = (MainMenuArrayAdapter) menuListView.getAdapter();						
						menuAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
    
    /*
     * Logs messages broadcast by the GCM service.
     */
    private final BroadcastReceiver mHandleGCMMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Only logs the alert extra; it changes no screen state.
			Log.d(TAG, "[gcm] BroadcastReceiver message:"
					+ intent.getExtras().getString("alert"));
			
		}
	};
}
