/*
 * Sends asynchronous HTTP requests through OkHttp, creating a new client for each request, and
 * reports each outcome to a ResponseListener. The public get and postJson attach retry callbacks;
 * the private variants use single-shot callbacks. JSON bodies are built from a Map through
 * JsonUtil.map2JsonString.
 */
package com.dalvotec.util;

import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpUtil {

	private static final HttpUtil instance = new HttpUtil();
	/**
	 * Shared with RetryGetCallback and RetryPostCallback, so a failing call is sent at most 1 + 3
	 * = 4 times before onFailure fires.
	 */
	static final int MAX_RETRY = 3;
	
	private HttpUtil() {
		
	}

	/**
	 * Get http instance
	 * @return
	 */
	public static HttpUtil getInstance() {
		return instance;
	}
	
	private void getNoRetry(final String url, final ResponseListener listener) {
		final Call call = buildGetCall(url);
		
		call.enqueue(new GetCallback(this, listener));
	}
	
	/**
	 * Get with retry
	 * @param url
	 * @param listener
	 */
	public final void get(final String url, final ResponseListener listener) {
		final Call call = buildGetCall(url);
		
		// The retry callback resends clones of this call, so only transport failures are retried.
		// Any HTTP response, even one with an error status, goes straight to the listener.
		call.enqueue(new RetryGetCallback(listener));
	}
	
	private static Call buildGetCall(final String url) {
		final OkHttpClient client = new OkHttpClient();
		final Request request = new Request.Builder()
				.url(url)
				.build();
		return client.newCall(request);
	}
	
	private void postJsonNoRetry(final String url, final Map map, final ResponseListener listener) {
		final OkHttpClient client = new OkHttpClient();
		final Request request = buildPostJsonRequest(url, map);
		// A map that cannot become valid JSON fails at once on the caller's thread, before any
		// request is made.
		if (request == null) {
			if (listener != null) {
				listener.onFailure();
			}
			return;
		}
		final Call call = client.newCall(request);
		
		call.enqueue(new PostJsonCallback(this, listener));
	}
	
	private Request buildPostJsonRequest(final String url, final Map map) {
		JSONObject jReqObject = null;
		try {
			// Round-trips the map through a JSON string. For example, a key "id" with the value 5
			// gives {"id":5}. A parse failure returns null.
			jReqObject = new JSONObject(JsonUtil.map2JsonString(map));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		Logger.log("OKHttpRequestUtil getRequestPostJson", jReqObject.toString());

		final RequestBody body = RequestBody.create(jsonType, jReqObject.toString());
		return new Request.Builder().url(url).post(body)
				.addHeader("content-type", "application/json; charset=utf-8").build();
	}
	
	/**
	 * Post json request
	 * @param url
	 * @param map
	 * @param listener
	 */
	public final void postJson(final String url, final Map map, final ResponseListener listener) {
		final OkHttpClient client = new OkHttpClient();
		final Request request = buildPostJsonRequest(url, map);
		if (request == null) {
			if (listener != null) {
				listener.onFailure();
			}
			return;
		}
		Call call = client.newCall(request);
		call.enqueue(new RetryPostCallback(listener));
	}

	private void postForm(final String url, final Map map, final ResponseListener listener) {
		final OkHttpClient client = new OkHttpClient();
		final FormBody.Builder formBody = new FormBody.Builder();
		// 遍历map，将Key,Value数据一一添加进body
		final Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			final Map.Entry<String, String> entry = iterator.next();
			formBody.add(entry.getKey(), entry.getValue());
		}

		final RequestBody requestBody = formBody.build();

		final Request request = new Request.Builder().url(url)
				.post(requestBody).build();
		client.newCall(request).enqueue(new FormCallback(this, listener));
	}
	
	/**
	 * An instance field, set when the singleton is constructed, so it is ready before any request
	 * builds a body.
	 */
	private MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
}
