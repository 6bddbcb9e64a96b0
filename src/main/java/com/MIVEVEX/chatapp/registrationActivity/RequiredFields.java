/*
 * Shows the second registration page, a form for email, password, password confirmation and
 * profile name plus a consent checkbox, and starts sign-up once the form validates. The sign-up
 * button runs attemptLogin, which checks the fields and shows errors. It then either calls SignUp
 * at once or first asks for the READ_PHONE_STATE permission. When it has to ask, the entered
 * values are kept in fields so that onRequestPermissionsResult can start the same SignUp after the
 * user grants the permission. The gender chosen on the previous page is read from
 * RegistrationActivity.gender, and the back button returns the pager to page 0.
 */
package com.MIVEVEX.chatapp.registrationActivity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.activities.RegistrationActivity;
import com.MIVEVEX.chatapp.serverUtilities.SignUp;
import com.MIVEVEX.chatapp.utils.Utils;

public class RequiredFields extends Fragment {

	/**
	 * Request code that links the permission request made in attemptLogin to its answer in
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSION_READ_PHONE_STATE = 102;

	// UI references.
	private EditText email;
	private EditText password;
	private EditText passwordConfirm;
	private EditText profileName;

	private Button signup;
	private Button back;

	/**
	 * Copied from the form in attemptLogin so they are still available when sign-up resumes after
	 * the permission dialog.
	 */
	private String emailString;
	private String passwordString;
	private String profileNameString;

	private TextView caslView;
	private CheckBox caslCheckBox;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}

		LinearLayout inflatedLayout = (LinearLayout) inflater.inflate(R.layout.registration_required_fields, container, false);

		// Set up the sign up back button
		back = (Button) inflatedLayout.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((RegistrationActivity) getActivity()).mPager.setCurrentItem(0, true);
				// Clears the field errors so they don't show when the user comes back to this
				// page, then hides the keyboard. The fields used here are assigned further down,
				// before any click can happen.
				email.setError(null);
				password.setError(null);
				passwordConfirm.setError(null);
				clearSearchSoftKeyboard();
			}
		});

		// Set up the sign up form
		email = (EditText) inflatedLayout.findViewById(R.id.email);
		password = (EditText) inflatedLayout.findViewById(R.id.password);
		passwordConfirm = (EditText) inflatedLayout.findViewById(R.id.password_confirm);
		profileName = (EditText) inflatedLayout.findViewById(R.id.profile_name);

		// Set up the sign up button
		signup = (Button) inflatedLayout.findViewById(R.id.sign_up_button);


		caslView = (TextView) inflatedLayout.findViewById(R.id.casl);
		caslCheckBox = (CheckBox) inflatedLayout.findViewById(R.id.casl_checkbox);

		signup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});

		SpannableString s = new SpannableString(getString(R.string.casl));
		// The spans use fixed character ranges in the R.string.casl text (138–152 and 157–169),
		// each made a coloured link. They must be updated if that string or a translation of it
		// changes. LinkMovementMethod is what makes the links tappable.
		s.setSpan(new URLSpan("http://www.chatsite.example/privacy-policy/"), 138, 152, 0);
		s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue_dark)), 138, 152,0);
		s.setSpan(new URLSpan("http://www.chatsite.example/terms-of-use/"), 157, 169, 0);
		s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue_dark)), 157, 169,0);
		caslView.setMovementMethod(LinkMovementMethod.getInstance());
		caslView.setText(s, TextView.BufferType.SPANNABLE);

		return (inflatedLayout);
	}

	/**
	 * Hides the soft keyboard through the window token of each of the four text fields and removes
	 * focus from each one.
	 */
	public void clearSearchSoftKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(email.getWindowToken(), 0);
		email.clearFocus();
		inputManager.hideSoftInputFromWindow(password.getWindowToken(), 0);
		password.clearFocus();
		inputManager.hideSoftInputFromWindow(passwordConfirm.getWindowToken(), 0);
		passwordConfirm.clearFocus();
		inputManager.hideSoftInputFromWindow(profileName.getWindowToken(), 0);
		profileName.clearFocus();
	}

	private void attemptLogin() {
		// Check to see if email is valid or provided
		emailString = email.getText().toString();

		// Check to see if Password is provided
		passwordString = password.getText().toString();

		// Check to see if Password is same as confirm password
		String passwordConfirmString = passwordConfirm.getText().toString();

		// Check to see if profile name is provided
		profileNameString = profileName.getText().toString();

		//Make sure that the user has either agreed or opted out
		Boolean caslAgree = caslCheckBox.isChecked();

		// Reset errors.
		email.setError(null);
		password.setError(null);
		passwordConfirm.setError(null);
		profileName.setError(null);

		// Checks run in the order name, confirmation, password, email, and each failure overwrites
		// focusView. The last failing field in that order receives focus, so an invalid email
		// always wins.
		boolean cancel = false;
		View focusView = null;

		if (TextUtils.isEmpty(profileNameString)) {
			profileName.setError(getString(R.string.error_field_required));
			focusView = profileName;
			cancel = true;
		}

		// The mismatch is checked only when both passwords are filled in, and the length check
		// below can replace its message. For example, "abc" against "abd" first gets the mismatch
		// error; then the confirmation's 3 characters fall under the 4-character minimum, and its
		// error becomes the invalid-password text.
		if (!TextUtils.isEmpty(passwordString) && !TextUtils.isEmpty(passwordConfirmString) && !passwordString.equals(passwordConfirmString)) {
			passwordConfirm.setError(getString(R.string.error_password_confirm_mismatch));
			focusView = passwordConfirm;
			cancel = true;
		}

		if (TextUtils.isEmpty(passwordConfirmString)) {
			passwordConfirm.setError(getString(R.string.error_field_required));
			focusView = passwordConfirm;
			cancel = true;
		} else if (passwordConfirmString.length() < 4) {
			passwordConfirm.setError(getString(R.string.error_invalid_password));
			focusView = passwordConfirm;
			cancel = true;
		}

		if (TextUtils.isEmpty(passwordString)) {
			password.setError(getString(R.string.error_field_required));
			focusView = password;
			cancel = true;
		} else if (passwordString.length() < 4) {
			password.setError(getString(R.string.error_invalid_password));
			focusView = password;
			cancel = true;
		}

		if (TextUtils.isEmpty(emailString)) {
			email.setError(getString(R.string.error_field_required));
			focusView = email;
			cancel = true;
		} else if (!emailString.contains("@")) {
			email.setError(getString(R.string.error_invalid_email));
			focusView = email;
			cancel = true;
		}

		// If CASL was not checked then error, user must agree to the terms of use and privacy policy
		if (!cancel && !caslAgree){
			Utils.errorPopup(getString(R.string.casl_agree), getActivity());
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the first form field with an error.
			if (focusView != null) {
				focusView.requestFocus();
			}
		} else {
			// check for read phone state permission
			if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSION_READ_PHONE_STATE);
			} else {
				// sign up user
				SignUp signUp = new SignUp(emailString, passwordString, profileNameString, RegistrationActivity.gender, getActivity());
				signUp.execute();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_READ_PHONE_STATE:

				// If grantResults is empty or the permission is denied, nothing starts and the
				// user stays on the form. Pressing sign up again repeats the permission request.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					SignUp signUp = new SignUp(emailString, passwordString, profileNameString, RegistrationActivity.gender, getActivity());
					signUp.execute();
				}
				break;
		}
	}
}
