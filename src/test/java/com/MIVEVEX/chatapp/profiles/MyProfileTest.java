/*
 * Drives the edit-my-profile screen and the photo manager through Robolectric against the test
 * chat server. It then checks the account the server holds and what the screens show on a second
 * visit. Profile edits go through the preference dialogs and the save button. Pictures go through
 * the pick-then-crop flow into grid slots and are saved with the exit dialog. The photo manager's
 * static thumbnail lists carry state between visits, so the tests read them after opening a
 * screen.
 */
package com.MIVEVEX.chatapp.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.NumberPicker;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.activities.MyProfileActivity;
import com.MIVEVEX.chatapp.activities.PhotoManagerActivity;
import com.android.camera.CropImage;
import com.google.gson.JsonElement;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** J25 edit my profile, J26 the photo manager. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MyProfileTest extends ProfilesTestCase {

	/** J25: what I change on My Profile is on the server after Save, and shows when I come back. */
	@Test
	public void myEditsAreSavedAndShownAgain() throws Exception {
		ActivityController<MyProfileActivity> screen = Robolectric.buildActivity(MyProfileActivity.class).setup();
		MyProfileActivity activity = screen.get();
		EditText name = activity.findViewById(R.id.my_profile_name);
		name.requestFocus();
		// The name is typed straight into its field, not through a preference dialog like the
		// other edits.
		name.setText("Maximilian");
		edit(activity, "What I Do", "Baker");
		DatePicker date = open(activity, "Date of Birth", DatePicker.class);
		// DatePicker months count from zero, so month 2 is March. The server gets 1990-03-07 and
		// the summary reads March 07, 1990.
		date.updateDate(1990, 2, 7);
		ok();
		NumberPicker height = open(activity, "Height", NumberPicker.class);
		// A value of 70 is checked as 178 on the server and as 5' 10" in the summary: 70 inches is
		// 177.8 cm, which rounds to 178.
		height.setValue(70);
		ok();

		activity.findViewById(R.id.ivSave).performClick();
		// Save ends the screen. The server fields are read only after that, and the old activity
		// is torn down before a new one is built.
		waitFor(activity::isFinishing);
		screen.pause().stop().destroy();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("Maximilian", field("profile_name"));
		assertEquals("Baker", field("what_i_do"));
		assertEquals("1990-03-07", field("dob"));
		assertEquals("178", field("height"));

		// A fresh build reads the profile back, so these summaries show what was stored rather
		// than what was typed.
		MyProfileActivity again = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
		assertEquals("Maximilian", ((EditText) again.findViewById(R.id.my_profile_name)).getText().toString());
		assertEquals("Baker", again.findPreference("What I Do").getSummary().toString());
		assertEquals("March 07, 1990", again.findPreference("Date of Birth").getSummary().toString());
		assertEquals("5' 10\"", again.findPreference("Height").getSummary().toString());
	}

	/** J26: a picture from the library, cropped, is uploaded to its slot; removing it deletes it. */
	@Test
	public void aPictureIsAddedAndRemoved() throws Exception {
		PhotoManagerActivity activity = openPhotoManager();
		addPicture(activity, 0);

		activity.findViewById(R.id.ivSave).performClick();
		choose("Exit And Save");
		waitFor(activity::isFinishing);
		// Result code 7 follows a save that added a picture; the removal further down ends with 6.
		assertEquals(7, shadowOf(activity).getResultCode());
		JsonElement pictures = me.profile.get("profile_pics");
		assertEquals(1, pictures.getAsJsonArray().size());
		// Slot index 0 is sent as order 1, so orders count from one.
		assertEquals("1", pictures.getAsJsonArray().get(0).getAsJsonObject().get("order").getAsString());

		// the next visit shows the picture the server keeps, and removes it
		PhotoManagerActivity again = openPhotoManager();
		// publicThumbs is static and is filled when the screen opens, so the picture saved on the
		// first visit must already be on disk here.
		assertTrue(PhotoManagerActivity.publicThumbs.get(0).exists());
		ImageButton shown = slot(again, 0);
		// Waits for the server's picture to be drawn in the slot before tapping it.
		waitFor(() -> shown.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
		shown.performClick();
		choose("Remove My Picture");
		again.findViewById(R.id.ivSave).performClick();
		choose("Exit And Save");
		waitFor(again::isFinishing);
		assertEquals(6, shadowOf(again).getResultCode());
		assertEquals(0, me.profile.get("profile_pics").getAsJsonArray().size());
	}

	/** Two pictures are saved in one go; a tap on the second saves that one to the library, from an address without my password. */
	@Test
	public void twoPicturesAreSavedAndTheTappedOneGoesToTheLibrary() throws Exception {
		PhotoManagerActivity activity = openPhotoManager();
		addPicture(activity, 0);
		addPicture(activity, 1);
		activity.findViewById(R.id.ivSave).performClick();
		choose("Exit And Save");
		waitFor(activity::isFinishing);
		assertEquals(2, me.profile.get("profile_pics").getAsJsonArray().size());

		PhotoManagerActivity again = openPhotoManager();
		ImageButton second = slot(again, 1);
		waitFor(() -> second.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
		second.performClick();
		choose("Save To Media Library");
		assertEquals("The picture has been saved into your media library", ShadowToast.getTextOfLatestToast());
		// Order 2 is the second slot's picture. Its media address must not carry the account
		// password, and the file inserted into the library must be named after the image loader's
		// cached copy of that address.
		String address = PhotoManagerActivity.getPictureMediaURL(AppData.getInstance().userProfile, 2);
		assertFalse(address.contains(AppData.getInstance().userProfile.password()));
		ContentValues saved = shadowOf(again.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals(ImageLoader.getInstance().getDiskCache().get(address).getName(), saved.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
	}

	/** Saved with the server out of reach, a new picture is told as not uploaded (not as one that will appear), and a removal ends the screen as ever. */
	@Test
	public void aSaveThatCannotReachTheServerIsToldAsFailed() throws Exception {
		// An existing public picture of order 2 gives slot 1 something to remove; its address is
		// one where nothing is served.
		me.profile.add("profile_pics", com.google.gson.JsonParser.parseString("[{\"order\":\"2\",\"picture\":\"http://127.0.0.1/none\",\"private\":\"0\"}]"));
		PhotoManagerActivity activity = openPhotoManager();
		addPicture(activity, 0);
		slot(activity, 1).performClick();
		choose("Remove My Picture");
		// The server stops after the edits are made, so both the upload and the removal fail when
		// Save is pressed.
		server.stop();
		activity.findViewById(R.id.ivSave).performClick();
		choose("Exit And Save");
		waitFor(activity::isFinishing);
		// The toast must report the failed upload even though a removal was also pending.
		assertEquals("There was a problem uploading your pictures, please try again.", ShadowToast.getTextOfLatestToast());
	}

	/** Each slot shows the picture of its own order, public ones in the public album, private ones in the private. */
	@Test
	public void theSlotsFollowThePicturesOrders() throws Exception {
		com.google.gson.JsonArray pictures = new com.google.gson.JsonArray();
		// Orders 3 and 7; the second one is private because its order is over 5.
		for (int order : new int[] {3, 7}) {
			com.google.gson.JsonObject picture = new com.google.gson.JsonObject();
			picture.addProperty("order", String.valueOf(order));
			picture.addProperty("picture", "http://127.0.0.1/none");
			picture.addProperty("private", order > 5 ? "1" : "0");
			pictures.add(picture);
		}
		me.profile.add("profile_pics", pictures);
		openPhotoManager();
		boolean[] shown = new boolean[10];
		// Slots 0 to 4 come from the static public list and slots 5 to 9 from the private list.
		for (int i = 0; i < 5; i++) {
			shown[i] = PhotoManagerActivity.publicThumbs.get(i).exists();
			shown[i + 5] = PhotoManagerActivity.privateThumbs.get(i).exists();
		}
		// Order 3 lands at index 2 and order 7 at index 6, so order n fills index n - 1, public
		// slots first, then private.
		assertEquals("[false, false, true, false, false, false, true, false, false, false]", java.util.Arrays.toString(shown));
	}

	/**
	 * The grid is filled after setup, so the screen is returned only once the grid has child views
	 * to click.
	 */
	private PhotoManagerActivity openPhotoManager() throws Exception {
		PhotoManagerActivity activity = Robolectric.buildActivity(PhotoManagerActivity.class).setup().get();
		waitFor(() -> activity.findViewById(R.id.photo_manager_grid_view) != null
				&& ((GridView) activity.findViewById(R.id.photo_manager_grid_view)).getChildCount() > 0);
		return activity;
	}

	/** Puts a picture from the library, cropped, in the slot. */
	private static void addPicture(PhotoManagerActivity activity, int index) throws Exception {
		slot(activity, index).performClick();
		choose("From Media Library");
		// Choosing the library must start an ACTION_PICK for a result; the test answers it with
		// the JPEG's file Uri.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture()));
		// The pick result makes the screen start the cropper. That intent is run through CropImage
		// here, and then its result is delivered back with no data.
		Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
		// Lets queued work run, then waits until the slot's public thumbnail reports an update.
		idle();
		waitFor(() -> PhotoManagerActivity.publicThumbs.get(index).updated());
	}

	private static ImageButton slot(PhotoManagerActivity activity, int index) {
		GridView grid = activity.findViewById(R.id.photo_manager_grid_view);
		// Grid children are in slot order, so index selects the slot; each child holds the slot's
		// image button.
		return grid.getChildAt(index).findViewById(R.id.photo_manager_grid_image);
	}

	/** A picture in the media library: a JPEG file. */
	private static Uri picture() throws Exception {
		// A 90 by 150 bitmap filled with one colour and written to the app cache as a JPEG at
		// quality 90. Its file Uri serves as the library entry.
		Bitmap bitmap = Bitmap.createBitmap(90, 150, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(230, 120, 30));
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "library.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return Uri.fromFile(file);
	}

	private String field(String name) {
		JsonElement value = me.profile.get(name);
		// Returns null when the server profile lacks the field, so an unsaved field fails the
		// equality check instead of throwing.
		return value == null ? null : value.getAsString();
	}

	/** Clicks the preference with this title and gives back the view of this type in its dialog. */
	private static <T extends View> T open(PreferenceActivity activity, String title, Class<T> type) {
		click(activity, title);
		// The dialog's content view is searched depth first for the first view of the requested
		// type.
		return type.cast(first(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), type));
	}

	private static void edit(PreferenceActivity activity, String title, String text) {
		// Text preferences are set through their dialog and then confirmed with OK.
		open(activity, title, EditText.class).setText(text);
		ok();
	}

	/**
	 * Depth-first search: the view itself, then each child subtree in order. Returns null if
	 * nothing matches.
	 */
	private static View first(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = first(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
