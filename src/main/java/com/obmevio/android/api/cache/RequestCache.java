/*
 * Persists okhttp requests as files so they can be resent until the server accepts them. store
 * writes a request, and delete removes it by its tag once the caller knows it arrived. load reads
 * each file back, rebuilds the request and enqueues it on the shared ApiServices client, deleting
 * the file only on an OK status. Because files are named by tag, storing a second request with the
 * same tag replaces the first.
 */
package com.obmevio.android.api.cache;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.obmevio.android.WGSDK;
import com.obmevio.android.api.response.BaseResponse;
import com.obmevio.android.api.services.ApiServices;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Keeps requests that must reach the server (the pay events) on disk until the server has them:
 * one file per request in files/request_cache, named by the request's String tag, holding method,
 * url, content type and body, one per line.
 */
public class RequestCache {
	private final File dir;

	public RequestCache(Context context) {
		dir = new File(context.getFilesDir(), "request_cache");
	}

	public void store(Request request) {
		try {
			String type = "", body = "";
			if (request.body() != null) {
				Buffer buffer = new Buffer();
				request.body().writeTo(buffer);
				type = String.valueOf(request.body().contentType());
				body = buffer.readUtf8();
			}
			dir.mkdirs();
			try (BufferedSink sink = Okio.buffer(Okio.sink(new File(dir, request.tag(String.class))))) {
				// The body goes last so it may contain newlines itself; load splits with a limit
				// of 4, so "POST\nurl\ntype\na\nb" comes back with body "a\nb".
				sink.writeUtf8(request.method() + "\n" + request.url() + "\n" + type + "\n" + body);
			}
		} catch (IOException e) {
			// On a write failure the error is only logged and nothing is kept.
			Log.e(WGSDK.TAG, "store request failed", e);
		}
	}
	public void delete(Object tag) {
		new File(dir, String.valueOf(tag)).delete();
	}

	/** Sends every kept request again; each answered with an OK status is dropped. */
	public void load() {
		for (final File file : files()) {
			String[] lines;
			try (BufferedSource source = Okio.buffer(Okio.source(file))) {
				lines = source.readUtf8().split("\n", 4);
			} catch (IOException e) {
				// An unreadable file is skipped and stays on disk for the next load.
				continue;
			}
			// An empty type line means the stored request had no body, so it is rebuilt without
			// one.
			RequestBody body = lines[2].isEmpty() ? null : RequestBody.create(lines[3], MediaType.parse(lines[2]));
			Request request = new Request.Builder().url(lines[1]).method(lines[0], body).build();
			// The replay uses ApiServices' client, so its interceptor fills empty gameCode and
			// token fields just as for a first send.
			ApiServices.get().client().newCall(request).enqueue(new Callback() {
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					try {
						BaseResponse base = new Gson().fromJson(response.body().string(), BaseResponse.class);
						// Any other status, or a body Gson cannot parse (a RuntimeException,
						// logged below), keeps the file for a later load.
						if (base != null && base.getStatus() == BaseResponse.RESPONSE.OK.ordinal()) {
							file.delete();
						}
					} catch (RuntimeException e) {
						Log.e(WGSDK.TAG, "cached request answered badly", e);
					}
				}
				@Override
				public void onFailure(Call call, IOException e) {
					// A network failure keeps the file for a later load.
					Log.e(WGSDK.TAG, "cached request failed", e);
				}
			});
		}
	}
	public void clear() {
		for (File file : files()) {
			file.delete();
		}
	}
	public boolean hasPurchaseCache() {
		return files().length > 0;
	}
	private File[] files() {
		File[] files = dir.listFiles();
		// listFiles gives null when the directory does not exist yet, so empty is returned
		// instead.
		return files == null ? new File[0] : files;
	}
}
