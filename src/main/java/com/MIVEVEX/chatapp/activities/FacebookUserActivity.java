package com.MIVEVEX.chatapp.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.Constants;
import com.MIVEVEX.chatapp.model.DialogParams;
import com.MIVEVEX.chatapp.netResponse.ForgotPassword;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.serverUtilities.BaseTask;
import com.MIVEVEX.chatapp.serverUtilities.GetAccountTask;
import com.MIVEVEX.chatapp.serverUtilities.PostLoginTask;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class FacebookUserActivity extends FragmentActivity {
    public static final String EMAIL = "email";

    public static final String EMAIL_LOGIN = "userEmail";
    protected static final String FACEBOOK = "facebook";
    private static final String TAG = "LoginActivity";
    public static NetConnection netConnection;
    private final int SIGN_UP = 101;

    /**
     * The running login task.
     */
    private PostLoginTask mAuthTask = null;

    // Values for email and password at the time of the login attempt.
    private String mEmail;
    private String mUserId;
    private String mFacebookId;

    // UI references.
    private EditText mEmailView;
    protected String mPassword;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            case 400:
            {
                for(int i = 0; i<grantResults.length; i++){
                    int grantResult = grantResults[i];
                }
            }
            break;
        }
    }

    private SharedPreferences emailPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_facebook_user);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        emailPreferences = getSharedPreferences(EMAIL, Context.MODE_PRIVATE);

        Log.d(TAG, "onCreate");


        netConnection = NetConnection.getInstance();
        
        // Set up the login form.
        mEmailView = findViewById(com.google.android.gms.R.id.email);
        mEmailView.setHintTextColor(getResources().getColor(R.color.blue_dark_3));
        mEmailView.setText(emailPreferences.getString(EMAIL_LOGIN, ""));

        findViewById(com.facebook.login.R.id.cancel_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.forgot_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordRetrieval();
            }
        });
    }

    /**
     * Check if all permission is enable or not
     * @return true if every required permission is granted
     */
    protected boolean checkPermissions() {
        for(int i=0;i<Constants.RequiredPermissions.length;i++)
        {
            int result =  ContextCompat.checkSelfPermission(getBaseContext(),Constants.RequiredPermissions[i]);
            if(result!= PackageManager.PERMISSION_GRANTED)
            {

                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        passwordRetrieval();
        return false;
    }

    public void attemptLogin()
    {
        attemptLogin(null, null);
    }


    /**
     * Attempts to sign in the account given by the email field.
     */
    public void attemptLogin(final JSONObject user, final String profileImageUrl) {
        // Reset errors.
        mEmailView.setError(null);

        final Dialog loadingDialog = Utils.customDialog(  new DialogParams(this.getString(R.string.dialog_logging_in)), this);

        mAuthTask = new PostLoginTask(this);
        MultipartEntity requestVariables = new MultipartEntity();

        try
        {
            String email = mEmailView.getText().toString();

            requestVariables.addPart("email", new StringBody(email));
            requestVariables.addPart("product", new StringBody("1"));
            if (mPassword != null) {
                requestVariables.addPart(PostLoginTask.Field.PASSWORD, new StringBody(mPassword));
            }
            requestVariables.addPart(PostLoginTask.Field.PLATFORM, new StringBody(PostLoginTask.Platform.ANDROID));
            requestVariables.addPart(PostLoginTask.Field.DEVICE_ID, new StringBody(getDeviceID()));

            mAuthTask.setParams(requestVariables);
        }
        catch(Exception e)
        {
            e.printStackTrace();

        }
        mAuthTask.setOnPostExecuteListener(new BaseTask.OnPostExecuteListener()
        {
            @Override
            public void onFinish(final Response response)
            {

                mAuthTask = null;

                if (response != null && response.isOK()) {

                    final UserProfile userProfile = AppData.getInstance().userProfile;
                    userProfile.setStringForKey("pass", response.getAccount().getAccessToken());
                    GetAccountTask getAccountTask = new GetAccountTask();
                    getAccountTask.setOnPreExecuteListener(new BaseTask.OnPreExecuteListener() {
                        @Override
                        public void onFinish() {
                            try {
                                loadingDialog.show();
                            } catch (Exception ex) {
                            }
                        }
                    });
                    getAccountTask.setOnPostExecuteListener(new BaseTask.OnPostExecuteListener() {
                        @Override
                        public void onFinish(Response res) {

                            try {
                                loadingDialog.dismiss();
                            } catch (Exception ex) {
                            }

                            userProfile.loadResponse(res);
                            if (mFacebookId != null) {
                                if (userProfile.getGender() != 1 && userProfile.getGender() != 2) {
                                    Intent intent = new Intent(FacebookUserActivity.this, RegistrationActivity.class);
                                    Bundle extras = new Bundle();
                                    extras.putString("email", mEmail);
                                    extras.putString("Facebook", mFacebookId);
                                    intent.putExtras(extras);

                                    // Clear previous login data
                                    mEmail = null;
                                    mPassword = null;
                                    mEmailView.setError(null);

                                    startActivityForResult(intent, SIGN_UP);
                                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                } else {
                                    startActivity(new Intent(FacebookUserActivity.this, SplashActivity.class));
                                    finish();
                                }
                            } else {
                                startActivity(new Intent(FacebookUserActivity.this, SplashActivity.class));
                                finish();
                            }
                        }
                    });
                    getAccountTask.execute();
                } else {
                    Log.i(TAG, "login failed: " + response);

                    String new_and_old_user = getResources().getString(R.string.error_new_and_old_user);
                    if (response != null) {
                        response.setError(response.getError() + "\n\n" + new_and_old_user);
                    }
                    Response.errorPopup(response, FacebookUserActivity.this);

                }
            }
        });

        mAuthTask.execute();


    }

    private String getDeviceID()
    {
        return Utils.getDeviceID();
    }

    private String formatFacebookData(JSONObject data)
    {
        String dataString = data.toString();
        Log.d("facebook","formatFacebookData: " + dataString);
        return dataString;
    }

    public void registerAccount() { registerAccount(new Bundle()); }
    public void registerAccount(Bundle bundle)
    {
        Intent intent = new Intent(this, RegistrationActivity.class);

        bundle.putString("email", mEmail);
        intent.putExtras(bundle);
        // Clear previous login data
        mEmail = null;
        mPassword = null;
        mEmailView.setError(null);

        startActivityForResult(intent, SIGN_UP);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RegistrationActivity hands back RESULT_OK or 405 once the account is made
        if (requestCode == SIGN_UP && (resultCode == RESULT_OK || resultCode == 405))
            finish();
    }

    public void passwordRetrieval()
    {
        // Try to retrieve the password from the server

        if(TextUtils.isEmpty(mEmailView.getText().toString())){
            mEmailView.setError(getString(R.string.error_field_required));
            return;
        }

        if (!mEmailView.getText().toString().contains("@")) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            return;
        }

        ForgotPasswordTask task = new ForgotPasswordTask(this);
        task.execute(mEmailView.getText().toString());
    }


    public class ForgotPasswordTask extends AsyncTask<String, Void, ForgotPassword> {

        private ProgressDialog refreshDialog;
        private WeakReference<Activity> weakActivity;

        public ForgotPasswordTask(Activity activity){
            weakActivity = new WeakReference<Activity>(activity);
            Activity activity1 = weakActivity.get();
            if (activity1 != null)
                refreshDialog = new ProgressDialog(activity1);
        }

        @Override
        protected void onPreExecute() {
            refreshDialog.setMessage("Requesting a password reset email..");
            refreshDialog.setCancelable(true);
            refreshDialog.setTitle("");
            refreshDialog.show();
        }

        @Override
        protected ForgotPassword doInBackground(String... params) {
            String email = params[0];

            try {
                MultipartEntity postParameters = new MultipartEntity();
                Log.d(TAG, "Requesting Password (fp)");
                postParameters.addPart("email", new StringBody(email));
                postParameters.addPart("product", new StringBody("1"));
                return netConnection.postXForgotPassword("/forgot", postParameters, "https://api2.server.example");
            } catch (UnsupportedEncodingException e) {
                Log.d(TAG, "UnsupportedEncodingException: " + e.toString());
                return null;
            } catch (SocketException e) {
                e.printStackTrace();
                Log.d(TAG, "SocketException: " + e.toString());
                return null;
            } catch (UnknownHostException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ForgotPassword forgotPassword) {

            if (refreshDialog != null && refreshDialog.isShowing()) {
                refreshDialog.dismiss();
            }

            if (forgotPassword != null) {
                if (!forgotPassword.isOK()) {
                    ForgotPassword.errorPopup(forgotPassword, weakActivity.get());
                } else {
                    Activity activity = weakActivity.get();

                    if (activity != null) {
                        ForgotPassword.successPopup(forgotPassword.getMessage(), activity, new Response.onDialogClick() {
                            @Override
                            public void onClick(DialogInterface dialog) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                    }
                }
            } else
                mEmailView.requestFocus();
        }
    }


    /**
     * Reads the short animation duration; no progress UI is shown.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        }
    }

    public void Get_hash_key() {
    }

}
