// Stand-in for the Facebook SDK's login (not served here): nobody is ever signed in.
package com.facebook;

public interface FacebookCallback<RESULT> {

	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
