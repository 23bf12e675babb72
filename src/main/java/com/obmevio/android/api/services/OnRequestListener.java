package com.obmevio.android.api.services;

/**
 * Hears the request log: each request's URL and each response body.
 */
public interface OnRequestListener {
	void onRequest(String url);
	void onResponse(String response);
}
