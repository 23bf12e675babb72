/*
 * Game-side hook that receives a bind request together with its callback.
 */
package com.obmevio.android.home.bind;

public interface BindAccountListener {
	void onBindAccount(String type, String userId, String userPic, BindResultCallback callback);
}
