/*
 * Builds a plain two-button alert from string resources: cancel only dismisses, and the positive
 * button opens this package's credits screen, so no state is kept in the fragment itself.
 */
package com.MIVEVEX.chatapp.billing.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.MIVEVEX.QuestChatApp.R;

/**
 * Shown instead of sending when a paying member has no credits left; offers the credits screen.
 */
public class CreditEmptyDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.credit_empty_title)
				.setMessage(R.string.credit_empty_text)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(R.string.credit_buy, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// MainActivity here is the credits screen in this same package, started
						// from the activity that hosts the dialog.
						startActivity(new Intent(getActivity(), MainActivity.class));
					}
				})
				.create();
	}
}
