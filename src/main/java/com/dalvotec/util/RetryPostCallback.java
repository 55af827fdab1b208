package com.dalvotec.util;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

final class RetryPostCallback implements Callback {

	private final ResponseListener listener;

	private final String url;

	private final Map params;

	private HttpUtil http;

	RetryPostCallback(final HttpUtil http, final String url, final Map map, final ResponseListener listener) {
		this.http = http;
		this.url = url;
		this.params = map;
		this.listener = listener;
	}

	/**
	 * Sleeps 3 s on the OkHttp callback thread, then posts again with the same map; after 3
	 * retries the shared count resets and onFailure fires.
	 */
	@Override
	public final void onFailure(Call call, IOException e) {
		if (this.http.retryCount < 3) {
			this.http.retryCount++;
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			this.http.postJson(url, params, listener);
		} else {
			if (this.listener != null) {
				this.http.retryCount = 0;
				this.listener.onFailure();
			}
		}
	}

	@Override
	public final void onResponse(Call call, Response response) throws IOException {
		// Any response, including error status codes, counts as success and resets the retry
		// count.
		if (this.listener != null) {
			this.http.retryCount = 0;
			this.listener.onResponse(response);
		}
	}
}
