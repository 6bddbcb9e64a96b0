/*
 * Registers a new account by posting to "/account" through postHttps. The body holds the user's
 * email, password, profile name and gender, plus fixed values for product, login type, birth date
 * and platform. It extends AsyncTask directly and has no listener. Instead, onPostExecute handles
 * the outcome itself: on success it stores the returned access token and user ID in the shared
 * UserProfile and opens MyProfileActivity; on failure it shows an error popup. A signing-up dialog
 * is shown before the request and dismissed at the end.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.activities.MyProfileActivity;
import com.MIVEVEX.chatapp.model.DialogParams;
import com.MIVEVEX.chatapp.netResponse.Account;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Random;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

/**
 * A controller class for registering a new user account.
 */
public class SignUp extends AsyncTask<Void, Void, Response> {
    private static final String TAG = "serverUtilities.SignUp";

    private final String userEmail;
    private final String userPassword;
    private final String profileName;
    private final int gender;
    private final DialogParams dialogParams;

    private final WeakReference<Activity> weakActivity;
    private final Dialog refreshDialog;


    /**
     * The shared NetConnection instance, fetched once when the task is created.
     */
    private NetConnection netConnection = NetConnection.getInstance();


    public SignUp(String email, String password, String profileName,
                  int gender, Activity activity) {
        this.userEmail = email;
        this.userPassword = password;
        this.profileName = profileName;
        this.gender = gender;

        weakActivity = new WeakReference<>(activity);
        // The activity must be non-null when the task is created, because get() is dereferenced
        // here to build the dialog.
        dialogParams = new DialogParams(weakActivity.get().getString(R.string.dialog_signing_up));
        refreshDialog = Utils.customDialog(dialogParams, weakActivity.get());
    }

    protected void onPreExecute() {
        refreshDialog.show();
    }

    /**
     * Perform the account creation/registration on the network (server), in the background.
     */
    protected Response doInBackground(Void... params) {


        // Read once on the worker thread. Its application context supplies the device ID below.
        Activity accessActivity = weakActivity.get();

        String uid = String.format("%d", new Random().nextInt());

        Log.d("SignUpActivity", "[1] SignUp: Starting..");


        try {
            MultipartEntity multipart = new MultipartEntity();
            // Fixed values are sent with every sign-up: product "1", login type "app", a set birth
            // date and platform "android".
            multipart.addPart("product", new StringBody("1"));
            multipart.addPart("password", new StringBody(userPassword));
            multipart.addPart("email", new StringBody(userEmail));
            multipart.addPart("login_type", new StringBody("app"));
            multipart.addPart("profile_name", new StringBody(profileName));
            // Gender is sent as its decimal text, for example 2 becomes "2".
            multipart.addPart("gender", new StringBody(Integer.toString(gender)));
            multipart.addPart("dob", new StringBody("1971-01-01"));
            multipart.addPart("device_uid", new StringBody(Utils.generateDeviceId(accessActivity.getApplicationContext())));
            multipart.addPart("platform", new StringBody("android"));

            // account sent to network
            Response response = netConnection.postHttps("/account", multipart);

            Log.d("SignUpActivity", "[1] SignUp account: " + response.toString());

            // An error response is logged and returned like any other response. onPostExecute
            // decides success from isOK.
            if (response.hasError()) {
                Log.e("SignUpActivity", "[1] SignUp error: " + response.getError());

                return response;
            }

            return response;

        } catch (Exception e) {
            // Any exception ends in a null result, which onPostExecute treats as a failure.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Handle the response from the network with user feedback.
     */
    protected void onPostExecute(Response response) {
        Activity accessActivity = weakActivity.get();
        // Failure covers both a null result and any response whose isOK is false. The popup gets
        // the server's error text when the response has one, and null otherwise.
        if (response == null || !response.isOK()) {
            Utils.errorPopup((response != null && response.hasError()) ? response.getError() : null, accessActivity);
            Log.e(TAG, "[1] SignUp failed (2): response == null");
        } else {
            try {
                // On success, the access token is stored under "pass" and the user ID under
                // "userProfileAccountID" as decimal text. The email, name and gender are taken
                // from this form, not from the response.
                Account account = response.getAccount();
                UserProfile userProfile = AppData.getInstance().userProfile;
                userProfile.setStringForKey("pass", account.getAccessToken());
                userProfile.setStringForKey("userProfileAccountID", Integer.toString(account.getUserId()));
                userProfile.setStringForKey("email", userEmail);
                userProfile.setStringForKey("name", profileName);
                userProfile.setIntegerForKey("gender", gender);
                Log.i(TAG, "[1] SignUp success: " + userProfile.toString());
                Log.i(TAG, "[2] Success: loading MyProfileActivity");
                // Request code 100 is what the activity's onActivityResult receives when
                // MyProfileActivity returns.
                accessActivity.startActivityForResult(new Intent(accessActivity, MyProfileActivity.class), 100);
            } catch (Exception ex) {
                // An exception while storing the profile or starting the activity is logged only,
                // and no popup is shown.
                Log.e("SignUpActivity", "[1] SignUp failed (1)");
                ex.printStackTrace();
            }
        }

        // The dialog is dismissed only if the activity is still reachable, whatever the outcome.
        if (accessActivity != null) {
            refreshDialog.dismiss();
        }
    }
}
