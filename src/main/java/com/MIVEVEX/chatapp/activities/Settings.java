/*
 * Shows the app's settings screen, which is built in code rather than from XML and rebuilt in
 * every onStart from the user profile and preferences stores held by AppData. Edits arrive in
 * onPreferenceChange. It maps each preference key to a field in one of those stores and turns
 * checkbox booleans into "0"/"1". Leaving the screen by the back key, the up icon or the custom
 * back image starts UpdateSettings. That task posts the profile fields to the server behind a
 * progress dialog and then finishes the activity. The class also builds the dialogs for clearing
 * the image cache and for deleting the account.
 */
package com.MIVEVEX.chatapp.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.model.DialogParams;
import com.MIVEVEX.chatapp.model.NotificationValues;
import com.MIVEVEX.chatapp.repository.PreferencesSettings;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.services.NetURL;
import com.MIVEVEX.chatapp.utils.FileCache;
import com.MIVEVEX.chatapp.utils.JSONLoaderImpl;
import com.MIVEVEX.chatapp.utils.MultiSelectListPreference;
import com.MIVEVEX.chatapp.utils.Utils;
import com.flurry.android.FlurryAgent;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

/**
 * Registers itself as the change listener for the checkbox, metric and notification items, so all
 * value edits funnel into one onPreferenceChange.
 */
public class Settings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    private static final String TAG = "Settings";
    /**
     * Key of the auto-greeting checkbox item; the value itself is stored in preferencesSettings
     * under "autoPlayGreeting".
     */
    private static final String SETTINGS_AUTO_GREETING = "settingsAutoGreeting";
    private MultiSelectListPreference debugLevel;
    private UpdateSettings updateSettings;
    String timeoutSummary;
    String showBlockedUsersSummary;
    /**
     * Holds "mi" or "km", set in onCreate. createPreferenceHierarchy declares a local of the same
     * name, so it reads this field through this.metricString.
     */
    String metricString;
    private Handler handler;
    private String noInternet;

    /**
     * Shared connection instance that UpdateSettings uses for its post.
     */
    public static NetConnection netConnection = NetConnection.getInstance();
    /**
     * Created once in onCreate and reused on every rebuild, so the cache dialog's callback can
     * update the summary of the item currently shown.
     */
    private Preference clearImageCache;
    private ImageLoader imageLoader;
    private ListPreference metric;
    private ListPreference timeout;

    private UserProfile userProfile;
    private PreferencesSettings preferencesSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every read and write of profile and settings values on this screen goes through these
        // two AppData references.
        userProfile = AppData.getInstance().userProfile;
        preferencesSettings = AppData.getInstance().preferencesSettings;
        timeoutSummary = getResources().getString(R.string.settings_timeout_summary);
        showBlockedUsersSummary = getResources().getString(R.string.settings_show_blocked_users_summary);
        // "0" means imperial, matching the entry values given to the metric list.
        metricString = userProfile.metric().equals("0") ? "mi" : "km";
        noInternet = getResources().getString(R.string.no_internet);

        clearImageCache = new Preference(this);
        // Created in onCreate on the main thread, so posted runnables run on the UI thread.
        handler = new Handler();

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // setDisplayOptions(int) replaces all display flags at once, so only the custom view, with
        // its own back image, stays enabled.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(getLayoutInflater().inflate(
                R.layout.action_bar_setting_custom_view, null),
                new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                        ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        ((ImageView) actionBar.getCustomView().findViewById(R.id.ivBack))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Goes through onBackPressed so the settings upload runs before the screen
                        // closes.
                        onBackPressed();
                    }
                });

        imageLoader = ((MyApplication) getApplication()).getImageLoader();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // The up button also takes the upload path instead of closing at once.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onStart() {
        // Rebuilt before super.onStart, so values are read from the stores again each time the
        // screen becomes visible, for example after returning from the blocked users screen.
        PreferenceScreen ps = createPreferenceHierarchy();
        setPreferenceScreen(ps);
        super.onStart();
        FlurryAgent.onStartSession(this);
        // Timed event, ended in onStop with the same name.
        FlurryAgent.logEvent("Preference Time", true);

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {

        // Back does not close the screen directly. The settings are sent first, and
        // finish() runs only from the task's onPostExecute.
        updateSettings = new UpdateSettings(this);
        // Each back press creates and starts a new task; the field keeps only the latest one, for
        // onDestroy.
        updateSettings.executeParallel();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // For a cancelled AsyncTask, onCancelled runs instead of onPostExecute, so a cancelled
        // upload never calls finish or dismisses its dialog.
        if (updateSettings != null)
            updateSettings.cancel(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.endTimedEvent("Preference Time");
        FlurryAgent.onEndSession(this);
    }

	

    /**
     * @return The root preference hierarchy shown by this activity.
     */
    private PreferenceScreen createPreferenceHierarchy() {

        Resources resources = getResources();

        final String noProfileString = resources.getString(R.string.my_profile_not_set);

        String appSettingsString = resources.getString(R.string.app_settings);
        String blockedUsersString = resources.getString(R.string.blocked_users);
        resources.getString(R.string.update_my_location);
        resources.getString(R.string.update_my_location_summary);
        String settingsAutoGreetingString = resources.getString(R.string.auto_greeting);
        String settingsAutoGreetingSummaryString = resources.getString(R.string.auto_greeting_summary);
        String measuringSystemString = resources.getString(R.string.measuring_system);
        String imperialString = resources.getString(R.string.imperial);
        String metricString = resources.getString(R.string.metric);
        String clear_image_cache = resources.getString(R.string.clear_image_cache);
        String notifications = resources.getString(R.string.notifications);

        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(
                this);

        // App Settings
        PreferenceCategory appSettingsCategory = new PreferenceCategory(this);
        appSettingsCategory.setTitle(appSettingsString);
        root.addPreference(appSettingsCategory);

        //Blocked List Preference
        Preference blockedList = new Preference(this);
        blockedList.setKey("blocked_list");
        blockedList.setTitle(blockedUsersString);
        // Not persistent: no value is written to the default SharedPreferences. The AppData stores
        // stay the only source of values, and the same holds for the other items.
        blockedList.setPersistent(false);

        blockedList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent blockedList = new Intent(Settings.this, BlockedUsersActivity.class);
                startActivity(blockedList);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                // Returning false lets default click handling continue after the new activity is
                // started.
                return false;
            }
        });

        appSettingsCategory.addPreference(blockedList);


        //Automatic Plays Preference
        CheckBoxPreference settingsAutoGreetingCheckBoxPreference = new CheckBoxPreference(this);
        settingsAutoGreetingCheckBoxPreference.setKey(SETTINGS_AUTO_GREETING);
        settingsAutoGreetingCheckBoxPreference.setTitle(settingsAutoGreetingString);
        settingsAutoGreetingCheckBoxPreference.setPersistent(false);
        // The checked state comes from the stored boolean. A toggle reaches the
        // SETTINGS_AUTO_GREETING branch, which writes it back through the boolean overload of
        // updateSettings.
        settingsAutoGreetingCheckBoxPreference.setChecked(preferencesSettings.getBoolForKey("autoPlayGreeting"));
        settingsAutoGreetingCheckBoxPreference.setSummary(settingsAutoGreetingSummaryString);
        settingsAutoGreetingCheckBoxPreference.setOnPreferenceChangeListener(this);
        appSettingsCategory.addPreference(settingsAutoGreetingCheckBoxPreference);

        //MetricList Preference
        String[] metricList = new String[]{imperialString, metricString};
        // The index of each entry value lines up with metricList: "0" shows imperialString, "1"
        // shows metricString. The chosen value is written to the profile's "metric" field.
        String[] metricListValues = new String[]{"0", "1"};
        metric = new ListPreference(this);
        metric.setEntries(metricList);
        metric.setEntryValues(metricListValues);
        metric.setPersistent(false);
        metric.setValue(userProfile.metric());
        metric.setDialogTitle(measuringSystemString);
        metric.setKey("list_metric");
        metric.setTitle(measuringSystemString);
        metric.setSummary((this.metricString.equals("mi") ? imperialString : metricString));
        metric.setOnPreferenceChangeListener(this);
        appSettingsCategory.addPreference(metric);

        //Notifications
        final MultiSelectListPreference notification = new MultiSelectListPreference(
                this);

        // Entries and entry values are both built from ENTRIES.values(), so the change listener
        // receives the same display strings. NotificationValues.getIntFromString turns these back
        // into a number.
        CharSequence[] arrayKeys = NotificationValues.ENTRIES.values().toArray(
                new CharSequence[NotificationValues.ENTRIES.values().size()]);
        CharSequence[] arrayValues = NotificationValues.ENTRIES.values().toArray(
                new CharSequence[NotificationValues.ENTRIES.keySet().size()]);

        notification.setPersistent(false);
        notification.setEntries(arrayKeys);
        notification.setEntryValues(arrayValues);
        notification.setDialogTitle(notifications);
        notification.setKey("notifications");
        notification.setTitle(notifications);
        notification.setOnPreferenceChangeListener(this);
        notification.getValues();
        // The profile keeps notifications as a decimal string; a non-numeric value throws
        // NumberFormatException here.
        int notInt = Integer.parseInt(userProfile.notifications());
        notification.setValues(NotificationValues.getValues(notInt));

        notification.setSummary(Utils.isEmptyResult(
                NotificationValues.getHuman(notInt), noProfileString));

        appSettingsCategory.addPreference(notification);

        // Cache
        PreferenceCategory cacheCategory = new PreferenceCategory(this);
        // Categories with blank titles act only as visual spacers. This one holds the cache item,
        // and the next one stays empty.
        cacheCategory.setTitle(" ");
        root.addPreference(cacheCategory);


        // blank
        PreferenceCategory blankCategory = new PreferenceCategory(this);
        blankCategory.setTitle("");
        root.addPreference(blankCategory);


        // clear image cache
        long size = FileCache.dirSize(StorageUtils.getCacheDirectory(getApplication()));
        clearImageCache.setKey("clear_image_cache");
        clearImageCache.setTitle(clear_image_cache);
        clearImageCache.setPersistent(false);
        clearImageCache.setSummary(Utils.humanReadableByteCount(size, true));
        clearImageCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                clearImageCacheDialog().show();
                return false;
            }
        });
        cacheCategory.addPreference(clearImageCache);


        // About (Version + accountId)
        Preference version = new Preference(this);
        // Stays empty if the package lookup fails, and the version text then shows no version
        // name.
        String pkgVersionName = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            pkgVersionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String userAccountId = userProfile.accountID();
        int accId = 0;
        // An empty or null id leaves 0, and a non-numeric id throws NumberFormatException. For id
        // "7" the result is 7 × 1024 = 7168. Int arithmetic wraps for ids above 2097151.
        if (userAccountId != null && !userAccountId.equals(""))
            accId = Integer.parseInt(userAccountId) * 1024;


        // The version_field format takes a string and then an integer, in that order.
        String accountIdAndVersion = String.format(getResources()
                .getString(R.string.version_field), pkgVersionName, accId);
        version.setSummary(accountIdAndVersion);

        // Stores the formatted text in preferencesSettings. A write and its analytics event happen
        // only when the text differs from the stored one.
        updateSettings("versionAccountId", accountIdAndVersion);
        root.addPreference(version);

        return root;
    }

    /**
     * Builds targeted ACTION_SEND intents from the apps that accept plain text. Apps whose package
     * is in listPackages get a share text; other apps get the email subject and text. It then
     * offers all of them in one chooser.
     */
    private void shareHardlineChat() {
        String facebookText = getResources().getString(
                R.string.share_on_facebook);
        String twitterText = getResources().getString(
                R.string.share_on_twitter);
        String emailSubject = getResources().getString(
                R.string.share_on_email_subject);
        String emailText = getResources().getString(
                R.string.share_on_email_text);

        List<String> listPackages = new ArrayList<String>();
        listPackages.add("com.facebook.katana");
        listPackages.add("com.twitter.android");
        List<Intent> targetShareIntents = new ArrayList<Intent>();
        Intent shareIntentPlaceHolder = new Intent(Intent.ACTION_SEND);
        shareIntentPlaceHolder.setType("text/plain");
        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(
                shareIntentPlaceHolder, 0);
        // With no handler installed, nothing is started.
        if (!resInfos.isEmpty()) {
            for (String packageName : listPackages) {
                for (ResolveInfo resInfo : resInfos) {
                    String packageNames = resInfo.activityInfo.packageName;
                    Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
                    targetedShareIntent.setType("text/plain");
                    // A handler whose package equals the current listed package gets the share
                    // text and is pinned to that package.
                    if (StringUtils.equals(packageNames, packageName)) {
                        targetedShareIntent.putExtra(Intent.EXTRA_TEXT,
                                facebookText);
                        targetedShareIntent.setPackage(packageNames);
                        targetShareIntents.add(targetedShareIntent);
                        continue;
                    }

                    if (StringUtils.equals(packageNames, packageName)) {
                        targetedShareIntent.putExtra(Intent.EXTRA_TEXT,
                                twitterText);
                        targetedShareIntent.setPackage(packageNames);
                        targetShareIntents.add(targetedShareIntent);
                        continue;
                    }
                }
            }

            // Adds generic subject-and-text intents in query order. It stops at the first handler
            // whose package is in listPackages, so handlers after that one get no generic intent.
            for (ResolveInfo resInfo : resInfos) {
                String packageNames = resInfo.activityInfo.packageName;
                if (listPackages.contains(packageNames)) {
                    break;
                }
                Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
                targetedShareIntent.setType("text/plain");
                targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT,
                        emailSubject);
                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, emailText);
                targetedShareIntent.setPackage(packageNames);
                targetShareIntents.add(targetedShareIntent);
            }

            // The last collected intent becomes the chooser's main intent, and the rest become
            // initial intents. The list is not empty here: the first resolved handler is added by
            // one loop or the other.
            Intent chooserIntent = Intent.createChooser(
                    targetShareIntents
                            .remove(targetShareIntents.size() - 1),
                    "Share Hardline Chat using..");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    targetShareIntents
                            .toArray(new Parcelable[]{}));
            startActivity(chooserIntent);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // Checkbox values arrive as Boolean. Unchecking gives "false", which becomes "0", and
        // checking gives "1". Other values pass through as their string form.
        String val = String.valueOf(newValue);
        if (val.equals("false"))
            val = "0";
        else if (val.equals("true"))
            val = "1";
        // The key picks the branch. A key with no matching branch is still accepted and changes
        // nothing.
        final String pref = preference.getKey();

        Log.i(TAG, "[settings] pref: " + pref + " val: " + val
                + "newValue: " + newValue);

        if (pref.equals("toggle_update_location")) {

            updateSettings("updateMyLocation", val);

            if ("0".equals(val))
                FlurryAgent.logEvent("Disable update location");
            else
                FlurryAgent.logEvent("enable update location");

        } else if (pref.equals("toggle_stealth_mode")) {
            updateAccountInfo("stealth", val);
            if ("1".equals(val)) // stealth switched and turned on
            {
            }
        } else if (pref.equals("list_metric")) {
            updateAccountInfo("metric", val);
            // The summary shows "Imperial" for "0" and "Metric" for any other value.
            String metric = "Imperial";
            if (val.equals("0")) {
                metric = "Imperial";
            } else {
                metric = "Metric";
            }
            preference.setSummary(metric);
        } else if (pref.equals("list_hear")) {
            updateAccountInfo("heard", val);
            preference.setSummary(val);
        } else if (pref.equals("toggle_promos")) {
            updateAccountInfo("optIn", val);
        } else if (pref.equals("notifications")) {

            // A multi-select item delivers the set of chosen entry values, which are the display
            // strings from ENTRIES.
            Set<String> st = (Set<String>) newValue;

            // The chosen set is folded into one int. The summary is refreshed from it, and it is
            // stored in the profile as a decimal string.
            int notInt = NotificationValues.getIntFromString(st);
            preference.setSummary(NotificationValues.getHuman(notInt));

            updateAccountInfo("notifications", Integer.toString(notInt));
        } else if (pref.equals("debug_level")) {
            updateAccountInfo("debug_level", val);
            // val must parse as an int that indexes debug_level_array_summary, or the lookup
            // throws.
            preference.setSummary((MyApplication.getRes()
                    .getStringArray(R.array.debug_level_array_summary))[Integer
                    .valueOf(val)]);
            NetConnection.setDebugLevel();
        } else if (pref.equals(SETTINGS_AUTO_GREETING)) {
            // The boolean is stored directly instead of the normalized "0"/"1" in val.
            updateSettings("autoPlayGreeting", Boolean.parseBoolean(String.valueOf(newValue)));
        }
		

        // Returning true accepts the change, so the item updates its own state, such as the
        // checkbox tick or the list value.
        return true;
    }

    /**
     * Writes a profile field only when the new value differs. It assumes getStringForKey returns
     * non-null for the key.
     */
    private void updateAccountInfo(String what, String val) {
        String curVal = userProfile.getStringForKey(what);
        if (!curVal.equals(val)) {
            Log.d("Settings", "[settings] updateAccountInfo: " + what + " "
                    + val);
            userProfile.setStringForKey(what, val);
        }
    }


    /**
     * Same compare-then-write rule for preferencesSettings, so "Save Settings" is logged only on
     * an actual change.
     */
    private void updateSettings(String what, String val) {
        String curVal = preferencesSettings.getStringForKey(what);
        if (!curVal.equals(val)) {
            FlurryAgent.logEvent("Save Settings");
            preferencesSettings.setStringForKey(what, val);
        }
    }

    /**
     * Boolean values are written every time, with no comparison and no analytics event.
     */
    private void updateSettings(String what, boolean val) {
        preferencesSettings.setBooleanForKey(what, val);
    }


    /**
     * Inner, non-static class: it reads the outer userProfile and noInternet and calls the outer
     * overridePendingTransition. A WeakReference holds the activity it later finishes.
     */
    public class UpdateSettings extends AsyncTask<Void, Void, Void> {

        private final Dialog refreshDialog;
        // weak reference to the outer activity
        private final WeakReference<Activity> weakActivity;
        private DialogParams dialogParams;

        /**
         * Builds the dialog in the constructor. The task must be created on the UI thread with a
         * live activity, because get() is called before anything else can clear the reference.
         */
        public UpdateSettings(Activity activity) {
            weakActivity = new WeakReference<Activity>(activity);
            dialogParams = new DialogParams(weakActivity.get().getString(R.string.dialog_updating_settings));
            refreshDialog = Utils.customDialog(dialogParams, weakActivity.get());
        }

        @Override
        protected void onPreExecute() {
            refreshDialog.show();
        }

        @Override
        protected Void doInBackground(Void... rec) {
            String url = NetURL.updateMyInfo(userProfile.accountID(), userProfile.password());
            // Sends six profile fields as they stand when the task runs, after any edits made
            // through onPreferenceChange.
            JsonObject updateMyInfoJSON = new JsonObject();
            updateMyInfoJSON.addProperty("timeout", userProfile.timeout());
            updateMyInfoJSON.addProperty("stealth", userProfile.stealth());
            updateMyInfoJSON.addProperty("metric", userProfile.metric());
            updateMyInfoJSON.addProperty("heard", userProfile.heard());
            updateMyInfoJSON.addProperty("opt_in", userProfile.optIn());
            updateMyInfoJSON.addProperty("notifications", userProfile.notifications());

            String stringJSON = updateMyInfoJSON.toString();
            Log.i("Settings", "[settings] updateMyInfoJSON: " + stringJSON);

            // Base64.DEFAULT inserts line breaks into long output. getBytes()
            // uses the platform default charset.
            String data = Base64.encodeToString(stringJSON.getBytes(), Base64.DEFAULT);
            // The encoded JSON travels as a single multipart text part named "data".
            MultipartEntity reqEntity = new MultipartEntity();
            try {
                reqEntity.addPart("data", new StringBody(data));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            try {
                // Any failure of the post only shows a toast. The task still returns normally, so
                // onPostExecute closes the screen whether or not the upload succeeded.
                String jsonResultString = Settings.netConnection.post(url, reqEntity, "http://api2.example");
                Log.i("Settings", "[settings] updateMyInfoJSON jsonResultString: " + jsonResultString);
            } catch (Exception e) {
                Utils.toast(noInternet, Settings.this);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the activity has been garbage-collected, the dialog is left alone and finish is
            // skipped.
            final Activity activity = weakActivity.get();
            if (activity != null && refreshDialog.isShowing()) {
                refreshDialog.dismiss();
            }
            if (activity != null) {
                activity.finish();
            }
            // The slide-out transition is applied to the outer Settings instance, even when the
            // weak reference is empty.
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }

        /**
         * On API 11 and later the task runs on the shared thread pool. Older versions use execute.
         */
        public void executeParallel(Void... params) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else {
                execute(params);
            }
        }
    }

    /**
     * Each call builds a new dialog; only OK clears the caches.
     */
    public Dialog clearImageCacheDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Clear image cache?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // clear disk cache
                        imageLoader.clearDiscCache();
                        // clear memory cache
                        imageLoader.clearMemoryCache();

                        // After clearing, the cache directory is measured again and the item's
                        // summary shows the new size.
                        handler.post(new Runnable() {
                            public void run() {
                                long size = FileCache.dirSize(StorageUtils
                                        .getCacheDirectory(getApplication()));
                                clearImageCache.setSummary(Utils
                                        .humanReadableByteCount(size, true));

                            }
                        });
                    }
                })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // do nothing
                            }
                        });
        return builder.create();
    }


    ;

    /**
     * OK triggers deleteMyAccount; Cancel only closes the dialog.
     */
    public Dialog deleteMyAccountDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle("Delete Your Account?")
                .setMessage(
                        "Are you sure you want to PERMANENTLY remove your account?")
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                deleteMyAccount();
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // do nothing
                            }
                        });
        return builder.create();
    }

    ;

    /**
     * Starts an API call through a JSONLoaderImpl subclass shown with the message below. The
     * outcome arrives in onLoadFinished or onError.
     */
    public void deleteMyAccount() {
        JSONLoaderImpl asyncLoader = new JSONLoaderImpl(Settings.this) {
            @Override
            public void onLoadFinished(JSONObject mResultObj) {

                // A successful call wipes both local stores before the screen closes.
                AppData.getInstance().userProfile.clearAll();
                AppData.getInstance().preferencesSettings.clearAll();

                // remove the stored account image
                Uri mediaURI = Utils.getOutputMediaFileUri(
                        101, Settings.this);
                // Deletes the file at the path Utils returns for code 101; the boolean result of
                // delete is ignored.
                File newFile = new File(mediaURI.getPath());
                newFile.delete();

                // Result code 601 goes back to the activity that started Settings.
                setResult(601);
                finish();

                Intent intent = new Intent(Settings.this,
                        LoginActivity.class);
                // finish() does not end this callback, so LoginActivity is still started
                // afterwards.
                startActivity(intent);
            }

            @Override
            public void onError(Throwable e) {
                Utils.errorPopup("An error occurred while removing your account, please try again.", Settings.this);
            }

        };
        asyncLoader.setMessage("Deleting your account..");
        asyncLoader.postAPICall("ea", null);
    }


}
