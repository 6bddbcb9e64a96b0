/*
 * Callers set the message and the positive action before showing the dialog; onCreateDialog reads
 * both fields when it builds the alert, with a lone checkbox as its custom view.
 */
package com.MIVEVEX.chatapp.billing.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;

/**
 * Asks before something that costs credits is sent. OK runs the action given to
 * setOnPositiveClick; "Don't show this again" turns the warning off (UserProfile's
 * showCreditUseWarning).
 */
public class CreditUseWarning extends DialogFragment {

	public interface OnPositiveClick {
		void onClick();
	}

	/**
	 * A string resource id, defaulting to the general warning text when setContentText is never
	 * called.
	 */
	private int contentText = R.string.credit_use_warning;
	/**
	 * May stay null; OK then only dismisses, though it still saves the checkbox.
	 */
	private OnPositiveClick onPositiveClick;

	public void setContentText(int contentText) {
		this.contentText = contentText;
	}

	public void setOnPositiveClick(OnPositiveClick onPositiveClick) {
		this.onPositiveClick = onPositiveClick;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final CheckBox dontShowAgain = new CheckBox(getActivity());
		dontShowAgain.setText(R.string.credit_use_warning_dont_show);
		return new AlertDialog.Builder(getActivity())
				.setMessage(contentText)
				.setView(dontShowAgain)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the OK button saves the choice, so ticking the box and then
						// cancelling leaves the warning on. The setting is written before the
						// action runs.
						if (dontShowAgain.isChecked()) {
							AppData.getInstance().userProfile.setBooleanForKey("showCreditUseWarning", false);
						}
						if (onPositiveClick != null) {
							onPositiveClick.onClick();
						}
					}
				})
				.create();
	}
}
