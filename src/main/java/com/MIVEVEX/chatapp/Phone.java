/*
 * Drives outgoing SIP audio calls through pjsua2. Construction loads the native library, starts
 * one endpoint with a UDP transport on a fixed port and one digest-authenticated account, then
 * calls onReady if that succeeded. dial builds a call whose callbacks turn the confirmed and
 * disconnected states into onConnect and onDisconnect, and wire call audio to the speaker and
 * microphone. A failure while starting or dialling calls stop, which tears the stack down so that
 * a later dial starts it again.
 */
package com.MIVEVEX.chatapp;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.MediaConfig;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_cred_data_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.pjsip.pjsua2.pjsua2JNI;
import org.pjsip.pjsua2.pjsua_call_media_status;

public abstract class Phone
{
	private static String SIP_USERNAME = "android";
	private static String SIP_PASSWORD = "SIP_PASSWORD_PLACEHOLDER";
	private static String SIP_PREFIX = "APP";
	private static String SIP_DOMAIN = "sip.example";
	private static String SIP_USER_AGENT = "Example-Agent/Client";
	private static String AUTH_REALM = "*";
	private static long UDP_BIND_PORT = 6066;
	
	private static final String TAG = "SIP-Phone";
	
	private int[] acc_id = new int[1];
	private State state = State.STOPPED;
	private String fullName = "";
	private String callerID = "";
	/**
	 * Holds the id returned by transportCreate; a value below 0 means no transport was made.
	 */
	private int status;
	
	private static final String THIS_FILE = "com.mivevex.phone";
    
	/**
	 * Read only inside startPhone, so a change made after construction takes effect at the next
	 * restart, such as a dial after stop.
	 */
	public int logLevel = 4;
	
	private enum State {STOPPED, STARTED, STARTING};
	private Context context;
	private Endpoint endpoint;
    private Account account;
    private Call call;
    
    public CallOpParam callOpParam;

	private AudioManager audioManager;
    
    /**
     * Called from the Phone constructor, so it runs before any subclass field initialisers or
     * constructor body have run.
     */
    public abstract void onReady();
    public abstract void onConnect();
    public abstract void onDisconnect();
    
    public void setSpeakerPhone(boolean on)
    {
    	audioManager.setSpeakerphoneOn(on);
    }
    
	public Phone(Context ctx, String fullName, String callerID)
	{
		this.context = ctx;
		
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// Loaded before startPhone, because every pjsua2 object it creates calls into this native
		// library.
		System.loadLibrary("pjsua2");
		
		this.fullName = fullName;
		this.callerID = callerID;
		
		// Construction starts the stack at once, so creating a Phone does native initialisation
		// and binds the UDP port; a started phone then reports onReady.
		startPhone();
		if (state == State.STARTED)
			onReady();
	}
	
	private void startPhone()
	{
		if (state == State.STARTED) {
			Log.e(TAG,"Phone is already started");
		}
		else if (state == State.STARTING) {
			Log.e(TAG,"Phone is already starting");
		}
		
	    try {
	        // Create Endpoint
			endpoint = new Endpoint();
			// The pjsua2 order is libCreate, libInit with the config, transport creation, then
			// libStart; the account is created only after the library has started.
			endpoint.libCreate();
			
	        // Create default configuration	        
	        EpConfig epConfig = new EpConfig();
	        // for logging...
	        LogConfig log = new LogConfig();
	        log.setLevel(logLevel);
	        log.setConsoleLevel(logLevel);
	        epConfig.setLogConfig(log);

	        // for audio...
	        MediaConfig mediaConfig = new MediaConfig();
	        // A negative auto-close time keeps the sound device open while idle, and turning VAD
	        // off keeps audio frames flowing through silence.
	        mediaConfig.setSndAutoCloseTime(-1);
	        mediaConfig.setNoVad(true);
	        epConfig.setMedConfig(mediaConfig);
	        
	        // Initialize PJSUA2 runtime
	        endpoint.libInit(epConfig);
	        
	        // Create UDP transport
	        TransportConfig tp_cfg = new TransportConfig();
	        // The port is fixed, so a second started Phone or another socket on this port makes
	        // transport creation fail, and the phone then stays stopped.
	        tp_cfg.setPort(UDP_BIND_PORT);
	        pjsip_transport_type_e tp_type = pjsip_transport_type_e.PJSIP_TRANSPORT_UDP;
	        status = endpoint.transportCreate(tp_type, tp_cfg);
	        
	        // transportCreate returns the new transport's id; an id below 0 is no transport, so the
	        // stack is torn down and the method returns without marking the phone STARTED.
	        if (status < 0) {
	        	stop();
	        	Log.e(TAG,"Unable to create UDP Transport");
	        	return;
	        }
	        
	        // Start library
	        endpoint.libStart();

	        // Configure an AccountConfig
	        AccountConfig accCfg = new AccountConfig();
	        // For fullName Desk and callerID 42 this gives "Desk" <sip:42@…>, with SIP_DOMAIN
	        // after the @.
	        accCfg.setIdUri("\"" + fullName + "\" <sip:" + callerID + "@" +  SIP_DOMAIN + ">");
	        
	        // Authentication credentials
	        AuthCredInfo cred = new AuthCredInfo();
	        cred.setRealm(AUTH_REALM);
	        cred.setScheme("Digest");
	        cred.setUsername(SIP_USERNAME);
	        cred.setData(SIP_PASSWORD);
	        cred.setDataType(pjsip_cred_data_type.PJSIP_CRED_DATA_PLAIN_PASSWD.swigValue());
	        accCfg.getSipConfig().getAuthCreds().add(cred);
	        	        
	    	// Create the account
	        account = new Account();
		    account.create(accCfg);
		} catch (Exception e) {
			stop();
	    	Log.e(TAG,e.getMessage());
			return;
		}
        
	    // Reached only when every step above succeeded, so STARTED means an endpoint, a transport
	    // and an account all exist.
	    state = State.STARTED;
	}

	public void dial(String phoneNumber,String name)
	{
		// A phone stopped by an earlier failure or by stop is started again with the fullName and
		// callerID given at construction.
		if (state == State.STOPPED)
			startPhone();
		
		try {
	        CallSetting cs = new CallSetting();
	        
			cs.setAudioCount(1);
			cs.setVideoCount(0);
			cs.setFlag(0);			
			
			// Kept in the field because hangup() reuses it for the current call.
			callOpParam = new CallOpParam(true);
			callOpParam.setOpt(cs);
			
			// Each dial replaces the call field, so hangup() acts only on the latest call.
			call = new Call(account) {
				@Override
				public void onCallState(OnCallStateParam prm)
			    {
			    	try {
						CallInfo info = getInfo();						
						// Only these two invite states are acted on; the calling, early and
						// connecting states pass without any callback.
						if (info.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
							Log.e(TAG,"CONFIRMED");
							onConnect();
						}
						else if (info.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
							Log.e(TAG,"DISCONNECTED");
							onDisconnect();
							// Inside the anonymous Call this resolves to Call.hangup(CallOpParam)
							// with null, not to Phone.hangup().
							hangup(null);
						}
					} catch (Exception e) {
				    	Log.e(TAG,e.getMessage());
					}
			    }
			    
				@Override
			    public void onCallMediaState(OnCallMediaStateParam prm)
			    {
			    	try {
						CallInfo ci = getInfo();
					    for (int i=0; i<ci.getMedia().size(); i++) {
							Media m = getMedia(i);
							CallMediaInfo cmi = ci.getMedia().get(i);
							if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && m != null) {
						        if (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {

					                // The typecast gives access to the transmit and level
					                // controls. The two startTransmit calls connect call to
					                // speaker and microphone to call, so sound flows both ways.
					                AudioMedia call_audio = AudioMedia.typecastFromMedia(m);
									AudDevManager mgr = endpoint.audDevManager();
									
									// A level of 1.5 raises received and sent audio by half; 1.0
									// would leave it unchanged.
									call_audio.adjustRxLevel(1.5f);
									call_audio.adjustTxLevel(1.5f);
									
						        	call_audio.startTransmit(mgr.getPlaybackDevMedia());
						        	mgr.getCaptureDevMedia().startTransmit(call_audio);
						        }
							}
				    	}
					} catch (Exception e) {
				    	Log.e(TAG,e.getMessage());
					}				    
			    }
			};
			
		    // For phoneNumber 100 and name desk the target is <sip:APP-100-desk@…>, with
		    // SIP_DOMAIN after the @.
		    call.makeCall(String.format("<sip:%s-%s-%s@%s>",SIP_PREFIX,phoneNumber,name,SIP_DOMAIN), callOpParam);
		} catch (Exception e) {
			// Any failure tears down the whole stack, so the next dial starts it again.
			stop();
	    	Log.e(TAG,e.getMessage());
			return;
		}
	}

	public void setMuted(boolean muted)
	{
		try {
			AudDevManager mgr = endpoint.audDevManager();
			// Muting sets capture volume to 0 on the device manager; unmuting restores 100, not
			// the level in use before muting.
			if (muted)
				mgr.setInputVolume(0);
			else
				mgr.setInputVolume(100);
		} catch (Exception e) {
			Log.e(TAG,e.getMessage());
		}
	}
	
	public void hangup()
	{		
		try {
			call.hangup(callOpParam);
		} catch (Exception e) {
	    	Log.e(TAG,e.getMessage());
		}
	}
		
	/**
	 * Order: speakerphone off, hang up, delete account, destroy the library, then delete the
	 * endpoint. A hang up that fails (no call made, or the call already ended) is only logged; any
	 * other exception skips the remaining steps and leaves state as it was.
	 */
	public void stop()
	{
		try {
			AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			am.setSpeakerphoneOn(false);
			hangup();
			if (account != null)
				account.delete();
			endpoint.libDestroy();
			endpoint.delete();
			state = State.STOPPED;
		} catch (Exception e) {
	    	Log.e(TAG,e.getMessage());
		}
	}
}
