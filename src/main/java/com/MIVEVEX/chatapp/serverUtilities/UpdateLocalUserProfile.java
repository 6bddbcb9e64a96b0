/*
 * Fetches one account's data from the server and copies it into the shared UserProfile. It posts
 * type USER and the requested account ID to a get_user_data path built from the signed-in user's
 * own account ID. It reads the raw reply as text, parses it with Gson into NetResponse, and writes
 * each field under its own profile key, but only when the reply lists exactly one account. It
 * returns nothing and has no UI callbacks. An "Invalid Credentials" reply forces a sign-out, and
 * any failure leaves the remaining keys unchanged.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.commonUtilities.SignOutMultiple;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.google.gson.Gson;

import java.util.List;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class UpdateLocalUserProfile extends AsyncTask<String, Void, Void> {

    /**
     * Static, so every instance shares one NetConnection, fetched when the class is first
     * initialized.
     */
    static NetConnection netConnection = NetConnection.getInstance();
    private Context context;

    public UpdateLocalUserProfile(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(String... params) {
        // The account to fetch is the first execute argument, passed as text.
        String userId = params[0];


        UserProfile userProfile = AppData.getInstance().userProfile;
        MultipartEntity multipart = new MultipartEntity();

        try {
            multipart.addPart("type", new StringBody("USER"));
            multipart.addPart("account_id", new StringBody(userId));

            // The path holds the local user's account ID while the body's account_id names the
            // account being asked for. For example, accountID 7 gives "/get_user_data/7/0/json".
            String urlEndPoint = "/get_user_data/" + userProfile.accountID() + "/0/json";
            // post returns the raw reply as a String, which is checked and then parsed below.
            String userProfileResponse = netConnection.post(urlEndPoint, multipart, "https://api2.chat-service.example");

            // A sign-out is forced here, but the code does not stop and goes on to parse the
            // reply.
            if (userProfileResponse.contains("Invalid Credentials")) {

                new SignOutMultiple(context).forceSignOut();
            }

            Log.i("SignUpActivity", "jsonResultString: " + userProfileResponse);

            Gson gson = new Gson();
            // Gson maps the JSON onto NetResponse, and getList then yields the accounts it holds.
            NetResponse netResponse = gson.fromJson(userProfileResponse, NetResponse.class);

            Log.i("SignUpActivity", "netResponse: " + netResponse.toString());

            List<NetResponse.Account> accounts = netResponse.getList();

            // Only the account part of the endpoint is logged
            Log.i("SignUpActivity", "[GetProfile] toServer: /get_user_data/" + userProfile.accountID() + " type: " + "USER" + " account_id: " + userId);
            Log.i("SignUpActivity", "[GetProfile] fromServer: " + accounts.size());

            // Profile keys are written only for exactly one account. An empty list or several
            // accounts leave the profile untouched.
            if (accounts != null && accounts.size() == 1) {
                NetResponse.Account account = accounts.get(0);
                // Each server field is copied under a fixed profile key, for example
                // getProfile_pic under "userProfilePICURL" and getProfile_name under "name".
                userProfile.setStringForKey("userProfilePICURL", account.getProfile_pic());
                userProfile.setStringForKey("userProfileivrGreet", account.getHas_ivr_greet());
                userProfile.setStringForKey("timeout", account.getTimeout());
                userProfile.setStringForKey("stealth", account.getStealth());
                userProfile.setStringForKey("metric", account.getMetric());
                userProfile.setStringForKey("heard", account.getHeard());
                userProfile.setStringForKey("optIn", account.getOpt_in());
                userProfile.setStringForKey("name", account.getProfile_name());
                userProfile.setStringForKey("status", account.getStatus_message());
                userProfile.setStringForKey("firstname", account.getFirst_name());
                userProfile.setStringForKey("lastname", account.getLast_name());
                userProfile.setStringForKey("email", account.getEmail());
                userProfile.setStringForKey("phone", account.getPhone_number());
                userProfile.setStringForKey("position", account.getPosition());
                userProfile.setStringForKey("categories", account.getCategory());
                userProfile.setStringForKey("open_to", account.getOpen_to());
                userProfile.setStringForKey("height", account.getHeight());
                userProfile.setStringForKey("weight", account.getWeight());
                userProfile.setStringForKey("ethnicity", account.getEthnicity());
                userProfile.setStringForKey("body_hair", account.getBody_hair());
                userProfile.setStringForKey("relationship_status", account.getRelationship_status());
                userProfile.setStringForKey("dob", account.getDob());
                userProfile.setStringForKey("what_i_do", account.getWhat_i_do());
                userProfile.setStringForKey("where_i_live", account.getWhere_i_live());
                userProfile.setStringForKey("interests", account.getInterests());
                userProfile.setStringForKey("looking_for", account.getLooking_for());
            }
        } catch (Exception e) {
            // Network, parsing and other errors are printed and swallowed. Any keys written before
            // the failure keep their new values.
            e.printStackTrace();
        }
        return null;
    }

}
