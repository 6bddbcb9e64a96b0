/*
 * Sends a block or unblock request for one account on a background thread and handles the outcome
 * on the UI thread. The add flag fixes the HTTP method in the constructor: a block posts a
 * multipart form to the blocked list, optionally flagging a phone-guys account or attaching a
 * report, while an unblock deletes by user id. On an OK response onPostExecute toggles the
 * fragment's blocked flag and, for a block, drops matching inbox entries and closes a profile
 * opened from the inbox before showing a toast. The task can serve as a dialog button handler, and
 * callers can hook completion through OnPostExecuteListener.
 */
package com.MIVEVEX.chatapp.activities.profileActivity;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.ProfileActivity;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.MIVEVEX.chatapp.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

public class DoProfileBlock extends AsyncTask<Void, Void, Response> implements
		DialogInterface.OnClickListener {
	protected OnPostExecuteListener onPostExecuteListener;
	/**
	 * POST when blocking, DELETE when unblocking; each constructor sets it from add.
	 */
	private String method="";
	private static final String POST="POST";
	private static final String DELETE="DELETE";

	private AccountParcelable accountParcelable;
	/**
	 * Optional control re-enabled when the request finishes; only the first constructor sets it.
	 */
	private View myView;
	private boolean add;
	private String TAG="DoProfileBlock";
	private ProfileActivity profileActivity;
	private ProfileViewFragment profileViewFragment;
   /**
    * The report fields only travel with a block (POST) request; the delete path ignores them.
    */
   private boolean reportUser;
   private String reportMessageUrl;

	public DoProfileBlock(ProfileActivity profileActivity, AccountParcelable ap, View view,
			boolean add) {
		this.accountParcelable = ap;
		this.myView = view;
		this.add = add;
		this.method = (add) ? POST : DELETE;
		this.profileActivity = profileActivity;
	}
	
	public DoProfileBlock(ProfileActivity profileActivity, AccountParcelable ap,
			boolean add) {
		this.accountParcelable = ap;
		this.myView = null;
		this.add = add;
		this.method = (add) ? POST : DELETE;
		this.profileActivity = profileActivity;
	}
	
	/**
	 * Used from a fragment: the activity is taken from the fragment's getActivity() once the
	 * result arrives.
	 */
	public DoProfileBlock(ProfileViewFragment profileViewFragment, AccountParcelable ap,
			boolean add) {
		this.accountParcelable = ap;
		this.myView = null;
		this.add = add;
		this.method = (add) ? POST : DELETE;
		this.profileActivity = null;
		this.profileViewFragment = profileViewFragment;
	}
	
	/**
	 * Leaves the activity and fragment unset, so onPostExecute has no view to re-enable and no
	 * fragment flag to toggle.
	 */
	public DoProfileBlock(AccountParcelable ap, boolean add) {
		this.accountParcelable = ap;
		this.myView = null;
		this.add = add;
		this.method = (add) ? POST : DELETE;
	}


	@Override
	protected Response doInBackground(Void... voids) {
		NetConnection n = NetConnection.getInstance();
		
		// The account ID must parse as an int; it is converted and turned back into a string, so
		// "0042" is sent as "42".
		int user_id = Integer.parseInt(this.accountParcelable.getAccountID());
		
		// Block and unblock target the same blocked-list path; only the method differs.
		String uri = "/list/" + NetResponse.GetUserDataType.BLOCKED.getValue();

		String user_idString = Integer.toString(user_id);

		String user_profile_id = "user_id";
		
		
		if (this.method.equals(POST)) {
		    MultipartEntity reqEntity = new MultipartEntity();

                     try {
                        // The form always carries user_id; ivr, report and report_message are
                        // added only for a phone-guys account, a set greeting-report flag, or a
                        // non-empty message URL.
                        reqEntity.addPart(user_profile_id,new StringBody(user_idString));

                         if (this.accountParcelable.isPhoneGuys()) {
							reqEntity.addPart("ivr",new StringBody("1"));
	                     }

                         if (this.reportUser) {
                             reqEntity.addPart("report",new StringBody("1"));
                         }

                        if (!TextUtils.isEmpty(this.reportMessageUrl)) {
                            reqEntity.addPart("report_message", new StringBody(reportMessageUrl));
                        }

                         return n.postX(uri, reqEntity, "http://api.example");
                     }catch(Exception e) {
                         Log.e(TAG, "exception: ", e);
                         return null;
                     }
		}

        // -----------------------------------------
        // Delete block user
        // -----------------------------------------
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
 
        // Unblocking sends only user_id as a name-value pair; report and phone-guys fields are not
        // sent.
        nameValuePairs.add(new BasicNameValuePair(user_profile_id, user_idString));
        
        return n.deleteX(uri, nameValuePairs);

	}

	@Override
	protected void onPostExecute(Response result) {
		
		// The view is re-enabled whatever the outcome, including a null result.
		if (this.myView != null) {
			this.myView.setEnabled(true);
		}

		if (result != null) {

			try {
				
				// A fragment-built task has no activity until now, so the fragment must still be
				// attached when the result arrives.
				if(this.profileActivity == null) {
					this.profileActivity = (ProfileActivity) this.profileViewFragment.getActivity();
				}
				
				// Only an OK response changes state or shows a message; any exception while
				// handling it is printed and ignored.
				if (result.isOK()) {

					// The fragment's blocked flag is flipped from its current value, not set from
					// add. A task built from the activity has no fragment to flip.
					if (this.profileViewFragment != null) {
						if (this.profileViewFragment.getThisProfileIsBlocked()) {
							this.profileViewFragment.setThisProfileIsBlocked(false);
						}
						else {
							this.profileViewFragment.setThisProfileIsBlocked(true);
						}
					}
					
                     String message;

                    if (add) {
                        message = String.format("%s blocked", this.accountParcelable.getProfileName());

                        // remove the inbox item for this user. (The inbox could be null).
                        NetResponse.Account a = Utils.createAccountFromAccountParcelable(this.accountParcelable);

                        // Only inbox entries of type 1 whose account id equals the blocked
                        // account's are removed, using the iterator's remove so the walk does not
                        // throw ConcurrentModificationException. Blocking account 42 removes a
                        // type-1 entry for 42 but keeps a type-2 entry for 42.
                        LinkedList<NetResponse.Account> inboxAccounts = ((MyApplication)this.profileActivity.getApplication()).getInboxItems();
                        if(inboxAccounts != null) {
                            Iterator<NetResponse.Account> itr = inboxAccounts.iterator();
                            while(itr.hasNext()) {
                                NetResponse.Account inboxAccount =  itr.next();
                                if(inboxAccount.getInboxType() == 1) {
                                    if(inboxAccount.getAccount_id() != null && inboxAccount.getAccount_id().equals( a.getAccount_id() )) {
                                        itr.remove();
                                    }
                                }
                            }
                        }

                        // A profile opened from the inbox is finished after a block, with a
                        // push-right transition.
                        if(this.profileActivity != null && this.profileActivity.isLaunchedFromInbox) {
                            // If launched from inbox, collapse the ProfileActivity
                            this.profileActivity.finish();
                            this.profileActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                        }
                    }
                    else {
                        message = "Profile unblocked";
                    }

                    Utils.toast(message, this.profileActivity);

				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The completion listener runs for every non-null result, OK or not, even after an
			// exception above.
			if(this.onPostExecuteListener != null) {
				this.onPostExecuteListener.onFinish();
			}
			
			
		}
		
	}
	public void setOnPostExecuteListener(OnPostExecuteListener onPostExecuteListener){
		this.onPostExecuteListener = onPostExecuteListener;	
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// As a dialog button handler it starts the task, then dismisses the dialog; an AsyncTask
		// runs only once, so a second click on the same instance throws.
		execute();
		
		if (dialog != null) {
			dialog.dismiss();
		}

	}

    /**
     * Must be set before execute; it only affects block requests.
     */
    public void reportGreeting(boolean reportUser) {
        this.reportUser = reportUser;
    }

    public void reportMessage(String reportMessageUrl) {
        // The two reports are exclusive: calling this after reportGreeting(true) throws
        // IllegalStateException.
        if(reportUser) {
            throw new IllegalStateException("Report greeting flag cannot be true while reporting a message");
        }
        else {
            this.reportMessageUrl = reportMessageUrl;
        }
    }

    public interface OnPostExecuteListener{
		public void onFinish();
	}
	
}
