package com.MIVEVEX.chatapp.activities.liveChatActivity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.nineoldandroids.view.ViewHelper;

/**
 * Root of a live chat profile card. The pager shrinks the cards beside the current one and grows
 * the card coming in, both ways at once.
 */
public class LiveChatLayout extends LinearLayout {

	public LiveChatLayout(Context context) {
		super(context);
	}

	public LiveChatLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScaleBoth(float scale) {
		ViewHelper.setScaleX(this, scale);
		ViewHelper.setScaleY(this, scale);
	}
}
