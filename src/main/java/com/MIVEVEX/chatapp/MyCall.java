/*
 * A pjsua2 call subclass that reports call events to the Android log. Each state change logs the
 * last reason the stack gives. Each media-state change reads the call info and walks its media
 * entries, pairing each index in the info list with the media object of the same index. Both
 * callbacks call the superclass first. A failure to read call info is logged in the first callback
 * and silently ends the second.
 */
package com.MIVEVEX.chatapp;

import android.util.Log;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsua_call_media_status;

public class MyCall extends Call {
	public static final String TAG = "MyCall";

	public MyCall(Account acc) {
		super(acc);
	}

	 /**
	  * Logs the last reason reported for the call's state change.
	  *
	  * @param prm		Callback parameters.
	  */
    public void onCallState(OnCallStateParam prm)
    {
    	super.onCallState(prm);
    	
    	try {
			CallInfo info = getInfo();
			String errInfo = info.getLastReason();
			Log.e(TAG,errInfo);
		} catch (Exception e) {
	    	Log.e(TAG,e.getMessage());
		}
    }
        
	 /**
	  * Walks the call's media when its media state has changed.
	  * 
	  * @param prm	Callback parameters.
	  */
    public void onCallMediaState(OnCallMediaStateParam prm)
    {
    	super.onCallMediaState(prm);
    	
    	CallInfo ci;
    	try {
    		ci = getInfo();
    	}
		 catch (Exception e) {
			return;
		}
    	
    	Log.e(TAG,"onCallMediaState");
    	
	    for (int i=0; i<ci.getMedia().size(); i++) {
	    	
	    	Log.e(TAG,"Inside Media");
	    	
			Media m = getMedia(i);
			CallMediaInfo cmi = ci.getMedia().get(i);
			if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && m != null) {

			    if (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
			    }
			}
    	}
    }
}
