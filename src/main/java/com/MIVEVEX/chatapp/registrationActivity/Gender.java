/*
 * Shows the first registration page, where tapping the male or female button records gender code 1
 * or 2 in the static RegistrationActivity.gender and highlights that button. The next step depends
 * on a "facebookId" entry in the "NEW_DATA" preferences. Without it, the pager moves to page 1 to
 * collect the remaining fields, and that page later reads the stored gender for sign-up. With it,
 * the names saved in those preferences and the gender are written to the shared user profile and
 * sent to the server through UpdateMyInfo, and MyProfileActivity opens once that task finishes.
 */
package com.MIVEVEX.chatapp.registrationActivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.activities.MyProfileActivity;
import com.MIVEVEX.chatapp.activities.RegistrationActivity;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.serverUtilities.BaseTask;
import com.MIVEVEX.chatapp.serverUtilities.UpdateMyInfo;
import com.google.gson.JsonObject;

public class Gender extends Fragment {

	private ImageButton male;
	private ImageButton female;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Without a parent container there is nowhere to attach the layout, so no view is created
		// and the buttons get no listeners.
		if (container == null) {
			return null;
		}

		LinearLayout inflatedLayout= (LinearLayout) inflater.inflate(R.layout.registration_gender, container, false);

		male = (ImageButton) inflatedLayout.findViewById(R.id.gender_male);
		female = (ImageButton) inflatedLayout.findViewById(R.id.gender_female);

		male.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The static field carries the choice to RequiredFields, which passes it to
				// SignUp. Clearing the other button's background keeps only one choice
				// highlighted.
				RegistrationActivity.gender = 1;
				female.setBackgroundDrawable(null);
				male.setBackgroundResource(R.drawable.profile_info_box);
				SharedPreferences pref = getContext().getApplicationContext().getSharedPreferences("NEW_DATA", Context.MODE_PRIVATE);
				// A null facebookId marks an ordinary registration. Missing names fall back to
				// empty strings, so the profile name fields are never set to null.
				String facebookId = pref.getString("facebookId", null);
				String first_name = pref.getString("first_name", "");
				String last_name = pref.getString("last_name", "");
				if (facebookId == null) {
					((RegistrationActivity) getActivity()).mPager.setCurrentItem(1, true);
				}
				else {
					// facebook data fast login
					UserProfile myProfile = AppData.getInstance().userProfile;
					myProfile.setIntegerForKey("gender", 1);
					myProfile.setStringForKey("firstname", first_name);
					myProfile.setStringForKey("lastname", last_name);
					// save register info
					JsonObject fieldsToChange = new JsonObject();
					fieldsToChange.addProperty("first_name", myProfile.firstName());
					fieldsToChange.addProperty("last_name", myProfile.lastName());
					// The server receives gender as the string "1", while the local profile stores
					// the integer 1.
					fieldsToChange.addProperty("gender", "1");
					UpdateMyInfo updateMyInfo = new UpdateMyInfo(fieldsToChange, getActivity());
					updateMyInfo.setOnPostExecuteListener(new BaseTask.OnPostExecuteListener() {
						@Override
						public void onFinish(Response response) {
							Intent intent = new Intent(getActivity(), MyProfileActivity.class);
							// This runs from the task's finish listener without inspecting the
							// response, so nothing here tells success from failure before the
							// profile screen opens with request code 100.
							getActivity().startActivityForResult(intent, 100);
						}
					});
					updateMyInfo.executeParallel();
				}

			}
		});

		female.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Same flow as the male button, but with code 2 and the string "2". The two
				// listeners must be kept in step when either one changes.
				RegistrationActivity.gender = 2;
				male.setBackgroundDrawable(null);
				female.setBackgroundResource(R.drawable.profile_info_box);
				SharedPreferences pref = getContext().getApplicationContext().getSharedPreferences("NEW_DATA", Context.MODE_PRIVATE);
				String facebookId = pref.getString("facebookId", null);
				String first_name = pref.getString("first_name", "");
				String last_name = pref.getString("last_name", "");
				if (facebookId == null) {
					((RegistrationActivity) getActivity()).mPager.setCurrentItem(1, true);
				}
				else {
					// facebook data fast login
					UserProfile myProfile = AppData.getInstance().userProfile;
					myProfile.setIntegerForKey("gender", 2);
					myProfile.setStringForKey("firstname", first_name);
					myProfile.setStringForKey("lastname", last_name);
					// save register info
					JsonObject fieldsToChange = new JsonObject();
					fieldsToChange.addProperty("first_name", myProfile.firstName());
					fieldsToChange.addProperty("last_name", myProfile.lastName());
					fieldsToChange.addProperty("gender", "2");
					UpdateMyInfo updateMyInfo = new UpdateMyInfo(fieldsToChange, getActivity());
					updateMyInfo.setOnPostExecuteListener(new BaseTask.OnPostExecuteListener() {
						@Override
						public void onFinish(Response response) {
							Intent intent = new Intent(getActivity(), MyProfileActivity.class);
							getActivity().startActivityForResult(intent, 100);
						}
					});
					updateMyInfo.executeParallel();
				}
			}
		});
        return(inflatedLayout);
	}
}
