package com.MIVEVEX.chatapp.netResponse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.MIVEVEX.chatapp.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.apache.http.StatusLine;

import java.util.List;

/**
 * The reply of the REST calls (NetConnection.getX, postX, postHttps, putX, putHttps, deleteX),
 * with the HTTP status line attached: {"error": "...", "account": {...}, "balance_credit": 9,
 * "media": {"greeting"|"picture"|"video": url}, "url": "...", "messages": [...]}.
 */
public class Response {

	private String error;
	private Account account;
	@SerializedName("balance_credit")
	private int balanceCredit;
	private Media media;
	private String url;
	private List<Message> messages;
	private transient StatusLine httpStatus;

	public interface onDialogClick {
		void onClick(DialogInterface dialog);
	}

	/** The "media" object of an upload's reply: the URL of what was stored. */
	public static class Media {
		private String greeting;
		private String picture;
		private String video;

		public String getGreeting() {
			return greeting;
		}

		public String getPicture() {
			return picture;
		}

		public String getVideo() {
			return video;
		}
	}

	public Response() {
	}

	public Response(StatusLine httpStatus) {
		this.httpStatus = httpStatus;
	}

	public void setHttpStatus(StatusLine httpStatus) {
		this.httpStatus = httpStatus;
	}

	public boolean isStatusCode(int code) {
		return httpStatus != null && httpStatus.getStatusCode() == code;
	}

	/** HTTP 2xx and no error text. */
	public boolean isOK() {
		return httpStatus != null && httpStatus.getStatusCode() / 100 == 2 && !hasError();
	}

	public boolean hasError() {
		return error != null && error.length() > 0;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public Account getAccount() {
		return account;
	}

	public int getBalanceCredit() {
		return balanceCredit;
	}

	public Media getMedia() {
		return media;
	}

	public String getUrl() {
		return url;
	}

	public List<Message> getMessages() {
		return messages;
	}

	public void setMessages(List<Message> messages) {
		this.messages = messages;
	}

	/** The status line and the parsed body, error text included (callers look for "Invalid Credentials"). */
	@Override
	public String toString() {
		return httpStatus + " " + new Gson().toJson(this);
	}

	/** Shows the response's error text, or a general one when there is none. */
	public static void errorPopup(Response response, Activity activity) {
		Utils.errorPopup(response != null && response.hasError() ? response.getError() : null, activity);
	}

	public static void successPopup(String message, Activity activity, final onDialogClick onDialogClick) {
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onDialogClick.onClick(dialog);
					}
				})
				.show();
	}
}
