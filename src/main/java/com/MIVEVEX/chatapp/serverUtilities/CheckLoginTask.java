/*
 * Checks an email and password with the server off the UI thread, then acts on the outcome on the
 * UI thread. doInBackground posts a multipart form and reduces the JSON reply to an integer
 * success code, storing any returned account id in mUserId. onPostExecute reads both values. On
 * success it saves the id and hashed password to the shared user profile, starts a profile refresh
 * when online, and restarts from the splash screen. Otherwise it may show a dialog about signing
 * up with an existing email.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.activities.SplashActivity;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.utils.Utils;

import java.lang.ref.WeakReference;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class CheckLoginTask extends AsyncTask<Void, Void, Integer> {
    private static final String TAG = "CheckLoginTask";
    private String mUserId = "";
    static NetConnection netConnection = NetConnection.getInstance();
    private final String userEmail;
    private final String userPassword;
    /**
     * Weak so the activity can be collected while the request runs; get() returns null once it is
     * gone.
     */
    private final WeakReference<Activity> weakActivity;

    public CheckLoginTask(String userEmail, String userPassword, Activity context) {
        this.userEmail = userEmail;
        this.userPassword = userPassword;
        this.weakActivity = new WeakReference<Activity>(context);
    }
    
	@Override
	protected Integer doInBackground(Void... params) {
		int success = 0;
        String email = "";
        String password = "";
        String action = "CHECK";
        
		try{
			MultipartEntity multipart = new MultipartEntity();
			Log.d(TAG, "Check Logging In");
			// A null email or password is sent as the literal "-1" rather than omitted, and the
			// password goes out as its MD5 hash, the same value onPostExecute later stores.
			email = (userEmail != null ? this.userEmail : "-1");
            multipart.addPart("email", new StringBody(email));
            password = (userPassword != null ? Utils.md5(this.userPassword) : "-1");
            multipart.addPart("password", new StringBody(password));
            multipart.addPart("action", new StringBody(action));
            String httpReturn = netConnection.post("/login/0/0/json", multipart, "https://chat-api.example");
            JSONObject jObj;
            jObj = new JSONObject(httpReturn);
            Log.d("SignUpActivity", jObj.toString());
            
            //try to get the response value
            if(jObj.has("login_ok")){
            	success = jObj.getInt("login_ok");
            }
            if(jObj.has("account_id")){
            	this.mUserId = jObj.getString("account_id");
            }
            // An error key forces 0 even if login_ok was 1, but mUserId keeps any account_id
            // already read, and onPostExecute uses it to decide whether to show the dialog.
            if(jObj.has("error")){
                return new Integer(0);
            }
            
            // success, else acct, overrides account_id when present; for a reply holding both
            // account_id and acct, the acct value wins.
            if(jObj.has("success")){
            	this.mUserId = jObj.getString("success");
            }else if(jObj.has("acct")){
            	this.mUserId = jObj.getString("acct");
            }
            
		} catch (Exception e) {
			Log.d("SignUpActivity", "Exception: " + e.toString());
		}
		return new Integer(success);
	}

	@Override
	protected void onPostExecute(Integer result) {
		Log.d(TAG, "UserLoginTask onPostExecute");
		// doInBackground returns a boxed int on every path, so this comparison with 1 never meets
		// a null.
		if(result == 1){
			//user name is good
			Log.d(TAG, "CheckUserLoginTask onPostExecute S");
			//Save their login state
			UserProfile data = AppData.getInstance().userProfile;
	        data.setStringForKey("userProfileAccountID", mUserId);
	        // Stored as the same MD5 hash that was sent to the server.
	        data.setStringForKey("pass", Utils.md5(userPassword));
            // Refresh the local user profile, then restart from the splash screen
            if (Utils.isOnline(weakActivity.get())) {
                new UpdateLocalUserProfile(weakActivity.get()).execute(mUserId); 
            } 
            Activity activity = weakActivity.get();
            if (activity != null) {
                activity.startActivity(new Intent(activity, SplashActivity.class));
                activity.finish();
            }
		}else{
			Log.d("SignUpActivity", "UserLoginTask onPostExecute F");
			// The dialog appears only when the failed reply still produced an account id and the
			// activity is still alive.
			if(!Utils.isEmptyResult(mUserId) && weakActivity.get() != null){
				new AlertDialog.Builder(weakActivity.get())
				.setCancelable(true)
		        .setTitle(R.string.action_signup)
		        .setMessage(R.string.signup_with_existing_email)
		        .setInverseBackgroundForced(true)
		        .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.dismiss();
		            }
		        })
		        .create()
		        .show();
			}
		}
	}
	
    @Override
    protected void onCancelled() {
    	Log.d(TAG, "CheckLoginTask onCancelled");
    }
}
