/*
 * Shows one non-cancelable dialog built from the launching intent's msg and msgurl extras. When
 * msgurl is given, its host picks the kind of message (unlock-me, unlocked or hotlisted). Its
 * account_id and profile_name query parameters fill in the text and the profile to open. Otherwise
 * a non-empty msg is shown as a plain announcement, and any other input finishes at once with
 * nothing shown. Every button ends in finish, and the dialog is rebuilt on each onResume and
 * dismissed in onPause.
 */
package com.MIVEVEX.chatapp.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.MIVEVEX.chatapp.activities.profileActivity.MyPrivatePhotos;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.MIVEVEX.chatapp.utils.Utils;

public class AnnouncementActivity extends Activity
{
	private final static String TAG = "AnnouncementActivity";
	
	/**
	 * Kept so onPause can dismiss whichever dialog onResume showed last.
	 */
	private AlertDialog alert;
	private String msg;
	private String msgurl;
	/**
	 * Stays null when msgurl is empty, which sends onResume to the plain-message branch.
	 */
	private Uri msgUri;	
	
	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		
		// The launching intent must carry extras; otherwise getExtras returns null and the next
		// line throws.
		Bundle extras = getIntent().getExtras();
		this.msg = extras.getString("msg");
		this.msgurl = extras.getString("msgurl");
		
		if (!Utils.isEmptyResult(msgurl))
        	msgUri = Uri.parse(msgurl);
	}
	
	@Override
	public void onResume()
	{
	    super.onResume();
	    
	    if (msgUri != null)
        {
        	String reason = msgUri.getHost();
        	final String accountID = msgUri.getQueryParameter("account_id");
        	String name = msgUri.getQueryParameter("profile_name");
        	        	
        	if (name == null || name.trim().length() == 0)
        		name = "Someone";
        	
        	Log.d(TAG,"[announce] msgUri: " + msgUri.toString());
        	Log.d(TAG,"[announce] getHost: " + msgUri.getHost());
        	Log.d(TAG,"[announce] account_id: " + msgUri.getQueryParameter("account_id"));
        	Log.d(TAG,"[announce] profile_name: " + msgUri.getQueryParameter("profile_name"));
        	
        	if (reason != null)
        	{
        		// An unlock-me URI without account_id matches none of the branches and finishes
        		// the activity.
        		if (reason.equals("unlock-me") && accountID != null)
            	{
        			String msg = String.format("%s has requested access to view your private photos", name);
        			
        			AlertDialog.Builder builder = new AlertDialog.Builder(this);
        			// Not cancelable, so back presses and outside taps don't close it; only the
        			// buttons do, and each one finishes the activity.
        			builder.setCancelable(false);
        			builder.setTitle("Private Photos");
        			builder.setMessage(msg);
        			
        			// Only the id and the name are set on the account handed to MyPrivatePhotos
        			// through the parcelable built below.
        			final NetResponse.Account account = new NetResponse.Account();
        			account.account_id = accountID;
        			account.profile_name = name;
        			builder.setPositiveButton("Unlock", new DialogInterface.OnClickListener()
        			{
        				public void onClick(DialogInterface dialog, int which)
        				{
        					// The unlock task starts with this activity as its context, and the
        					// activity finishes straight away without waiting for the task.
        					new MyPrivatePhotos(AnnouncementActivity.this, MyPrivatePhotos.ActionType.UNLOCK, Utils.createAccountParcelable(account, -1)).execute();
        					finish();
        				}
        			});
        			
        			// View Profile opens the profile for accountID and finishes, leaving the
        			// unlock request unanswered.
        			builder.setNeutralButton("View Profile", new DialogInterface.OnClickListener()
        			{
        				public void onClick(DialogInterface dialog, int which)
    					{
    						Intent newIntent = new Intent(AnnouncementActivity.this,ProfileActivity.class);
    						newIntent.putExtra("accountID", accountID);
    						newIntent.putExtra("accountType", NetResponse.GetUserDataType.USER.getValue());  				
    						startActivity(newIntent);
    						finish();
    					}
    		        });
        	        
        	        builder.setNegativeButton("Ignore", new DialogInterface.OnClickListener()
        	        {
        	        	public void onClick(DialogInterface dialog, int which)
    					{
    		        		finish();
    					}
        	        });
        	       
        	        alert = builder.create();
        	        alert.show();
        		}
        		else if (reason.equals("unlocked"))
        		{
        			String msg = String.format("%s has granted you access to view his private photos", name);
        			
        			AlertDialog.Builder builder = new AlertDialog.Builder(this);
        			builder.setCancelable(false);
        			builder.setTitle("Private Photos");
        			builder.setMessage(msg);
        			
        			builder.setPositiveButton("View Profile", new DialogInterface.OnClickListener()
        			{
        		        public void onClick(DialogInterface dialog, int which)
        		        {
        		        	Intent newIntent = new Intent(AnnouncementActivity.this,ProfileActivity.class);
        		        	newIntent.putExtra("accountID", accountID);
        		        	newIntent.putExtra("accountType", NetResponse.GetUserDataType.USER.getValue());        		        	
        		        	startActivity(newIntent);
        		        	finish();
        		        }
        	        });
        	        
        	        builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener()
        	        {
        	             public void onClick(DialogInterface dialog, int which)
        	             {
        	            	finish();
        	             }
        	        });
        	       
        	        alert = builder.create();
        	        alert.show();
        		}
        		else if (reason.equals("hotlisted"))
        		{
        			// Uses the same two buttons as the unlocked case; only the title and the text
        			// differ.
        			String msg = String.format("%s has added you to his Hot List", name);
        			
        			AlertDialog.Builder builder = new AlertDialog.Builder(this);
        			builder.setCancelable(false);
        			builder.setTitle("Hotlist");
        			builder.setMessage(msg);
        			
        			builder.setPositiveButton("View Profile", new DialogInterface.OnClickListener()
        			{
        		        public void onClick(DialogInterface dialog, int which)
        		        {
        		        	Intent newIntent = new Intent(AnnouncementActivity.this,ProfileActivity.class);
        		        	newIntent.putExtra("accountID", accountID);
        		        	newIntent.putExtra("accountType", NetResponse.GetUserDataType.USER.getValue());        		        	
        		        	startActivity(newIntent);
        		        	finish();
        		        }
        	        });
        	        
        	        builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener()
        	        {
        	             public void onClick(DialogInterface dialog, int which)
        	             {
        	            	finish();
        	             }
        	        });
        	       
        	        alert = builder.create();
        	        alert.show();
        		}
        		else
        		{
        			finish();
        		}
        	}
        	else
        	{
        		finish();
        	}
        }
        else if (!Utils.isEmptyResult(msg))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setCancelable(false);
	        builder.setTitle("Announcement");
	        builder.setMessage(msg);
	       
	        builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener()
	        {
	             public void onClick(DialogInterface dialog, int which)
	             {
	        
	            	 finish();
	             }
	        });
	       
	        alert = builder.create();
	        alert.show();
		}
        else
        {
        	// There is nothing to show, so the activity closes without opening any window.
        	finish();
        }
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Dismissing on pause avoids leaking the dialog window; onResume builds a new one, so the
		// dialog reappears when the user returns.
		if (alert != null && alert.isShowing())
			alert.dismiss();
	}
	
}
