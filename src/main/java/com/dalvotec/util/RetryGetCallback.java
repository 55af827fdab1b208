package com.dalvotec.util;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

final class RetryGetCallback implements Callback {

	private final String url;

	private final ResponseListener listener;

	private HttpUtil http;

	RetryGetCallback(final HttpUtil http, final String url, final ResponseListener listener) {
		this.http = http;
		this.url = url;
		this.listener = listener;
	}

	/**
	 * Sleeps 5 s on the OkHttp callback thread, then starts a fresh get; after 3 retries the
	 * shared count resets and onFailure fires.
	 */
	@Override
	public final void onFailure(Call call, IOException e) {
		if (this.http.retryCount < 3) {
			this.http.retryCount++;
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			this.http.get(url, listener);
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
