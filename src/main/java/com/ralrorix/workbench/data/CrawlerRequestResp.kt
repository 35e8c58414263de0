/*
 * Builds the request and runs it synchronously, so the calling thread blocks until a response
 * arrives.
 */
package com.ralrorix.workbench.data

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

private fun crawlerRequestResp(
	client: OkHttpClient,
	builder: Request.Builder,
): Response = client.newCall(builder.build()).execute()
