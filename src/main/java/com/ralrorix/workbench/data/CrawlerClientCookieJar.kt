/*
 * Keeps cookies in memory as name-to-value pairs per exact response host and attributes such as
 * expiry are dropped.
 */
package com.ralrorix.workbench.data

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

private class CrawlerClientCookieJar : CookieJar {
	private val cookiesByHost: MutableMap<String, MutableMap<String, String>> = mutableMapOf()

	override fun saveFromResponse(
		url: HttpUrl,
		cookies: List<Cookie>,
	) {
		val host = url.host
		val bucket = cookiesByHost.getOrPut(host) { mutableMapOf() }
		// A cookie whose name repeats on that host replaces the old value.
		cookies.forEach { cookie -> bucket[cookie.name] = cookie.value }
	}

	override fun loadForRequest(url: HttpUrl): List<Cookie> {
		val hostCookies = mutableListOf<Cookie>()
		for ((domain, cookieMap) in cookiesByHost) {
			// Cookies stored for "example.com" are also sent to "api.example.com", rebuilt with
			// that stored domain and path "/".
			if (url.host == domain || url.host.endsWith(".$domain")) {
				cookieMap.forEach { (name, value) ->
					hostCookies +=
						Cookie.Builder()
							.domain(domain)
							.path("/")
							.name(name)
							.value(value)
							.build()
				}
			}
		}
		return hostCookies
	}
}
