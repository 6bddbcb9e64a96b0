/*
 * Shows a single web page: on creation it inflates the web view layout and loads the site's fixed
 * start address into it.
 */
package com.MIVEVEX.chatapp.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.MIVEVEX.QuestChatApp.R;

public class WebViewActivity extends Activity {
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		webView = (WebView)findViewById(R.id.webview);
		webView.loadUrl("http://www.chatsite.example/");
	}
}
