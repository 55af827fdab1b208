/*
 * Callback pair for HTTP results: a response, or a failure that carries no detail.
 */
package com.dalvotec.util;

import okhttp3.Response;

public interface ResponseListener {
	void onResponse(final Response response);
	void onFailure();
}
