package com.dalvotec.util;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

final class RetryGetCallback implements Callback {

	private final ResponseListener listener;

	private int retryCount = 0;

	RetryGetCallback(final ResponseListener listener) {
		this.listener = listener;
	}

	/**
	 * Sleeps 5 s on the OkHttp callback thread, then sends the same get again; after 3 retries of
	 * this get onFailure fires.
	 */
	@Override
	public final void onFailure(Call call, IOException e) {
		if (this.retryCount < HttpUtil.MAX_RETRY) {
			this.retryCount++;
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			call.clone().enqueue(this);
		} else {
			if (this.listener != null) {
				this.listener.onFailure();
			}
		}
	}

	@Override
	public final void onResponse(Call call, Response response) throws IOException {
		// Any response, including error status codes, counts as success.
		if (this.listener != null) {
			this.listener.onResponse(response);
		}
	}
}
