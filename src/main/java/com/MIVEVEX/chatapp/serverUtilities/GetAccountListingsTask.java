/*
 * Fetches one page of accounts of the activity's current listing type from the server and merges
 * it into the activity's listItems. Callers construct the task, may set location, extra query
 * parameters, a title animation and a post-execute runnable, then start it with executeParallel,
 * passing an offset and optionally a page size. onPreExecute shows either a loading dialog for a
 * full refresh or the activity's progress bar for paging. doInBackground builds the
 * "/list/<type>/<offset>/<count>" request and flags each account by type. onPostExecute replaces
 * or appends the items, prefetches first pictures and voice greetings, and hides whichever
 * indicator was shown.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.commonUtilities.SignOutMultiple;
import com.MIVEVEX.chatapp.model.DialogParams;
import com.MIVEVEX.chatapp.repository.PreferencesSettings;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.MIVEVEX.chatapp.utils.FileLoader;
import com.MIVEVEX.chatapp.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Loads one page of account listings into a ListingsActivity, which is held weakly. The activity's
 * getAccountListingsTask reference is cleared when the fetch throws, in onPostExecute and in
 * onCancelled. A failed fetch yields null, which onPostExecute treats as a failure.
 */
public class GetAccountListingsTask extends AsyncTask<Integer, Void, List<NetResponse.Account>> {

    private final static String TAG = "GetAccountListingsTask";
    private final static boolean DEBUG = false;
    /**
     * Held in a public static field, so every task instance shares this one connection object.
     */
    public static NetConnection netConnection = NetConnection.getInstance();

    private HashMap<String, String> params;
    private View lastItemView;
    private Runnable postExecuteRunnable;
    /**
     * When true, a null result also shows an error popup in onPostExecute.
     */
    private boolean bailOnFailure = false;
    /**
     * Set only by the three-argument constructor: it stops the normal refresh dialog from showing,
     * allows the city dialog when cityRefresh is set, and clears both adapters' image caches on a
     * full refresh.
     */
    private boolean clearImageCache = false;
    /**
     * Coordinates sent as the fake_location parameters; doInBackground replaces them with the
     * activity's clat/clong when both of those are non-null.
     */
    private Double clat = null;
    private Double clong = null;
    /**
     * Started on the listings title after a full refresh that finds a title label.
     */
    private Animation animation;

    private boolean showProgressBar = false;
    /**
     * True for a full refresh: a dialog stands in for the progress bar, and the result replaces
     * listItems instead of being appended.
     */
    private final boolean clearList;
    private WeakReference<ListingsActivity> weakActivity;

    /**
     * Created in onPreExecute; closeProgressBar dismisses it and sets it back to null.
     */
    private Dialog refreshDialog;
    private DialogParams dialogParams;
    /**
     * Default page size, read from the activity's gridItemPerPage at construction; a second
     * execute argument overrides it.
     */
    private int itemsPerCall;
    private boolean cityRefresh;
    private String city;


    /**
     * The activity must be non-null here, because its gridItemPerPage is read at once.
     */
    public GetAccountListingsTask(Boolean doClear, ListingsActivity listingsActivity) {
        this.clearList = doClear;
        weakActivity = new WeakReference<ListingsActivity>( listingsActivity);
        this.itemsPerCall = weakActivity.get().gridItemPerPage;
        Log.e("ALIVE", "Im alive so far...");
    }

    /**
     * Same as the two-argument constructor, but also sets clearImageCache; see that field for its
     * effects.
     */
    public GetAccountListingsTask(Boolean doClear, ListingsActivity listingsActivity, Boolean clearImageCache) {
        this.clearList = doClear;
        weakActivity = new WeakReference<ListingsActivity>(listingsActivity);
        this.clearImageCache = clearImageCache;
        this.itemsPerCall = weakActivity.get().gridItemPerPage;
    }

    public void showProgressBar(boolean showProgressBar) {
        this.showProgressBar = showProgressBar;
    }

    public void setTitleAnimation(Animation animation) {
        this.animation = animation;
    }

    public void setLastItemVisible(View lastItemView) {
        this.lastItemView = lastItemView;
    }

    public void setPostExecuteRunnable(Runnable runnable) {
        postExecuteRunnable = runnable;
    }

    public void setBailOnFailure(boolean value) {
        bailOnFailure = value;
    }

    /**
     * Either value may be null; the fake location pairs are sent only when both are non-null, and
     * the activity's own coordinates take precedence.
     */
    public void setLatLong(Double latitude, Double longitude) {

        this.clat = latitude;
        this.clong = longitude;

    }

    /**
     * Reads the type from the activity on every call and falls back to APP when the activity is
     * gone or its type is null; doInBackground uses it for the request path and to pick which flag
     * to set on each account.
     */
    public NetResponse.GetUserDataType getType() {
        ListingsActivity tmp = weakActivity.get();
        NetResponse.GetUserDataType type = null;

        if (tmp != null) {
            type =  tmp.getAccountListingsTaskType;
        }

        return (type == null) ? NetResponse.GetUserDataType.APP : type;
    }

    /**
     * The city name appears in the loading dialog only when clearImageCache is also set.
     */
    public void setCityRefresh(boolean cityRefresh, String city) {
        this.cityRefresh = cityRefresh;
        this.city = city;
    }

    /**
     * Each entry becomes an extra query pair, added after any fake location pairs.
     */
    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    /**
     * A full refresh hides the paging progress bar and builds a dialog whose text is the loading
     * string plus the label for the current type, or the refreshing string when the label map is
     * null. A paging request only shows the progress bar.
     */
    protected void onPreExecute() {
        ListingsActivity listingsActivity = weakActivity.get();

        if (clearList) {
            listingsActivity.progressBar.setVisibility(View.GONE);

            String loadingText;
            if (listingsActivity != null && ListingsActivity.getUserDataLoadingText != null) {
                loadingText = listingsActivity.getResources().getString(R.string.dialog_loading) + " " + ListingsActivity.getUserDataLoadingText.get(listingsActivity.getAccountListingsTaskType);
            } else {
                loadingText = listingsActivity.getString(R.string.dialog_refreshing);
            }


            dialogParams = new DialogParams(loadingText);
            refreshDialog = Utils.customDialog(dialogParams, listingsActivity);
            // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the window behind it, so
            // the activity stays usable while loading.
            refreshDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            refreshDialog.setCanceledOnTouchOutside(false);
            try {
                // Any exception from show() is ignored, so the fetch goes on without the dialog.
                if (!clearImageCache) refreshDialog.show();           } catch (Exception ex) { }


        }
        else {
            listingsActivity.progressBar.setVisibility(View.VISIBLE);
        }

        // This replaces refreshDialog. Since clearImageCache kept the first dialog from being
        // shown, only this city-specific one is visible.
        if (cityRefresh && clearImageCache) {
            String refreshText = listingsActivity.getResources().getString(R.string.dialog_loading) + " " + city + " " + ListingsActivity.getUserDataLoadingText.get(listingsActivity.getAccountListingsTaskType);
            dialogParams = new DialogParams(refreshText);
            refreshDialog = Utils.customDialog(dialogParams, listingsActivity);
            refreshDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            refreshDialog.setCanceledOnTouchOutside(false);
            refreshDialog.show();
        }
    }

    /**
     * Runs off the UI thread and returns the parsed page, or null when building the request, the
     * request itself or parsing throws.
     */
    @Override
    protected List<NetResponse.Account> doInBackground(Integer... params) {
        UserProfile userProfile = AppData.getInstance().userProfile;
        PreferencesSettings preferencesSettings = AppData.getInstance().preferencesSettings;
        ListingsActivity listingsActivity = weakActivity.get();

        // The activity's coordinates override any passed to setLatLong, but only when both are
        // present.
        if (listingsActivity != null && listingsActivity.clat != null && listingsActivity.clong != null) {
            clat = listingsActivity.clat;
            clong = listingsActivity.clong;
        }

        try {
            // params[0] is the offset, an optional params[1] overrides itemsPerCall
            int offset = params[0];

            // Check if itemsPerCall was passed in via execute call
            int itemsPerCall = params.length == 2 ? params[1] : this.itemsPerCall;

            List<NameValuePair> pairs = new ArrayList<NameValuePair>();

            if (clat != null && clong != null) {
                pairs.add(new BasicNameValuePair("fake_location", "1"));
                pairs.add(new BasicNameValuePair("fake_latitude", Double.toString(clat)));
                pairs.add(new BasicNameValuePair("fake_longitude", Double.toString(clong)));
            }

            if (this.params != null && !this.params.isEmpty()) {

                for (Map.Entry<String, String> entry : this.params.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    pairs.add(new BasicNameValuePair(key, value));
                }

            }
            // For offset 20 and 10 items per call, the path is "/list/", then the type's value,
            // then "/20/10".
            String path = "/list/" + TextUtils.join("/", new String[]{getType().getValue(), Integer.toString(offset), Integer.toString(itemsPerCall)});
            String json = netConnection.get(path, pairs, "https://api2.service.example");

            // A body containing this marker forces a sign-out, and parsing still runs on the same
            // body afterwards.
            if (json.contains("Invalid Credentials")) {
                SignOutMultiple signOutMultiple = new SignOutMultiple(listingsActivity);
                signOutMultiple.forceSignOut();
            }

            Gson gson = new Gson();
            // An empty body parses to a null list, which onPostExecute treats the same as a
            // failure.
            List<NetResponse.Account> list = gson.fromJson(json, new TypeToken<List<NetResponse.Account>>() {
            }.getType());

            // Each account gets the flag its list type allows: deletable for unlock requests,
            // un-hotlistable for the hotlist, lockable for MYUNLOCKS. Other types get no flag.
            if (list != null && !list.isEmpty()) {
                if (getType() == NetResponse.GetUserDataType.UNLOCK_REQUESTS) {
                    for (NetResponse.Account account : list) {
                        account.setDeletable(true);
                    }
                } else if (getType() == NetResponse.GetUserDataType.HOTLIST) {
                    for (NetResponse.Account account : list) {
                        account.setUnHotlistable(true);
                    }
                } else if (getType() == NetResponse.GetUserDataType.MYUNLOCKS) {
                    for (NetResponse.Account account : list) {
                        account.setLockable(true);
                    }

                }

            }

            return list;
        } catch (Exception ex) {
            Log.i(TAG, "[search] EXCEPTION: " + ex.toString());
            // Clears the reference so a new fetch can start. The null returned below takes the
            // failure path in onPostExecute, so the shown items stay.
            if (listingsActivity != null) listingsActivity.getAccountListingsTask = null;
        }

        return null;
    }


    /**
     * Runs on the UI thread. It clears the activity's running-task reference, replaces or appends
     * items on success, then publishes listItems to the application and runs postExecuteRunnable,
     * on both success and failure.
     */
    @Override
    protected void onPostExecute(final List<NetResponse.Account> list) {
        final ListingsActivity listingsActivity = weakActivity.get();
        // Nothing to show once the activity is gone.
        if (listingsActivity == null) return;
        listingsActivity.getAccountListingsTask = null;
        if (list != null) {
            Log.d(TAG, "[search] GetAccountListingsTask onPostExecute Successful");

            FileLoader fileLoader = new FileLoader(listingsActivity.getApplication());
            final UserProfile userProfile = AppData.getInstance().userProfile;



			// The FileLoader's stored files are deleted before the page is replaced; voice
			// greetings for the new page are loaded with this same loader below.
			if (clearList){
                fileLoader.deleteAll();
                // onPostExecute is already on the UI thread, so runOnUiThread runs this block at
                // once, and the list is replaced before the scroll and title updates below.
                listingsActivity.runOnUiThread(
					new Runnable() {
						public void run() {

							
							listingsActivity.listItems.clear();
							if (clearImageCache) {
								if(listingsActivity.listingsArrayAdapter != null) listingsActivity.listingsArrayAdapter.clearImageCache();
								if(listingsActivity.listViewGridArrayAdapter != null) listingsActivity.listViewGridArrayAdapter.clearImageCache();
							}
							Log.i(TAG, "listItems.clear() -> listItems.size(): " + listingsActivity.listItems.size());
							listingsActivity.listItems.addAll(list);
							Log.i(TAG, "listItems.addAll(list) -> listItems.size(): " + listingsActivity.listItems.size());
							if(listingsActivity.listingsArrayAdapter != null) listingsActivity.listingsArrayAdapter.notifyDataSetChanged();
							if(listingsActivity.listViewGridArrayAdapter != null) listingsActivity.listViewGridArrayAdapter.notifyDataSetChanged();
							listingsActivity.loadMyProfileToAccounts();
						}
					});
					
					// Ends the pull-to-refresh state on both the list and grid views, whichever
					// one is visible.
					listingsActivity.mainListView.onRefreshComplete();
					listingsActivity.mainGridView.onRefreshComplete();

					// The list jumps to the top at once, while the grid scrolls there smoothly.
					listingsActivity.mainListView.getRefreshableView().setSelection(0);
					listingsActivity.mainGridView.getRefreshableView().smoothScrollToPosition(0);
					closeProgressBar();
					
                // The USER type never gets a title. Other types show and animate the label for the
                // type, or hide the title when the label map is null or has no entry.
                if (listingsActivity.listingsTitle != null ) {        // LAYOUT DEPENDENT

                    String listingsTitle = null;
                    if (ListingsActivity.getUserDataLoadingText != null && listingsActivity.getAccountListingsTaskType != NetResponse.GetUserDataType.USER) {
                        listingsTitle = ListingsActivity.getUserDataLoadingText.get(listingsActivity.getAccountListingsTaskType);
                    }
                    if (listingsTitle != null) {
                        listingsActivity.listingsTitleText.setText(listingsTitle);
                        listingsActivity.listingsTitle.setVisibility(View.VISIBLE);

                        if (animation != null) {
                            listingsActivity.listingsTitle.startAnimation(animation);
                        }
                    }
                    else {
                        listingsActivity.listingsTitleText.setText(null);
                        listingsActivity.listingsTitle.setVisibility(View.GONE);
                    }
                }
            }
            else {
				// Paging branch: the new accounts are appended after the existing ones, and the
				// progress bar shown in onPreExecute is hidden.
				listingsActivity.runOnUiThread(
					new Runnable() {
						public void run() {


                            for (NetResponse.Account account: list) {
                                listingsActivity.listItems.add(account);
                            }

                            Log.e("My Debugging", "BEfore notify???");

                            if(listingsActivity.listingsArrayAdapter != null) listingsActivity.listingsArrayAdapter.notifyDataSetChanged();
                            if(listingsActivity.listViewGridArrayAdapter != null) listingsActivity.listViewGridArrayAdapter.notifyDataSetChanged();
                            listingsActivity.progressBar.setVisibility(View.GONE);
						}
					});
            }

            // Prefetch bitmaps in a thread and load audio.
            final ImageLoader imageLoader = ((MyApplication) listingsActivity.getApplication()).getImageLoader();

            // Runs on a plain thread because loadImageSync blocks. A URL already in the memory
            // cache is skipped, and a newly loaded bitmap is stored there, so later lookups by
            // that URL hit the cache.
            new Thread(new Runnable() {
                public void run() {

                    // Only prefetch the first picture of each account.
                    for (NetResponse.Account account : list) {

                        String sURL = Utils.getPictureMediaURL(userProfile, account.getAccount_id(), 1);
                        Bitmap bmp = null;
                        if (sURL != null) {
                            bmp = imageLoader.getMemoryCache().get(sURL);
                        }
                        if (sURL != null && !TextUtils.isEmpty(sURL) && bmp == null) {
                            Bitmap loadedImage = imageLoader.loadImageSync(sURL);
                            if (loadedImage != null) {
                                imageLoader.getMemoryCache().put(sURL, loadedImage);
                            }
                        }
                    }

                }
            }).start();

            // Prefetch voice greetings
            Utils.loadVoiceGreeting(fileLoader, list);


        }
        else {
            // Items already shown are kept; only the progress bar and, for a full refresh, the
            // pull-to-refresh state and dialog are cleared.
            Log.d(TAG, "GetAccountListingsTask onPostExecute Failed");
            listingsActivity.progressBar.setVisibility(View.GONE);
            if (bailOnFailure) {
                Utils.errorPopup("There seems to be a problem communicating with the server. Please try your action again", listingsActivity);
            }
			

			if (clearList) {
				listingsActivity.mainListView.onRefreshComplete();
				listingsActivity.mainGridView.onRefreshComplete();
                closeProgressBar();
			}

        }
		
		((MyApplication) listingsActivity.getApplication()).setListItems(listingsActivity.listItems);

        // Runs after both success and failure, once the list updates have been applied; the image
        // prefetch thread may still be running.
        if (postExecuteRunnable != null) {
            postExecuteRunnable.run();
        }

    }

    /**
     * Clears the activity's reference so another fetch can start, because onPostExecute does not
     * run for a cancelled task.
     */
    @Override
    protected void onCancelled() {
        ListingsActivity listingsActivity = weakActivity.get();
        if (listingsActivity != null) listingsActivity.getAccountListingsTask = null;
    }

    /**
     * Dismisses the dialog only while the activity is still reachable and the dialog is showing.
     * Errors from dismiss are logged, and the field is nulled so a second call does nothing.
     */
    protected void closeProgressBar() {
        Activity activity = weakActivity.get();
        if (activity != null) {
            if (refreshDialog != null && refreshDialog.isShowing()) {
                try {
                    refreshDialog.dismiss();
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                }
                refreshDialog = null;
            }
        }
    }

    /**
     * From Honeycomb on, uses the thread pool executor so the task doesn't wait behind other
     * AsyncTasks on the default serial executor; older versions call execute. Pass the offset
     * first and optionally a page size.
     */
    public void executeParallel(Integer ... params) {
        // Use either default execute or executeOnExecutor (thread pool manager)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
        else {
            execute(params);
        }

    }


}
