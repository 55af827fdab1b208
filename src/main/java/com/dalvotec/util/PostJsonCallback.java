/*
 * Relays the outcome of a single JSON post to a ResponseListener with no retry. The IOException
 * detail is dropped, and a null listener makes both outcomes do nothing.
 */
package com.dalvotec.util;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

final class PostJsonCallback implements Callback {
	private final ResponseListener listener;

	private HttpUtil http;
	
	PostJsonCallback(final HttpUtil http, final ResponseListener listener) {
		this.listener = listener;
	}

	@Override
	public final void onFailure(Call call, IOException e) {
		if (this.listener != null) {
			this.listener.onFailure();
		}
	}

	@Override
	public final void onResponse(Call call, Response response) throws IOException {
		if (this.listener != null) {
			this.listener.onResponse(response);
		}
	}
}
