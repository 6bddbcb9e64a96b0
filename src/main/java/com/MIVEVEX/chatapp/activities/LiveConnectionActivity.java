/*
 * Connection replies arrive as LIVE_CONNECT_PROCESSED broadcasts carrying "stateResponse", and
 * onStateResponse moves the screen on from them. On ACCEPTED the requestor sends CONNECT once, on
 * CONNECTED the recipient opens the call controls, and any ending state shows its message and then
 * closes the screen. The ending and connecting flags keep the screen from reacting to the same
 * situation twice. onDestroy stops the polling, the countdown, the receiver and the phone.
 */
package com.MIVEVEX.chatapp.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.Phone;
import com.MIVEVEX.chatapp.activities.profileActivity.ProfileViewFragment;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.serverUtilities.LiveConnection;
import com.MIVEVEX.chatapp.services.StatusServiceReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A live connection with the account in the "accountParcelable" extra, shown above the controls.
 * The requestor ("requestor" true) sends the request and connects once it is accepted; the
 * recipient, opened for an incoming request, accepts or rejects it. While a connection is pending
 * or made, its state is polled through StatusServiceReceiver; once it is connected both sides
 * place the call through a Phone, and each hangs up when the connection ends.
 */
public class LiveConnectionActivity extends FragmentActivity implements ProfileViewFragment.OnDataPass,
		ProfileViewFragment.OnConfigPass {

	private static final String TAG = "LiveConnectionActivity";
	/**
	 * The receiver registered in onCreate listens for this action, matching on the string alone.
	 */
	private static final String LIVE_CONNECT_PROCESSED = "com.MIVEVEX.chatapp.intent.action.LIVE_CONNECT_PROCESSED";
	/**
	 * In milliseconds, so one poll goes out every three seconds.
	 */
	private static final long STATUS_INTERVAL = 3000;

	/**
	 * Only read here: the expired countdown cancels, and RECEIVED shows its message, only while
	 * this is true.
	 */
	public boolean isSendingRequest;

	private AccountParcelable accountParcelable;
	private boolean requestor;
	private UserProfile userProfile;
	private TextView message;
	private TextView countdown;
	private View cancel;
	private View requestContainer;
	private View liveConnectionContainer;
	private CountDownTimer countDownTimer;
	private Phone phone;
	/**
	 * Set once this side cancels or hangs up; after that onStateResponse ignores every reply, and
	 * the phone's disconnect sends nothing more.
	 */
	private boolean ending;
	/**
	 * Lets the requestor send CONNECT only for the first ACCEPTED reply, since each later poll may
	 * report ACCEPTED again.
	 */
	private boolean connecting;
	/**
	 * Runs statusPoll on the main thread, the same thread as the views and the broadcast
	 * callbacks.
	 */
	private final Handler statusHandler = new Handler(Looper.getMainLooper());
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onStateResponse(intent.getStringExtra("stateResponse"));
		}
	};

	/**
	 * Asks StatusServiceReceiver for the connection's state now and every STATUS_INTERVAL.
	 */
	private final Runnable statusPoll = new Runnable() {
		@Override
		public void run() {
			// The explicit intent reaches StatusServiceReceiver alone, carrying this user's
			// credentials and the connection's id and auth.
			Intent intent = new Intent(LiveConnectionActivity.this, StatusServiceReceiver.class);
			intent.putExtra("accountID", userProfile.accountID());
			intent.putExtra("password", userProfile.password());
			intent.putExtra("connID", accountParcelable.getConnId());
			intent.putExtra("connAuth", accountParcelable.getConnAuth());
			sendBroadcast(intent);
			// The runnable re-posts itself, so polling goes on until statusServiceStop removes it.
			statusHandler.postDelayed(this, STATUS_INTERVAL);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_connection);

		userProfile = AppData.getInstance().userProfile;
		// The other side's account; the polls, the actions and the call all read the connection's
		// id and auth from it.
		accountParcelable = getIntent().getParcelableExtra("accountParcelable");
		requestor = getIntent().getBooleanExtra("requestor", false);

		message = (TextView) findViewById(R.id.live_connection_message);
		countdown = (TextView) findViewById(R.id.live_connection_countdown);
		cancel = findViewById(R.id.live_connection_cancel);
		requestContainer = findViewById(R.id.live_connection_request_container);
		liveConnectionContainer = findViewById(R.id.live_connection_container);

		// Adding the fragment only on first creation keeps a recreated activity from stacking a
		// second copy over the one the fragment manager restores.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.live_connection_recipient_container,
					ProfileViewFragment.newInstance(this, 0, null, null, false, accountParcelable)).commit();
		}
		// Paired with unregisterReceiver in onDestroy; unregistering a receiver that was never
		// registered throws.
		registerReceiver(stateReceiver, new IntentFilter(LIVE_CONNECT_PROCESSED));

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelRequest();
			}
		});
		findViewById(R.id.live_connection_accept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestContainer.setVisibility(View.GONE);
				showReceivedMessage(getString(R.string.live_connection_connecting));
				sendAction(LiveConnection.Action.ACCEPT);
			}
		});
		findViewById(R.id.live_connection_reject).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendAction(LiveConnection.Action.REJECT);
			}
		});
		findViewById(R.id.live_connection_hangup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hanging up first sets ending, so the phone's own onDisconnect doesn't send a
				// second DISCONNECT.
				endCall();
				sendAction(LiveConnection.Action.DISCONNECT);
			}
		});
		((CompoundButton) findViewById(R.id.live_connection_mute)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// Before the call exists, phone is null and the switch does nothing, and the new
				// phone doesn't pick up the switch's state.
				if (phone != null) phone.setMuted(isChecked);
			}
		});
		((CompoundButton) findViewById(R.id.live_connection_speaker)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				if (phone != null) phone.setSpeakerPhone(isChecked);
			}
		});

		if (requestor) {
			cancel.setVisibility(View.VISIBLE);
			LiveConnection liveConnection = new LiveConnection(this, accountParcelable);
			liveConnection.setAccountID(accountParcelable.getAccountID());
			liveConnection.setAccountType(accountParcelable.getType());
			liveConnection.showProgressBar(true);
			// The requestor opens the connection with ADD, naming the other account and its type.
			liveConnection.execute(LiveConnection.Action.ADD);
		} else {
			requestContainer.setVisibility(View.VISIBLE);
			showReceivedMessage(getString(R.string.live_request_incoming, accountParcelable.getProfileName()));
			// The recipient sends ACK at once, before the user accepts or rejects.
			sendAction(LiveConnection.Action.ACK);
		}
	}

	@Override
	protected void onDestroy() {
		// Polling stops first; otherwise the handler would keep posting polls after the screen is
		// gone.
		statusServiceStop();
		if (countDownTimer != null) countDownTimer.cancel();
		unregisterReceiver(stateReceiver);
		if (phone != null) phone.stop();
		super.onDestroy();
	}

	private void sendAction(LiveConnection.Action action) {
		// Each action gets its own LiveConnection over the other account.
		new LiveConnection(this, accountParcelable).execute(action);
	}

	/**
	 * Polls the state of the connection named in accountParcelable.
	 */
	public void statusServiceStart() {
		// Removing first keeps repeated starts from running two poll chains side by side.
		statusHandler.removeCallbacks(statusPoll);
		statusHandler.post(statusPoll);
	}

	/**
	 * The connection ADD made: later actions and the polls name it.
	 */
	public void statusServiceStart(String connId, String connAuth) {
		// Stored in the parcelable's account so statusPoll, later actions and LivePhone's dial all
		// use the new connection.
		accountParcelable.getAccount().conn_id = connId;
		accountParcelable.getAccount().conn_auth = connAuth;
		statusServiceStart();
	}

	public void statusServiceStop() {
		statusHandler.removeCallbacks(statusPoll);
	}

	public void showReceivedMessage(String text) {
		message.setText(text);
	}

	/**
	 * Counts the request's time down; a request still unanswered at the end is cancelled.
	 */
	public void startCountdownTimer(int seconds) {
		if (countDownTimer != null) countDownTimer.cancel();
		// For example, 30 seconds gives a 30000 ms timer that ticks every second.
		countDownTimer = new CountDownTimer(seconds * 1000L, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Rounds up: 29400 ms left shows 30, and 400 ms left shows 1, so 0 appears only in
				// onFinish.
				countdown.setText(String.valueOf((millisUntilFinished + 999) / 1000));
			}

			@Override
			public void onFinish() {
				countdown.setText("0");
				// Only a request this side is sending is cancelled; otherwise the count just stops
				// at 0.
				if (isSendingRequest) cancelRequest();
			}
		};
		countDownTimer.start();
	}

	/**
	 * The connection is made: shows the call's controls and places the call.
	 */
	public void showLiveConnectionContainer() {
		if (countDownTimer != null) countDownTimer.cancel();
		countdown.setVisibility(View.GONE);
		cancel.setVisibility(View.GONE);
		requestContainer.setVisibility(View.GONE);
		liveConnectionContainer.setVisibility(View.VISIBLE);
		showReceivedMessage(getString(R.string.live_connection_connecting));
		// The null check keeps a repeated call from making a second phone; LivePhone dials once
		// its onReady runs.
		if (phone == null) phone = new LivePhone();
	}

	/**
	 * Shows the server's or the state's message; with finishAfter the connection is over for this
	 * screen, which closes once the user has read it.
	 */
	public void confirmState(String text, final boolean finishAfter) {
		if (finishAfter) {
			statusServiceStop();
			if (countDownTimer != null) countDownTimer.cancel();
			// endCall also sets ending, so a reply still on its way is ignored instead of opening
			// a second dialog.
			endCall();
		}
		// Not cancelable, so only OK dismisses it, and with finishAfter that press closes the
		// screen.
		new AlertDialog.Builder(this).setMessage(text).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (finishAfter) finish();
					}
				}).show();
	}

	/**
	 * Reads a STATUS reply, {"state": code}, through LiveConnection.State.
	 */
	private void onStateResponse(String stateResponse) {
		LiveConnection.State state;
		try {
			// The reply's code maps through findByInt; a code it doesn't know gives null, which is
			// dropped below.
			state = LiveConnection.State.findByInt(new JSONObject(stateResponse).getInt("state"));
		} catch (JSONException | NullPointerException e) {
			Log.e(TAG, "STATUS reply without a state: " + stateResponse);
			return;
		}
		if (state == null || isFinishing() || ending) return;
		switch (state) {
			case RECEIVED:
				if (isSendingRequest) showReceivedMessage(getString(R.string.live_request_received));
				break;
			case ACCEPTED:
				if (requestor && !connecting) {
					connecting = true;
					sendAction(LiveConnection.Action.CONNECT);
				}
				break;
			case CONNECTED:
				// Only the recipient opens the call here, and the phone check stops each later
				// CONNECTED poll from rebuilding the view.
				if (!requestor && phone == null) showLiveConnectionContainer();
				break;
			case REJECTED:
			case CANCELLED:
			case DISCONNECTED:
			case UNSUPPORTED:
			case BUSY:
			case EXPIRED:
				// The state's value indexes the live_connection_states array, so that array needs
				// a message at every ending state's value.
				confirmState(getResources().getStringArray(R.array.live_connection_states)[state.getValue()], true);
				break;
			default:
				break;
		}
	}

	private void cancelRequest() {
		// With ending set, onStateResponse ignores every later reply, CANCELLED included.
		ending = true;
		sendAction(LiveConnection.Action.CANCEL);
	}

	private void endCall() {
		ending = true;
		if (phone != null) phone.hangup();
	}

	@Override
	public void onDataPass(AccountParcelable data) {
	}

	@Override
	public void onConfigPass(ProfileActivity.ProfileActivityConfig config) {
	}

	/**
	 * Joins the connection's call as this account: the call names the connection, and its end
	 * from the other side disconnects the live connection.
	 */
	private class LivePhone extends Phone {
		LivePhone() {
			// The call is placed under this user's profile name and account ID.
			super(LiveConnectionActivity.this, userProfile.profileName(), userProfile.accountID());
		}

		@Override
		public void onReady() {
			// Dials with the id and auth the incoming request carried, or the ones
			// statusServiceStart stored.
			dial(accountParcelable.getConnId(), accountParcelable.getConnAuth());
		}

		@Override
		public void onConnect() {
			// The phone's callbacks are handed to the main thread because they touch views.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showReceivedMessage(getString(R.string.live_connection_connected));
				}
			});
		}

		@Override
		public void onDisconnect() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A call ended from the other side sends DISCONNECT once; if ending is already
					// set, this side started the end and has sent its own action.
					if (!ending && !isFinishing()) {
						ending = true;
						sendAction(LiveConnection.Action.DISCONNECT);
					}
				}
			});
		}
	}
}
