/*
 * Lets the user edit their own profile as an Android preference screen. onCreate fills each
 * preference's value and summary from the shared UserProfile in AppData. onSharedPreferenceChanged
 * copies each recognised edit into one Gson JsonObject under a server field name and refreshes
 * that row's summary; the name and status text fields add to the same object when they lose focus.
 * Pressing back, save or home hands the collected object to an UpdateMyInfo task, and the screen
 * closes only in that task's completion callback. onActivityResult handles the photo manager,
 * camera, gallery, snapshot, video and voice-greeting screens by request code, and a broadcast
 * receiver registered between onResume and onPause shows messages from the location polling
 * service.
 */
package com.MIVEVEX.chatapp.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.helpers.CustomEditText;
import com.MIVEVEX.chatapp.helpers.DatePreference;
import com.MIVEVEX.chatapp.helpers.InputFilterMinMax;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.model.CategoryValues;
import com.MIVEVEX.chatapp.model.OpenToValues;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.serverUtilities.BaseTask;
import com.MIVEVEX.chatapp.serverUtilities.PostMediaTask;
import com.MIVEVEX.chatapp.serverUtilities.UpdateMyInfo;
import com.MIVEVEX.chatapp.services.LocationPollingService;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.MIVEVEX.chatapp.utils.ButtonHighlighterOnTouchListener;
import com.MIVEVEX.chatapp.utils.JSONLoaderImpl;
import com.MIVEVEX.chatapp.utils.MultiSelectListPreference;
import com.MIVEVEX.chatapp.utils.NumberPickerDialogPreference;
import com.MIVEVEX.chatapp.utils.Utils;
import com.android.camera.CropImageIntentBuilder;
import com.flurry.android.FlurryAgent;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Doubles as its own SharedPreferences listener, registered in onResume and removed in onPause, so
 * preference edits reach onSharedPreferenceChanged only while the screen is in the foreground.
 */
public class MyProfileActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {


	public static final String TAG = "MyProfileActivity";
	private static final boolean DEBUG = false;

	private CustomEditText myProfileName;
	private CustomEditText myProfileStatusMessage;
	private ProgressBar progressBar;
	
	private ImageButton myProfilePicture;
	private ImageButton myProfileVoiceGreeting;
	/**
	 * These String fields hold preference keys read from string resources in onCreate, not profile
	 * values. findPreference in onCreate and every branch of onSharedPreferenceChanged compare
	 * against them, so each key in the preferences XML must match its resource.
	 */
	private String myProfileFirstName;
	private String myProfileLastName;
	private String myProfileEmail;
	private String myProfilePhoneNumber;
	private String myProfilePassword;
	private String myProfileCategories;
	private String myProfileDOB;
	private String myProfilePosition;
	private String myProfilePasswordMask;
	private String myProfileHeight;
	private String myProfileHeightX;
	private String myProfileWeight;
	private String myProfileOpenTo;
	private String myProfileEthnicity;
	private String myProfileBodyHair;
	private String myProfileRelationshipStatus;
	private String myProfileWhatIDo;
	private String myProfileInterests;
	private String myProfileLookingFor;
	private String myProfileWhereILive;
	private String myProfileLocationUpdateTime;
	/**
	 * Text shown as a summary whenever Utils.isEmptyResult judges the profile value empty.
	 */
	private String notSet;
	private int defaultUserIcon;
	private String myPicUrl;

	private Uri myProfileVideoUri;
	private Uri myProfileImageUri;


	private UserProfile userProfile;
	/**
	 * Collects every changed field for the whole visit and is never cleared, so each
	 * userProfile.write call receives all changes made so far, and onBackPressed sends the
	 * complete set in one request.
	 */
	private JsonObject json;	
	/**
	 * Kept in a field so onDestroy can cancel a save that is still running.
	 */
	private UpdateMyInfo updateMyInfo;
	
	private LocationServiceResponseReceiver locationServiceReceiver;
	private Intent locationPollingIntent;
	private String findingLocation;  
	private String currentlyFindingLocation;
	private String noInternet;
	private String pleaseWaitBeforeRepolling;
	
	/**
	 * Set as soon as the location row is clicked, whether or not the location really changes, and
	 * read only in the save callback in onBackPressed.
	 */
	private boolean locationTimeStampUpdated; //Signals back to the calling activity that the location has been changed and needs to be refreshed.
	
	private NetConnection netConnection;

	
	
	private static final double CONVERT_KG_TO_LB = 2.204623;
	/**
	 * Used only for non-metric profiles, where the weight is typed in pounds: 180 lb * 0.453592 =
	 * 81.65, which rounds to 82 kg before it is sent.
	 */
	private static final double CONVERT_LB_TO_KG = 0.453592;
	private static final double CONVERT_KG_TO_OUNCE = 35.27396;
	private static final double CONVERT_CM_TO_IN = 0.3937008;

	public ImageLoader imageLoader;
	/**
	 * Created with the activity on the main thread; the snapshot result uses it to reload the
	 * picture after a 100 ms delay.
	 */
	private Handler handler = new Handler();


	/**
	 * The change listener is registered only later, in onResume, so the setText and setValue calls
	 * made here do not add anything to json.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences come from XML first; the layout set next supplies the preference list
		// together with the header views looked up below.
		addPreferencesFromResource(R.xml.my_profile);
		setContentView(R.layout.my_profile);
		netConnection = NetConnection.getInstance();		
		// change what buttons the custom action bar has to appear on
		// this view
		ActionBar bar = getActionBar();
		// The custom view replaces the standard title, so the back arrow and the other bar
		// contents come from action_bar_custom_view.
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		// this will connect the view elements as the title bar of this activity
		LayoutInflater inflate = getLayoutInflater();
		bar.setCustomView(inflate.inflate(R.layout.action_bar_custom_view, null), new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));

		// assign buttons to view objects and assign them functionality

		ImageView back = (ImageView) bar.getCustomView().findViewById(R.id.ivBack);

		// The bar's back arrow finishes right away and skips onBackPressed, so changes gathered in
		// json are not sent from this path.
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The save button goes through onBackPressed so the upload runs before the screen closes.
		Button confirm = (Button) findViewById(R.id.ivSave);
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
				
			}
		});


		//All of this is used for retrieving and using Location Updates Requested by the user.
		// Create a new intent to start the location polling
        // service
		locationServiceReceiver = new LocationServiceResponseReceiver();
		locationPollingIntent = new Intent(this,
				LocationPollingService.class);
		
		noInternet = getResources().getString(R.string.no_internet);
		findingLocation = getResources().getString(R.string.finding_location);
		currentlyFindingLocation = getResources().getString(R.string.currently_finding_location);
		pleaseWaitBeforeRepolling = getResources().getString(R.string.please_wait_before_retrying);
		findingLocation = getResources().getString(R.string.finding_location);
		
		
		
		
		// A fresh, empty change set for each creation of the activity.
		json = new JsonObject();
		MyApplication application = (MyApplication) getApplicationContext();
		// The application may not yet have an image loader; loadProfilePicture checks for null
		// before using it.
		if(application.getImageLoader() != null) {
			imageLoader = application.getImageLoader();
		}
		
		myProfilePicture = (ImageButton) findViewById(R.id.my_profile_picture);
		myProfilePicture.setOnTouchListener(new ButtonHighlighterOnTouchListener(myProfilePicture));
		myProfilePicture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MyProfileActivity.this, PhotoManagerActivity.class);
				// Request code 14 is handled by case 14 in onActivityResult, which reacts to the
				// photo manager's result codes 7 and 6.
				startActivityForResult(i, 14);

			}
		});
		
		myProfileVoiceGreeting = (ImageButton) findViewById(R.id.my_profile_voice_greeting);
		myProfileVoiceGreeting.setOnTouchListener(new ButtonHighlighterOnTouchListener(myProfileVoiceGreeting));
		myProfileVoiceGreeting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				buttonGreetPressed();

			}
		});


		myProfileName = (CustomEditText) findViewById(R.id.my_profile_name);
		myProfileStatusMessage = (CustomEditText) findViewById(R.id.my_profile_status_message);
		
		Resources res = getResources();
		notSet = res.getString(R.string.my_profile_not_set);
		myProfileFirstName = res.getString(R.string.my_profile_first_name);
		myProfileLastName = res.getString(R.string.my_profile_last_name);
		myProfileEmail = res.getString(R.string.my_profile_email);
		myProfilePhoneNumber = res.getString(R.string.my_profile_phone_number);
		myProfilePassword = res.getString(R.string.my_profile_password);
		myProfilePasswordMask = res.getString(R.string.my_profile_password_mask);
		myProfilePosition = res.getString(R.string.my_profile_position);
		myProfileDOB = res.getString(R.string.my_profile_dob);
		myProfileCategories = res.getString(R.string.my_profile_categories);
		myProfileOpenTo = res.getString(R.string.my_profile_open_to);
		myProfileHeight = res.getString(R.string.my_profile_height);
		myProfileWeight = res.getString(R.string.my_profile_weight);
		myProfileEthnicity = res.getString(R.string.my_profile_ethnicity);
		myProfileBodyHair = res.getString(R.string.my_profile_body_hair);
		myProfileRelationshipStatus = res.getString(R.string.my_profile_relationship_status);
		myProfileWhatIDo = res.getString(R.string.my_profile_what_i_do);
		myProfileInterests = res.getString(R.string.my_profile_interests);
		myProfileLookingFor = res.getString(R.string.my_profile_looking_for);
		myProfileWhereILive = res.getString(R.string.my_profile_where_i_live);
		myProfileLocationUpdateTime = res.getString(R.string.my_profile_location);
		myProfileHeightX = res.getString(R.string.my_profile_height_x);

		// Resource id used again in onActivityResult to reset the picture after the main photo
		// changes or is deleted.
		defaultUserIcon = Utils.loadDefaultUserIconRounded();

		getPreferenceManager().getSharedPreferences();

		userProfile = AppData.getInstance().userProfile;
		// Without a loaded profile there is nothing to edit, so the user is told and the activity
		// finishes; the return stops the setup below from dereferencing the null profile.
		if (userProfile == null) {
			Utils.toast("There seems to be a problem loading your Profile, please quit the app and try again later", MyProfileActivity.this);
			finish();
			return;
		}

		// For each preference the relative default value extracted in the
		// userProfile is set
		EditTextPreference tmpET;

		// Each text preference gets the stored value as its dialog text and a summary that falls
		// back to notSet when empty.
		tmpET = (EditTextPreference) findPreference(myProfileFirstName);
		tmpET.setText(userProfile.firstName());
		tmpET.setSummary(Utils.isEmptyResult(userProfile.firstName(), notSet));

		tmpET = (EditTextPreference) findPreference(myProfileLastName);
		tmpET.setText(userProfile.lastName());
		tmpET.setSummary(Utils.isEmptyResult(userProfile.lastName(), notSet));

		tmpET = (EditTextPreference) findPreference(myProfileEmail);
		tmpET.setText(userProfile.email());
		tmpET.setSummary(Utils.isEmptyResult(userProfile.email(), notSet));
		
		tmpET = (EditTextPreference) findPreference(myProfileWeight);
		// userProfile.weight() must be a decimal integer string, otherwise Integer.parseInt throws
		// NumberFormatException and onCreate fails; the same holds for height below.
		tmpET.setSummary(Utils.isEmptyResult(
				userProfile.weightHuman(Integer.parseInt(userProfile.weight())), notSet)
				);
		// The weight dialog is given an input filter with bounds "0" and "300".
		tmpET.getEditText().setFilters(new InputFilter[] { new InputFilterMinMax("0", "300")});

		
		// The free-text height editor, whose dialog title says centimetres; it is kept only for
		// metric profiles.
		EditTextPreference heightXPreference = (EditTextPreference) findPreference(myProfileHeightX);
		heightXPreference.setText(userProfile.height());
		heightXPreference.getEditText().setFilters(new InputFilter[] { new InputFilterMinMax("0", "300")});
		heightXPreference.setDialogTitle("Height cm");
		heightXPreference.setSummary(Utils.isEmptyResult(
				userProfile.heightHuman(Integer.parseInt(userProfile.height())), notSet)
				);
		
		NumberPickerDialogPreference tmpHeight = (NumberPickerDialogPreference) findPreference(myProfileHeight);
		tmpHeight.setSummary(Utils.isEmptyResult(
				userProfile.heightHuman(Integer.parseInt(userProfile.height())), notSet)
				);
		int weightInKilograms = Integer.parseInt(userProfile.weight());
		userProfile.weightHuman(weightInKilograms);
		// A metric value of "1" means metric. Otherwise the centimetre editor is removed and the
		// number picker stays. tmpET still refers to the weight preference here, so its dialog
		// title switches between pounds and kilograms, and only one of the two height preferences
		// is ever left on screen.
		if(!"1".equalsIgnoreCase(userProfile.metric())) {
			getPreferenceScreen().removePreference(heightXPreference);
			tmpET.setDialogTitle(getResources().getString(R.string.weight_lbs));
		} else {
			getPreferenceScreen().removePreference(tmpHeight);
			tmpET.setDialogTitle(getResources().getString(R.string.weight_kg));
		}	
		
		
		// The password row always shows the mask string, never the stored password.
		Preference tmpPref = findPreference(myProfilePassword);
		tmpPref.setSummary(myProfilePasswordMask);

		// Shows the label followed by the formatted last location update, or "Never" when the
		// formatted value is empty.
		tmpPref = findPreference(myProfileLocationUpdateTime);
		tmpPref.setSummary(getString(R.string.last_updated_timestamp) + Utils.isEmptyResult(
				DatePreference.deviceTimeAndDateStamp(userProfile.lastLocationUpdate(),false), "Never"));
		
		tmpPref = findPreference(myProfileDOB);

		// Dates are stored as yyyy-MM-dd and shown in long form, e.g. 1990-03-07 becomes "March
		// 07, 1990". Any failure, including a missing or malformed date, is caught and leaves
		// notSet.
		try {
			Date date = new SimpleDateFormat("yyyy-MM-dd").parse(userProfile.dob());
			Calendar tmpCalendar = Calendar.getInstance();
			tmpCalendar.setTime(date);
			tmpPref.setSummary(new SimpleDateFormat("MMMM dd, yyyy").format(tmpCalendar.getTime()));
		} catch (Exception e) {
			e.printStackTrace();
			tmpPref.setSummary(notSet);
		}
		
		// Marks the location as updated before opening the location screen; returning false leaves
		// the click unconsumed, so default preference handling still runs.
		Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {
			/** Called when a preference is clicked */
			@Override
			public boolean onPreferenceClick(Preference preference) {
				locationTimeStampUpdated = true;
				Intent tmpIntent = new Intent(MyProfileActivity.this, MyProfileLocationActivity.class);

				startActivity(tmpIntent);

				return false;
			}
		};
		findPreference(myProfileLocationUpdateTime).setOnPreferenceClickListener(listener);
		
		
		
		MultiSelectListPreference tmpMultiList;

		tmpMultiList = (MultiSelectListPreference) findPreference(myProfileOpenTo);

		final CharSequence[] OpenToEntries = OpenToValues.ENTRIES.values().toArray(new CharSequence[OpenToValues.ENTRIES.values().size()]);
		final CharSequence[] OpenToEntriesValues = OpenToValues.ENTRIES.values().toArray(new CharSequence[OpenToValues.ENTRIES.keySet().size()]);

		tmpMultiList.setEntries(OpenToEntries);
		tmpMultiList.setEntryValues(OpenToEntriesValues);
		tmpMultiList.getValues();
		// open_to is stored as one integer. OpenToValues turns it into the set of selected entries
		// here, and getIntFromString turns the selection back into an integer in
		// onSharedPreferenceChanged.
		int openTo = Integer.parseInt(userProfile.open_to());
		tmpMultiList.setValues(OpenToValues.getValues(openTo));
		tmpMultiList.setSummary(Utils.isEmptyResult(
				OpenToValues.getHuman(openTo), notSet));


		ListPreference tmpList;

		tmpList = (ListPreference) findPreference(myProfileEthnicity);
		String str = userProfile.ethnicity();
		tmpList.setValue(str);
		// The stored value is used as a zero-based index into the entries, e.g. "2" shows the
		// third entry; a non-numeric value throws NumberFormatException, and one past the end
		// throws ArrayIndexOutOfBoundsException.
		tmpList.setSummary(tmpList.getEntries()[Integer.parseInt(str)]);

		tmpList = (ListPreference) findPreference(myProfileRelationshipStatus);
		str = userProfile.relationshipStatus();
		tmpList.setValue(str);
		tmpList.setSummary(tmpList.getEntries()[Integer.parseInt(str)]);

		tmpET = (EditTextPreference) findPreference(myProfileWhatIDo);
		tmpET.setText(userProfile.whatIDo());
		tmpET.setSummary(Utils.isEmptyResult(userProfile.whatIDo(), notSet));

		tmpET = (EditTextPreference) findPreference(myProfileInterests);
		tmpET.setText(userProfile.interests());
		tmpET.setSummary(Utils.isEmptyResult(userProfile.interests(), notSet));

		String tmpStr = userProfile.profileName();
		// Only a non-empty name replaces the field's text, so an empty profile keeps whatever the
		// layout shows.
		if (tmpStr != null && !tmpStr.equals("")) {
			myProfileName.setText(tmpStr);

		}
		// On focus loss, a name that differs from the profile's is added to json and written; it
		// stays in json and is sent again on leaving.
		myProfileName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String currentName = myProfileName.getText().toString();
					String previousName = userProfile.profileName();

					Log.i(TAG, "myProfileName lost focus: " + hasFocus);
					if (!currentName.equals(previousName)) {
						Log.i(TAG, "myProfileName changed: " + "was: " + previousName + " now: " + currentName);
						json.addProperty("profile_name", currentName);
						userProfile.write(json);
					}
				}

			}
		});
		tmpStr = userProfile.statusMessage();
		if (tmpStr != null && !tmpStr.equals("")) {
			myProfileStatusMessage.setText(tmpStr);
		}
		myProfileStatusMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String currentStatus = myProfileStatusMessage.getText().toString();
					String previousStatus = userProfile.statusMessage();

					Log.i(TAG, "myProfileStatusMessage lost focus: " + hasFocus);
					if (!currentStatus.equals(previousStatus)) {
						Log.i(TAG, "myProfileNameStatusMessage changed: " + "was: " + previousStatus + " now: " + currentStatus);
						json.addProperty("status_message", currentStatus);
						userProfile.write(json);
					}
				}
			}
		});

		Button preview = (Button) findViewById(R.id.preview_my_profile);
		preview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing focus first fires the focus listeners, so a name or status still being
				// typed is recorded before the profile snapshot for the preview is built.
				myProfileStatusMessage.clearFocus();
				myProfileName.clearFocus();

				AccountParcelable accountParcelable = Utils.createAccountParcelable(userProfile.toAccount(), -1);
				Intent i = new Intent(MyProfileActivity.this, ProfileActivity.class);
				i.putExtra("accountParcelable", accountParcelable);
				i.putExtra("isMyProfile", true);
				i.putExtra("noSwipe", true);
				startActivity(i);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

			}
		});

		this.progressBar = (ProgressBar) findViewById(R.id.my_profile_progress_bar);
		
		// Picture priority: the server's main picture if the account has one, else the local
		// capture file under media code 101 if it exists, else the default rounded icon.
		myProfilePicture.setImageURI(null);
		Uri photoUri = Utils.getOutputMediaFileUri(101, this);
		File file = null;
		if (photoUri != null) {
			file = new File(photoUri.getPath());
		}

		AccountParcelable accountParcelable = null;

		NetResponse.Account account = userProfile.toAccount();
		if (account != null) {
			accountParcelable = Utils.createAccountParcelable(account, -1);
		}

		if (accountParcelable != null && accountParcelable.hasMainPicture()) {
			loadProfilePicture();
		} else {
			if (file != null && file.exists()) {
				myProfilePicture.setImageURI(photoUri);
			} else {
				myProfilePicture.setImageResource(Utils.loadDefaultUserIconRounded());
			}
		}

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log.i(TAG, "key: " + key);
		Preference tmpPref;
		String tmpStr;
		MultiSelectListPreference tmpMultiList;

		// Each branch reads the new value, stores it in json under the server's field name and
		// refreshes that row's summary.
		if (key.equals(myProfilePassword)) {
			tmpPref = findPreference(key);

			tmpStr = sharedPreferences.getString(key, "");
			json.addProperty("password", tmpStr);

			tmpPref.setSummary(myProfilePasswordMask);

		} else if (key.equals(myProfileFirstName)) {
			tmpPref = findPreference(key);

			tmpStr = sharedPreferences.getString(key, "");
			json.addProperty("first_name", tmpStr);

			tmpPref.setSummary(tmpStr);

		} else if (key.equals(myProfileLastName)) {
			tmpPref = findPreference(key);

			tmpStr = sharedPreferences.getString(key, "");
			json.addProperty("last_name", tmpStr);

			tmpPref.setSummary(tmpStr);

		} else if (key.equals(myProfileEmail)) {
			tmpPref = findPreference(key);

			tmpStr = sharedPreferences.getString(key, "");
			json.addProperty("email", tmpStr);

			tmpPref.setSummary(tmpStr);

		} else if (key.equals(myProfilePhoneNumber)) {
			tmpPref = findPreference(key);

			tmpStr = sharedPreferences.getString(key, "");
			json.addProperty("phone_number", tmpStr);

			tmpPref.setSummary(tmpStr);

		} else if (key.equals(myProfilePosition)) {
			tmpPref = findPreference(key);

			tmpStr = sharedPreferences.getString(key, "");
			json.addProperty("position", tmpStr);

			tmpPref.setSummary(tmpStr);

		} else if (key.equals(myProfileDOB)) {
			tmpPref = findPreference(key);
			tmpStr = sharedPreferences.getString(key, "");

			// The date is read back through DatePreference from the default shared preferences
			// rather than from tmpStr, then sent as yyyy-MM-dd and displayed in long form.
			Calendar tmpCalendar = DatePreference.getDateFor(
					PreferenceManager.getDefaultSharedPreferences(this), myProfileDOB);
			String date = new SimpleDateFormat("yyyy-MM-dd").format(tmpCalendar.getTime());
			String dateDisplay = new SimpleDateFormat("MMMM dd, yyyy").format(tmpCalendar.getTime());
			json.addProperty("dob", date);
			tmpPref.setSummary(dateDisplay);

		} else if (key.equals(myProfileWeight)) {
			tmpPref = findPreference(key);

			tmpStr = sharedPreferences.getString(key, "");
			// An empty entry is ignored, so clearing the field leaves any earlier weight in json
			// unchanged.
			if (tmpStr.length() > 0) {
				int weightInt = Integer.parseInt(tmpStr);
				if(!"1".equalsIgnoreCase(userProfile.metric())) { // entered in pounds, stored in kilograms
					weightInt = Math.round((float)(weightInt * CONVERT_LB_TO_KG));
				} else {
					weightInt = Math.round(weightInt);
				}
				String weightToPass = Integer.toString(weightInt);
				json.addProperty("weight", weightToPass);

				tmpPref.setSummary(userProfile.weightHuman(Integer.parseInt(weightToPass)));
			}
		} else if (key.equals(myProfileHeight)) { 
			NumberPickerDialogPreference tmpHeightUS = (NumberPickerDialogPreference) findPreference(key);
													
			// The number picker stores an int with a default of 0; it is sent under the same
			// "height" field as the centimetre editor, and only one of the two exists after
			// onCreate.
			int tmpInt = sharedPreferences.getInt(key,0);
			String heightCentimetresForJSON = Integer.toString(tmpInt);
			json.addProperty("height", heightCentimetresForJSON);
			
			tmpHeightUS.setSummary(userProfile.heightHuman(tmpInt));

		} else if (key.equals(myProfileHeightX)) {
			EditTextPreference heightXPreference = (EditTextPreference) findPreference(key);
			tmpStr = sharedPreferences.getString(key, "");
			// An empty entry is ignored, like weight; otherwise the text is sent as typed and must
			// parse as an integer for the summary.
			if (tmpStr.length() > 0) {				
				json.addProperty("height", tmpStr);
				heightXPreference.setSummary(userProfile.heightHuman(Integer.parseInt(tmpStr)));
			} 
		
		} else if (key.equals(myProfileCategories)) {
			tmpMultiList = (MultiSelectListPreference) findPreference(key);
			int tmpInt = CategoryValues.getCategoryIntFromString(tmpMultiList.getValues());

			tmpMultiList.setSummary(CategoryValues.getCategoryHuman(tmpInt));
			// Categories and open_to are added as JSON numbers, while the other fields go in as
			// strings.
			json.addProperty("category", tmpInt);

		} else if (key.equals(myProfileOpenTo)) {
			tmpMultiList = (MultiSelectListPreference) findPreference(key);
			int tmpInt = OpenToValues.getIntFromString(tmpMultiList.getValues());

			tmpMultiList.setSummary(OpenToValues.getHuman(tmpInt));
			json.addProperty("open_to", tmpInt);

		} else if (key.equals(myProfileEthnicity)) {
			ListPreference tmpList = (ListPreference) findPreference(key);

			tmpStr = sharedPreferences.getString(key, "");
			json.addProperty("ethnicity", tmpStr);

			// As in onCreate, the selected value must be a valid numeric index into the list's
			// entries.
			tmpList.setSummary(tmpList.getEntries()[Integer.parseInt(tmpStr)]);

		} else if (key.equals(myProfileBodyHair)) {
			ListPreference tmpList = (ListPreference) findPreference(key);

			tmpStr = sharedPreferences.getString(key, "");
			json.addProperty("body_hair", tmpStr);

			tmpList.setSummary(tmpList.getEntries()[Integer.parseInt(tmpStr)]);

		} else if (key.equals(myProfileRelationshipStatus)) {
			ListPreference tmpList = (ListPreference) findPreference(key);

			tmpStr = sharedPreferences.getString(key, "");
			json.addProperty("relationship_status", tmpStr);

			tmpList.setSummary(tmpList.getEntries()[Integer.parseInt(tmpStr)]);

		} else if (key.equals(myProfileWhatIDo)) {
			tmpPref = findPreference(key);

			tmpStr = sharedPreferences.getString(key, "");
			json.addProperty("what_i_do", tmpStr);

			tmpPref.setSummary(tmpStr);

		} else if (key.equals(myProfileInterests)) {
			tmpPref = findPreference(key);

			tmpStr = sharedPreferences.getString(key, "");
			json.addProperty("interests", tmpStr);

			tmpPref.setSummary(tmpStr);

		} else if (key.equals(myProfileLookingFor)) {
			tmpPref = findPreference(key);

			tmpStr = sharedPreferences.getString(key, "");
			json.addProperty("looking_for", tmpStr);

			tmpPref.setSummary(tmpStr);

		} else if (key.equals(myProfileWhereILive)) {
			tmpPref = findPreference(key);

			tmpStr = sharedPreferences.getString(key, "");
			json.addProperty("where_i_live", tmpStr);

			tmpPref.setSummary(tmpStr);

		} else if (key.equals(myProfileLocationUpdateTime)) {
			tmpPref = findPreference(key);

			
			tmpStr = sharedPreferences.getString(key, "");
			json.addProperty("location_update_time", tmpStr);
			tmpPref.setSummary(tmpStr);
			Log.i(TAG, "Updating Json with LocationTime");

		} else {
			// Keys not listed above only get their summary refreshed and add nothing to json.
			tmpPref = findPreference(key);

			if (tmpPref != null) {
				tmpPref.setSummary(sharedPreferences.getString(key, ""));
			}
		}

		// Runs for every key, so the local profile receives the full accumulated change set even
		// when this key added nothing.
		userProfile.write(json);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "[photomanager] onStart()");
		// Media URIs are recomputed on each start; myProfileImageUri is the crop output used by
		// the gallery result, and code 101 is the same capture file that onCreate and case 100
		// use.
		myProfileVideoUri = Utils.getOutputMediaFileUri(202, this);
		myProfileImageUri = Utils.getOutputMediaFileUri(101, this);
		FlurryAgent.onStartSession(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.activityResumed();

		// Paired with the unregister calls in onPause; registering here rather than in onCreate
		// keeps listener and receiver calls matched across pauses.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		IntentFilter filter = new IntentFilter();
        filter.addAction("com.MIVEVEX.QuestChatApp.showLocationToast");

        registerReceiver(locationServiceReceiver, filter);

	}

	@Override
	protected void onPause() {
		super.onPause();
		MyApplication.activityPaused();

		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		
		unregisterReceiver(locationServiceReceiver);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels an unfinished save if the activity is destroyed before its callback runs.
		if (updateMyInfo != null) {
			updateMyInfo.cancel(true);
		}
	}

	@Override
	public void onBackPressed() {
		// Hiding the keyboard clears focus from both text fields, so their focus listeners add any
		// pending name or status to json before json is handed to the task.
		clearSoftKeyboard();
		
		// send the collected changes to the server before leaving
		updateMyInfo = new UpdateMyInfo(json, this);
		updateMyInfo.setOnPostExecuteListener(new BaseTask.OnPostExecuteListener() {

			@Override
			public void onFinish(Response response) {
				if(locationTimeStampUpdated) {
					// 405 tells the caller the location row was opened and its location data
					// should be refreshed; otherwise RESULT_OK.
					MyProfileActivity.this.setResult(405);
				} else {MyProfileActivity.this.setResult(RESULT_OK);}
        		MyProfileActivity.super.onBackPressed();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		updateMyInfo.executeParallel();
	}
	
	public void clearSoftKeyboard() {

		InputMethodManager inputMgr = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.hideSoftInputFromWindow(myProfileName.getWindowToken(), 0);
		myProfileName.clearFocus();
		inputMgr.hideSoftInputFromWindow(myProfileStatusMessage.getWindowToken(), 0);
		myProfileStatusMessage.clearFocus();	
	}


	/**
	 * Loads picture 1 of the profile. The URL is stored both as the view's tag and in myPicUrl,
	 * which lets later results evict it from the memory cache; nothing is loaded while imageLoader
	 * is null.
	 */
	private void loadProfilePicture() {
		myPicUrl = userProfile.getPicture(1);
		myProfilePicture.setTag(myPicUrl);
		if(imageLoader != null) {
			// Rounded corners of 12, the default rounded icon while loading and for an empty URI,
			// stretched to fill the button exactly.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.displayer(new RoundedBitmapDisplayer(12))
			.showImageOnLoading(Utils.loadDefaultUserIconRounded())
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.showImageForEmptyUri(Utils.loadDefaultUserIconRounded())
			.build();
			imageLoader.displayImage(myPicUrl, myProfilePicture, options);
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 103:
				if (resultCode == RESULT_OK) {
					Uri pickedImageUri = data.getData();
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = false;
	
					// The gallery image is cropped into myProfileImageUri; the cropper reports
					// back under request code 300.
					CropImageIntentBuilder cropImage = new CropImageIntentBuilder(9, 15, 320, 480, myProfileImageUri);
					cropImage.setSourceImage(pickedImageUri);
					startActivityForResult(cropImage.getIntent(MyProfileActivity.this), 300);
				}
				break;
	
			case 102:
				if (resultCode == RESULT_OK) {
					// The video upload is started and the flag set at once, before the upload's
					// own callback reports success or failure.
					sendVideo();
	
					userProfile.setStringForKey("profile_vid", "1");
				}
				break;
	
			case 100:
				Log.d(TAG, "back from CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE");
				if (resultCode == RESULT_OK) {
	
					File file = Utils.getOutputMediaFile(101);
					try {
						// The capture file is rewritten in place with the bytes Utils.prepareForUpload
						// returns for it before cropping. If writing fails, the file is cropped as
						// it is.
						byte[] array = Utils.prepareForUpload(Utils.getOutputMediaFile(101));
						BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
						outputStream.write(array);
						outputStream.flush();
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
	
					Uri photoUri = Utils.getOutputMediaFileUri(101, this);
					CropImageIntentBuilder cropImage = new CropImageIntentBuilder(9, 15, 320, 480, photoUri);
					cropImage.setSourceImage(photoUri);
					startActivityForResult(cropImage.getIntent(MyProfileActivity.this), 300);
	
				} else if (resultCode != RESULT_CANCELED) {
					Utils.errorPopup("There was a problem uploading your picture, please try again.", this);
				}
				break;
	
			case 8:
				Log.i(TAG, "back from SNAPSHOT");
				// Stays -1 when the result has no data or extras, because the exception is
				// swallowed, so the picture is refreshed only on an explicit success value of 1.
				int result = -1;
				try {
					result = data.getExtras().getInt("success");
				} catch (Exception e) {
				}
				if (result == 1) {				
					userProfile.setStringForKey("userProfilePICURL", userProfile.accountID());
					// The cached bitmap is evicted inside the delayed task, then the picture is
					// fetched again 100 ms later.
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if (imageLoader != null) {
								imageLoader.getMemoryCache().remove(myPicUrl);
							}						
							loadProfilePicture();
						}
					}, 100);
				}
				break;
	
			case 5:
				Log.i(TAG, "back from recorder");
				if (resultCode == RESULT_OK) {
					userProfile.setStringForKey("userProfileivrGreet", "1");
				}
				break;
	
			case 6:
				// Defaults to 0 when no extras came back, which matches neither branch. Action 1
				// re-opens the recorder; action 3 asks for confirmation, then calls the "dig" API
				// and marks the greeting with "~" on success.
				int action = 0;
				try {
					action = data.getExtras().getInt("action");
				} catch (Exception e) {
				}
				Log.i(TAG, "back from audio player -- action:" + action);
				if (action == 1) {
					openRecorder();
				} else if (action == 3) {
					
					final Context context = this;
	
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("Please Confirm")
							.setMessage("Are you sure you want to remove your voice greeting?")
							.setPositiveButton("Yes, Remove It", new DialogInterface.OnClickListener() {
	
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
									new JSONLoaderImpl(MyProfileActivity.this) {
										
										@Override
										public void onLoadFinished(JSONObject object) {
											userProfile.setStringForKey("userProfileivrGreet", 
													"~");
											Utils.toast("Your voice greeting has been removed", context);
										}
										
										@Override
										public void onError(Throwable t) {
											Utils.errorPopup("An error occurred while removing your greeting, please try again.", MyProfileActivity.this);
										}
									}.postAPICall("dig", null);
								}
							}).setNegativeButton("Cancel", null).show();
	
				}
	
				break;
			case 14:
				Log.d(TAG, "[photomanager] onActivityResult->Constants.Activities.PHOTO_MANAGER");
				// Evicts the cached main picture so a following loadProfilePicture fetches it
				// again.
				if(myPicUrl != null) {
					imageLoader.getMemoryCache().remove(myPicUrl);
				}
				// 7 means a new main photo: the default icon shows until the reload finishes, and
				// 7 is passed on to the caller. 6 means the main photo was deleted: the default
				// icon stays and 6 is passed on. Any other code just reloads.
				if (resultCode == 7) {
					
					myProfilePicture.setImageURI(null);
					myProfilePicture.setImageResource(defaultUserIcon);
					Log.d(TAG, "[myprofile] photo uploaded is main so get from server");
					loadProfilePicture();
					setResult(7);
				} else if (resultCode == 6) {
					
					myProfilePicture.setImageURI(null);
					myProfilePicture.setImageResource(defaultUserIcon);
					
					Log.d(TAG, "[myprofile] photo deleted is main so load default");
					myProfilePicture.setImageResource(defaultUserIcon);
					setResult(6);
				} else {
					Log.d(TAG, "[myprofile] no action");
					loadProfilePicture();
				}
				break;
			default:
				break;
				
		}
	}
	private void buttonGreetPressed() {
		FlurryAgent.logEvent("Record voice Greeting");
		openRecorder();

	}
	
	private void openRecorder() {
		FlurryAgent.logEvent("Record voice Greeting");
		Intent intent = new Intent(MyProfileActivity.this, VoiceGreetingActivity.class);
		// Opens in RECORD mode when the profile has no voice greeting and in PLAY mode otherwise.
		intent.putExtra("voiceGreetingMode", TextUtils.isEmpty(userProfile.getVoiceGreeting()) ? VoiceGreetingActivity.VoiceGreeting.RECORD : VoiceGreetingActivity.VoiceGreeting.PLAY);
		startActivity(intent);
	}

	/**
	 * Uploads the file for media code 202 as "profile_video" with type video/mpeg; on success the
	 * returned video is stored on the profile, otherwise Response shows the error.
	 */
	private void sendVideo() {
		File file = Utils.getOutputMediaFile(202);
		PostMediaTask task = new PostMediaTask(this, "profile_video", "video/mpeg");
		task.setOnPostExecuteListener(new BaseTask.OnPostExecuteListener() {

			@Override
			public void onFinish(Response responseDoc) {
				if (responseDoc.isOK()) {
					FlurryAgent.logEvent("Video profile recorded");
					Utils.toast("Video saved successfully", MyProfileActivity.this);
					userProfile.setVideo(responseDoc.getMedia().getVideo());
				} else {
					Response.errorPopup(responseDoc, MyProfileActivity.this);
				}
			}
		});

		task.executeParallel(file);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The home button takes the same save-then-close path as back and save.
			case android.R.id.home: {
				onBackPressed();
				return true;
			}
	
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	//The following is for receiving data passed back from the LocationPollingService. 
	private class LocationServiceResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Only the action registered in onResume is handled. Any toast text in the intent is
        	// shown, and on success the location summary is rebuilt from the profile's last update
        	// time.
        	if(intent.getAction().equals("com.MIVEVEX.QuestChatApp.showLocationToast")) {
        		if(intent.hasExtra("locationPollServiceToastMessage")) {
        			Utils.toast(intent.getStringExtra("locationPollServiceToastMessage"), context);
        		}
        		
        		if(intent.getBooleanExtra("locationPollSuccessful", false)) {
        			findPreference(myProfileLocationUpdateTime).setSummary(userProfile.lastLocationUpdatePretty(getApplicationContext()));
        		}
        	}
        }
    }

}
