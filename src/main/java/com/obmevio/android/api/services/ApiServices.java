/*
 * A singleton built by init that holds one OkHttpClient with an interceptor and two Retrofit
 * instances sharing it, one per base URL. Each get*Service call creates a service from whichever
 * instance the static debug flag selects at that moment, so switching debug affects only services
 * obtained afterwards. The interceptor fills empty gameCode and token fields in the query and in
 * form bodies, then logs the URL and the response body through WGSDK. Retrofit callbacks are
 * posted to the main looper.
 */
package com.obmevio.android.api.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obmevio.android.R;
import com.obmevio.android.WGSDK;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The server's services. Base URLs are the string resources wg_api_url and wg_api_debug_url (a game
 * overrides them); the debug one is used while debug mode is on. Empty gameCode and token fields
 * (form or query) are filled from WGSDK, every request and response goes to WGSDK's request log,
 * and callbacks run on the main thread.
 */
public class ApiServices {
	private static final String[] FILLED = {"gameCode", "token"};
	private static ApiServices instance;
	/**
	 * Static so it can be set before init and survives a re-init.
	 */
	private static boolean debug;

	private final OkHttpClient client;
	private final Retrofit releaseApi, debugApi;

	private ApiServices(Context context) {
		// Both Retrofit instances and RequestCache's replay share this one client, so every
		// request passes through intercept.
		client = new OkHttpClient.Builder().addInterceptor(ApiServices::intercept).build();
		releaseApi = build(context.getString(R.string.wg_api_url));
		debugApi = build(context.getString(R.string.wg_api_debug_url));
	}
	private Retrofit build(String baseUrl) {
		Handler main = new Handler(Looper.getMainLooper());
		// The callback executor posts to the main looper, so ApiCallback methods run on the main
		// thread.
		return new Retrofit.Builder().baseUrl(baseUrl).client(client)
				.addConverterFactory(GsonConverterFactory.create())
				.callbackExecutor(main::post).build();
	}

	public static void init(Context context) {
		// Each call replaces the instance; get returns null until the first init.
		instance = new ApiServices(context);
	}
	public static ApiServices get() {
		return instance;
	}
	/** May be called before init. */
	public static void setDebug(boolean isDebug) {
		debug = isDebug;
	}
	public static boolean isDebug() {
		return debug;
	}

	public CdnService getCdnService() {
		return create(CdnService.class);
	}
	public AccountService getAccountService() {
		return create(AccountService.class);
	}
	public GuestService getGuestService() {
		return create(GuestService.class);
	}
	public PollService getPollService() {
		return create(PollService.class);
	}
	public EventService getEventService() {
		return create(EventService.class);
	}
	public OkHttpClient client() {
		return client;
	}
	private <T> T create(Class<T> service) {
		return (debug ? debugApi : releaseApi).create(service);
	}

	private static Response intercept(Interceptor.Chain chain) throws IOException {
		Request request = chain.request();
		// Before WGSDK is initialised, requests pass through unchanged and are not logged.
		if (!WGSDK.isInit()) {
			return chain.proceed(request);
		}
		HttpUrl.Builder url = request.url().newBuilder();
		for (String name : FILLED) {
			// Only a parameter that is present with an empty value is filled; an absent one stays
			// absent. For example, ?gameCode=&x=1 gets the game code and keeps x.
			if ("".equals(request.url().queryParameter(name))) {
				url.setQueryParameter(name, value(name));
			}
		}
		RequestBody body = request.body();
		MediaType type = body == null ? null : body.contentType();
		// Only the subtype is compared, so a charset parameter on the content type does not
		// matter.
		if (type != null && "x-www-form-urlencoded".equals(type.subtype())) {
			// Works on the text, so a request replayed by RequestCache is filled as well.
			Buffer buffer = new Buffer();
			body.writeTo(buffer);
			StringBuilder form = new StringBuilder();
			for (String pair : buffer.readUtf8().split("&")) {
				for (String name : FILLED) {
					// Only an exact "name=" pair is completed, with a URL-encoded value; a pair
					// that already has a value is left as sent.
					if (pair.equals(name + "=")) {
						pair += URLEncoder.encode(value(name), "UTF-8");
					}
				}
				// Pairs are rejoined with & in their original order; an empty body yields one
				// empty pair and stays empty.
				form.append(form.length() > 0 ? "&" : "").append(pair);
			}
			body = RequestBody.create(form.toString(), type);
		}
		request = request.newBuilder().url(url.build()).method(request.method(), body).build();
		WGSDK.get().logRequest(request.url().toString());
		Response response = chain.proceed(request);
		// peekBody copies the body, so downstream code can still read the response; Long.MAX_VALUE
		// means the whole body is buffered in memory.
		WGSDK.get().logResponse(response.peekBody(Long.MAX_VALUE).string());
		return response;
	}
	private static String value(String name) {
		WGSDK sdk = WGSDK.get();
		if (name.equals("gameCode")) {
			return sdk.getGameCode();
		}
		// With no user context yet, the token is filled with an empty string.
		return sdk.getUserContext() == null ? "" : sdk.getUserContext().getAccessToken();
	}
}
