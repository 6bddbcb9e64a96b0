package com.MIVEVEX.chatapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.Constants;
import com.MIVEVEX.chatapp.utils.Utils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/**
 * The login screen: FacebookUserActivity's email form, forgot-password task, account load and
 * registration hand-off, with a password, a sign-in and a sign-up button, and the Facebook button.
 * It asks for the permissions SplashActivity routes by.
 */
public class LoginActivity extends FacebookUserActivity {

    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final EditText passwordView = findViewById(R.id.password);
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPassword = passwordView.getText().toString();
                attemptLogin();
            }
        });
        findViewById(R.id.sign_up_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerAccount();
            }
        });

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // the SDK's Graph "me" request would give attemptLogin its user
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                Utils.toast(error.getMessage(), LoginActivity.this);
            }
        });
        findViewById(R.id.facebook_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile", "email"));
            }
        });

        if (!checkPermissions()) {
            ActivityCompat.requestPermissions(this, Constants.RequiredPermissions, 400);
        }
    }

    /**
     * The twin's onCreate sets its own layout; this screen shows the full login form instead.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.activity_login);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
