package com.MIVEVEX.chatapp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.VoiceGreetingActivity;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.model.DialogParams;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;

/**
 * Static helpers shared by the whole app. The "Reverse" pictures and words are those of the
 * opposite gender to the signed-in user's (gender 1 is male, 2 female), the plain ones the user's
 * own.
 */
public final class Utils {
	/** Where the legacy API serves the members' pictures. */
	private static final String MEDIA_API = "https://media1.chatservice.example/_api_1-2/api.php";
	/** The longer side of a picture prepared for upload. */
	private static final int UPLOAD_PICTURE_SIZE = 960;

	private Utils() {
	}

	private static boolean isMale() {
		return AppData.getInstance().userProfile != null && AppData.getInstance().userProfile.getGender() == 1;
	}

	public static void toast(final String msg, final Context context) {
		if (context == null) {
			return;
		}
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					toast(msg, context);
				}
			});
			return;
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void alert(Activity activity, String title, String message) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * Runs onOk when the user has a voice greeting; otherwise offers to record one
	 * (VoiceGreetingActivity in mode 2), as ProfileViewFragment.checkIfOKToRecord does.
	 */
	public static void checkIfOKToRecord(final Activity activity, String title, String msg, Runnable onOk, int code) {
		if (!isEmptyResult(AppData.getInstance().userProfile.ivrGreet())) {
			onOk.run();
			return;
		}
		new AlertDialog.Builder(activity).setTitle(title).setMessage(msg).setCancelable(true)
				.setNegativeButton("No, Thanks", null)
				.setPositiveButton("Yes, Please", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						activity.startActivity(new Intent(activity, VoiceGreetingActivity.class).putExtra("voiceGreetingMode", 2));
					}
				}).show();
	}

	/**
	 * A "Sorry!" popup with the message and a Dismiss button; a null message shows a general one.
	 */
	public static void errorPopup(String msg, Activity activity) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		alertDialog.setTitle("Sorry!");
		alertDialog.setMessage(msg != null ? msg : "Something went wrong, please try again later.");
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Dismiss", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		try {
			alertDialog.show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
	}

	/** A modal progress dialog with the params' text, to be shown and dismissed by the caller. */
	public static Dialog customDialog(DialogParams params, Activity activity) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(params.getMessage());
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		return dialog;
	}

	public static void openInAppLocationDisabledError(Activity activity) {
		errorPopup("Location updates are switched off in the Settings. Switch \"Update my location\" on to send your location.", activity);
	}

	public static void hideSoftKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public static boolean isOnline(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Null, blank, and the server's "null" and the removed-greeting mark "~" count as empty. */
	public static boolean isEmptyResult(String value) {
		return value == null || value.trim().length() == 0 || value.equals("null") || value.equals("~");
	}

	public static String isEmptyResult(String value, String fallback) {
		return isEmptyResult(value) ? fallback : value;
	}

	public static boolean isCurrentSDKNewerThan(int sdk) {
		return Build.VERSION.SDK_INT > sdk;
	}

	public static int convertKGtoG(int kg) {
		return kg * 1000;
	}

	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) {
			return bytes + " B";
		}
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	public static CharSequence setTextStyleItalic(String text) {
		SpannableString s = new SpannableString(text);
		s.setSpan(new StyleSpan(Typeface.ITALIC), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}

	/**
	 * The device's id, sent at sign-up and with every request: made once and kept on the device
	 * (apart from the user's data, which signing out wipes).
	 */
	public static synchronized String generateDeviceId(Context context) {
		SharedPreferences device = context.getSharedPreferences("device", Context.MODE_PRIVATE);
		String id = device.getString("deviceId", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			device.edit().putString("deviceId", id).commit();
		}
		return id;
	}

	public static String getDeviceID() {
		Context context = MyApplication.getContext();
		return context != null ? generateDeviceId(context) : "";
	}

	public static boolean isExternalStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The app's scratch file for a media code: 1xx pictures (101 camera and chat captures, 101-110
	 * the photo slots), 2xx videos (202 profile video, 203 its backup, 204 chat video). The same
	 * code always gives the same file.
	 */
	public static File getOutputMediaFile(int type) {
		File dir = MyApplication.getContext().getExternalFilesDir("media");
		if (dir == null || (!dir.exists() && !dir.mkdirs())) {
			return null;
		}
		return new File(dir, "media_" + type + (type >= 200 ? ".mp4" : ".jpg"));
	}

	public static Uri getOutputMediaFileUri(int type, Context context) {
		File file = getOutputMediaFile(type);
		return file != null ? Uri.fromFile(file) : null;
	}

	public static String getRealPathFromURI(Uri uri, Context context) {
		Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		if (cursor == null) {
			return uri.getPath();
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) : null;
		} finally {
			cursor.close();
		}
	}

	public static void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public static byte[] getBytesFromFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** A cached image file as a Bitmap, or null without one. */
	public static Bitmap decodeFile(File file) {
		return file != null && file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	/**
	 * A camera picture as JPEG bytes ready for upload: turned upright as its EXIF says and scaled
	 * down to UPLOAD_PICTURE_SIZE.
	 */
	public static byte[] prepareForUpload(File file) throws IOException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= UPLOAD_PICTURE_SIZE) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (bitmap == null) {
			throw new IOException("not a picture: " + file);
		}
		int degrees;
		switch (new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
			case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
			case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
			default: degrees = 0;
		}
		float scale = Math.min(1f, (float) UPLOAD_PICTURE_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		return scaleRotateCompress(bitmap, scale, scale, degrees);
	}

	public static void prepareForUploadInPlace(File file) throws IOException {
		byte[] data = prepareForUpload(file);
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * JPEG bytes scaled to fit width x height and rotated by degrees; empty where they can't be
	 * decoded.
	 */
	public static byte[] imageResizeAndRotate(byte[] data, int width, int height, int degrees) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null) {
			return new byte[0];
		}
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		return scaleRotateCompress(bitmap, scale, scale, degrees);
	}

	private static byte[] scaleRotateCompress(Bitmap bitmap, float sx, float sy, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postScale(sx, sy);
		matrix.postRotate(degrees);
		Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		result.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	public static void saveBitmapToLibrary(Bitmap bitmap, Context context) {
		MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Chat picture", null);
	}

	/** Copies the image loader's cached file of url into the gallery. */
	public static void saveCachedPictureToLibrary(String url, Context context) throws IOException {
		File file = ImageLoader.getInstance().getDiskCache().get(url);
		if (file == null || !file.exists()) {
			throw new IOException("not cached: " + url);
		}
		MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), file.getName(), null);
	}

	/** Frees a finished view tree: drops its backgrounds' callbacks and its children. */
	public static void unbindDrawables(View view) {
		if (view == null) {
			return;
		}
		Drawable background = view.getBackground();
		if (background != null) {
			background.setCallback(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
			if (!(view instanceof android.widget.AdapterView)) {
				group.removeAllViews();
			}
		}
	}

	/** The profile that the screens pass on, of an account at index in its list (-1 for none). */
	public static AccountParcelable createAccountParcelable(NetResponse.Account account, int index) {
		return new AccountParcelable(account, index);
	}

	public static NetResponse.Account createAccountFromAccountParcelable(AccountParcelable accountParcelable) {
		return accountParcelable.getAccount();
	}

	/** An empty account, for the rows that only separate sections of a list. */
	public static NetResponse.Account createFakeAccount() {
		return new NetResponse.Account();
	}

	/**
	 * The legacy URL of picture number order of the account accountId, asked for by the
	 * signed-in user's account ("0" in place of the password, which stays out of the path); null
	 * without an account.
	 */
	public static String getPictureMediaURL(UserProfile userProfile, String accountId, int order) {
		if (isEmptyResult(accountId)) {
			return null;
		}
		return String.format("%s/gm/%s/0/profile_pic/%s-%d", MEDIA_API, userProfile.accountID(), accountId, order);
	}

	/** Starts fetching the voice greetings of the accounts that have one into the loader's cache. */
	public static void loadVoiceGreeting(FileLoader fileLoader, List<NetResponse.Account> accounts) {
		for (NetResponse.Account account : accounts) {
			if (account.getHasIVRGreetBoolean()) {
				fileLoader.put(account.greeting);
			}
		}
	}

	/** The opposite gender's word, as in "Online Guys". */
	public static String loadGenderDescription() {
		return isMale() ? "Girls" : "Guys";
	}

	public static int loadDefaultUserIcon() {
		return isMale() ? R.drawable.default_user_icon_male : R.drawable.default_user_icon_female;
	}

	public static int loadDefaultUserIconReverse() {
		return isMale() ? R.drawable.default_user_icon_female : R.drawable.default_user_icon_male;
	}

	public static int loadDefaultUserIconRounded() {
		return isMale() ? R.drawable.default_user_icon_male_rounded : R.drawable.default_user_icon_female_rounded;
	}

	public static int loadDefaultProfilePhoto() {
		return isMale() ? R.drawable.default_profile_photo_male : R.drawable.default_profile_photo_female;
	}

	public static int loadDefaultProfilePhotoReverse() {
		return isMale() ? R.drawable.default_profile_photo_female : R.drawable.default_profile_photo_male;
	}

	public static int loadChatlineSilhouetteReverse() {
		return isMale() ? R.drawable.chatline_silhouette_female : R.drawable.chatline_silhouette_male;
	}
}
