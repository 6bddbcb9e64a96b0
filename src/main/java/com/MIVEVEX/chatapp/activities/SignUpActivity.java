/*
 * Shows a sign-up form with email, password and confirmation fields, which can be prefilled from
 * intent extras. Tapping the button runs attemptLogin. It clears old errors, checks the fields,
 * marks each failing one and focuses the topmost failure. onActivityResult handles the MY_PROFILE
 * request code. On RESULT_OK it opens SplashActivity, passes the result back and finishes;
 * otherwise it shows an error popup.
 */
package com.MIVEVEX.chatapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.utils.Utils;
import com.flurry.android.FlurryAgent;

/**
 * A sign-up screen with email and password fields.
 */
public class SignUpActivity extends FragmentActivity {

    public static final String TAG = "SignUpActivity";
    /**
     * Request code matched in onActivityResult.
     */
    public static final int MY_PROFILE = 100;

    static NetConnection netConnection = NetConnection.getInstance();

    // UI references.
    private EditText email;
    private EditText password;
    private EditText passwordConfirm;
    private Button signup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // Set up the sign-up form.
        email = (EditText) findViewById(com.google.android.gms.R.id.email);

        password = (EditText) findViewById(R.id.password);
        passwordConfirm = (EditText) findViewById(R.id.password_confirm);
        signup = (Button) findViewById(R.id.sign_up_button);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The password is prefilled only when an email extra is present too. In that case
            // focus moves to the confirmation field, and an error hint asks the user to retype the
            // password.
            if (extras.getString("signupEmail") != null) {
                email.setText(extras.getString("signupEmail"));
                if (extras.getString("signUpPassword") != null) {
                    password.setText(extras.getString("signUpPassword"));
                    passwordConfirm.requestFocus();
                    passwordConfirm
                            .setError("Signup by confirming password");
                }
            }
        }

        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Validates the sign-up form. If there are form errors (invalid email,
     * missing fields, etc.), the errors are presented and the first field
     * with an error gets focus.
     */
    private void attemptLogin() {

        String emailString = email.getText().toString();
        String passwordString = password.getText().toString();

        String passwordConfirmString = this.passwordConfirm.getText()
                .toString();
        // Reset errors.
        email.setError(null);
        password.setError(null);
        this.passwordConfirm.setError(null);
        boolean cancel = false;
        View focusView = null;

        // The mismatch check runs only when both passwords are non-empty. A confirmation shorter
        // than 4 characters then replaces the mismatch error on that field.
        if (!TextUtils.isEmpty(passwordString)
                && !TextUtils.isEmpty(passwordConfirmString)
                && !passwordString.equals(passwordConfirmString)) {
            this.passwordConfirm
                    .setError(getString(R.string.error_password_confirm_mismatch));
            focusView = this.passwordConfirm;
            cancel = true;
        }

        // Check for a valid password confirmation.
        if (TextUtils.isEmpty(passwordConfirmString)) {
            this.passwordConfirm
                    .setError(getString(R.string.error_field_required));
            focusView = this.passwordConfirm;
            cancel = true;
        } else if (passwordConfirmString.length() < 4) {

            this.passwordConfirm
                    .setError(getString(R.string.error_invalid_password));
            focusView = this.passwordConfirm;
            cancel = true;
        }

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(passwordString)) {
            password.setError(getString(R.string.error_field_required));
            focusView = password;
            cancel = true;
        } else if (passwordString.length() < 4) {
            password.setError(getString(R.string.error_invalid_password));
            focusView = password;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(emailString)) {
            email.setError(getString(R.string.error_field_required));
            focusView = email;
            cancel = true;
        } else if (!emailString.contains("@")) {
            email.setError(getString(R.string.error_invalid_email));
            focusView = email;
            cancel = true;
        }

        // Checks run from the bottom field up, and each failure overwrites focusView, so the
        // topmost failing field keeps focus. For example, a bad email and a short password leave
        // focus on the email field.
        if (cancel) {
            // There was an error; focus the first form field with an error.
            focusView.requestFocus();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only MY_PROFILE is handled; other request codes are ignored.
        switch (requestCode) {
            case MY_PROFILE:
                if (resultCode == RESULT_OK) {
                    Intent i = new Intent(this, SplashActivity.class);
                    startActivity(i);
                    // Passes RESULT_OK back to whatever started the sign-up screen.
                    setResult(resultCode);
                    finish();
                } else {
                    Utils.errorPopup("There is a problem signing up your account. Please try again later", this);
                }
                break;
        }

    }


}
