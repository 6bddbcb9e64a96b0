/*
 * Fetches up to 100 accounts of one list type, optionally limited to the visible map area and
 * extra filters, and puts a coloured marker on the listings map for each account not seen before.
 * Callers set the bounds, params and both runnables before executing. doInBackground builds the
 * query and parses the JSON with Gson. onPostExecute merges the results into the static accounts
 * cache, runs the post-execute runnable, then adds markers and starts thumbnail loads for the new
 * accounts. Because every instance shares the static cache, it decides which accounts get markers
 * across repeated searches.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FilterMapTask extends BaseTask<Void, Void, List<NetResponse.Account>> {
    private static final String TAG = "FilterMapTask";
    private static final boolean DEBUG = false;

    private HashMap<String, String> params;
    private final NetResponse.GetUserDataType type;
    private NetConnection netConnection;
    private Runnable postExecuteRunnable;
    private LatLngBounds latLngBounds;
    private Runnable preExecuteRunnable;
    /**
     * Keyed by numeric account id and never cleared here, so an account added by any earlier task
     * gets no further marker. volatile only publishes the reference; reads and writes happen in
     * onPostExecute on the UI thread.
     */
    public static volatile SparseArray<NetResponse.Account> accounts = new SparseArray<NetResponse.Account>();
    private WeakReference<ListingsActivity> weakActivity;
    private ImageLoader imageLoader;
    
    public FilterMapTask(NetResponse.GetUserDataType type, ListingsActivity activity, ImageLoader imageLoader) {
        this.type = type;
        this.netConnection = NetConnection.getInstance();
        this.weakActivity = new WeakReference<ListingsActivity>(activity);
        this.imageLoader  = imageLoader;
    }
    
    /**
     * Each entry becomes one query pair, appended after any bounds pairs.
     */
    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }
    
    /**
     * When set, the request is limited to this rectangle; when null, no map fields are sent.
     */
    public void setBounds(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }

    public void setPostExecuteRunnable(Runnable postExecuteRunnable) {
        this.postExecuteRunnable = postExecuteRunnable;
    }
    
    public void setPreExecuteRunnable(Runnable preExecuteRunnable) {
        this.preExecuteRunnable = preExecuteRunnable;
    }
    
    @Override
    protected void onPreExecute() {
        if (preExecuteRunnable != null) {
            preExecuteRunnable.run();
        }
    }
    
    @Override
    protected List<NetResponse.Account> doInBackground(Void... params) {
        final UserProfile userProfile = AppData.getInstance().userProfile;
        try {
            final List<NameValuePair> pairs = new ArrayList<NameValuePair>();

            if (latLngBounds != null) {
                int mapViewFlag = 1;
                // map_view=1 goes with the corners: latitude1/longitude1 carry the north-east
                // corner and latitude2/longitude2 the south-west corner.
                pairs.add(new BasicNameValuePair("map_view", Integer.toString(mapViewFlag)));

                String latitudeNE = Double.toString(latLngBounds.northeast.latitude);
                String longitudeNE = Double.toString(latLngBounds.northeast.longitude);
                String latitudeSW = Double.toString(latLngBounds.southwest.latitude);
                String longitudeSW = Double.toString(latLngBounds.southwest.longitude);

                pairs.add(new BasicNameValuePair("latitude1", latitudeNE));
                pairs.add(new BasicNameValuePair("longitude1", longitudeNE));
                pairs.add(new BasicNameValuePair("latitude2", latitudeSW));
                pairs.add(new BasicNameValuePair("longitude2", longitudeSW));
            }
            
            if (this.params != null) {
                for (java.util.Map.Entry<String, String> entry : this.params.entrySet()) {
                    pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                }
            }

            // The page is fixed at start 0 and 100 entities, so the path is /list/, the type
            // value, then /0/100, and results beyond the first 100 are never requested.
            int startIndex = 0;
            int entities = 100;
            String path = "/list/" + TextUtils.join("/", new String [] {
                type.getValue(),
                Integer.toString(startIndex),
                Integer.toString(entities),
            });
            String json = netConnection.get(path, pairs, "http://chat-api.example");
            // The anonymous TypeToken subclass keeps the generic list type, so Gson builds
            // NetResponse.Account objects rather than maps.
            return new Gson().fromJson(json, new TypeToken<List<NetResponse.Account>>() {}.getType());
        } catch (Exception e) {
            Log.i(TAG, "[filter] EXCEPTION: " + e.toString());
            // On any failure the result is null; onPostExecute then adds nothing but still runs
            // the post-execute runnable.
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<NetResponse.Account> accounts) {
        final List<NetResponse.Account> newAccounts = new ArrayList<NetResponse.Account>();
        if (accounts != null && !accounts.isEmpty()) {
            for (NetResponse.Account account : accounts) {
                // Account ids must be numeric strings, because parseInt throws otherwise, here on
                // the UI thread.
                int accountID = Integer.parseInt(account.getAccount_id());
                NetResponse.Account existingAccount = FilterMapTask.accounts.get(accountID);
                if (existingAccount == null) {
                    // Only first-seen accounts are cached and collected, so an id returned twice,
                    // in one reply or across tasks, yields a single marker.
                    FilterMapTask.accounts.put(accountID, account);
                    newAccounts.add(account);
                }
            }
        }
        
        // Runs before the markers are added, and whether or not the activity still exists.
        if (postExecuteRunnable != null) {
            postExecuteRunnable.run();
        }
        
        final ListingsActivity activity = weakActivity.get();
        if (activity != null) {   
            for (NetResponse.Account a : newAccounts) {
                // one marker per member, coloured by status; the snippet carries the account id
                String latitude = a.getLatitude();
                String longitude = a.getLongitude();
                // Latitude and longitude arrive as strings and are parsed as floats, so both must
                // be present and numeric.
                LatLng latLng = new LatLng(Float.parseFloat(latitude), Float.parseFloat(longitude));
    
                // Hues for defaultMarker in degrees: 120 is green, 60 yellow and 0 red. For
                // example, status 1 (recent) gives 60, and any status outside 0 to 2 is drawn red
                // like away.
                float green = 120.0f;
                float yellow = 60.0f;
                float red = 0.0f;
                int online = 0;
                int recent = 1;
                int away = 2;
                float color;
                if (a.getStatusInt() == online) {
                    color = green;
                } else if (a.getStatusInt() == recent) {
                    color = yellow;
                } else if (a.getStatusInt() == away) {
                    color = red;
                } else {
                    color = red;
                }
                activity.googleMap.addMarker(new MarkerOptions().position(latLng).title(a.getProfile_name())
                        .snippet(a.getAccount_id()).icon(BitmapDescriptorFactory.defaultMarker(color)));

                // A thumbnail load starts only for a non-blank account id that has a thumbnail
                // URL. It targets the activity's pleaseForgiveMe view, and every listener callback
                // is empty, so the load does not change the marker.
                if (a.getAccount_id() != null 
                        && !a.getAccount_id().trim().equals("")
                        && a.getProfileThumbURL() != null) {
                    imageLoader.displayImage(a.getProfileThumbURL(), activity.pleaseForgiveMe, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }
                        
                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                FailReason failReason) {
                        }
                        
                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                Bitmap loadedImage) {
                        }
                        
                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
                }
            }
        }
    }

}
