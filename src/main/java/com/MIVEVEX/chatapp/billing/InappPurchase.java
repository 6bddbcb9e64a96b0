package com.MIVEVEX.chatapp.billing;

import com.MIVEVEX.chatapp.netResponse.Response;

import org.apache.http.StatusLine;

/**
 * The reply of POST /billing/verify_android (NetConnection.postVerifyPurchase), which attaches its
 * status line under this name.
 */
public class InappPurchase extends Response {

	public void setStatusLine(StatusLine statusLine) {
		setHttpStatus(statusLine);
	}
}
