/*
 * Fetches a version JSON file and compares dot-separated version strings. check runs the blocking
 * HTTP call on the IO dispatcher. It turns a non-200 status, a blank body, a network failure or
 * unparseable JSON into null. Otherwise it returns an UpdateInfo whose absent fields stay empty or
 * false.
 */
package com.ralrorix.workbench.data

import android.util.Log

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

object UpdateChecker {
    // The system property ralrorix.update.url points the check at another server.
    val VERSION_JSON_URL: String = System.getProperty("ralrorix.update.url", "https://updates.example/app/version.json")

    /**
     * A new client is built on every call, with 30-second connect, read and write timeouts.
     */
    private fun client() = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    data class UpdateInfo(
        val latest: String = "",
        val minimum: String = "",
        val force: Boolean = false,
        val downloadUrl: String = "",
        val note: String = "",
    ) {
        // A reply without a usable latest field still produces a non-null UpdateInfo, but exists
        // is false.
        val exists: Boolean get() = latest.isNotBlank()
    }

    // 失败或无有效内容时返回 null
    suspend fun check(): UpdateInfo? = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url(VERSION_JSON_URL).build()
            client().newCall(req).execute().use { resp ->
                val txt = resp.body?.string() ?: ""
                // The body is read before the status check, so the error log includes whatever
                // text the server sent.
                if (resp.code != 200 || txt.isBlank()) {
                    Log.e("UpdateChecker", "HTTP ${resp.code} or empty text: $txt")
                    // Returns from the whole withContext block; use still closes the response on
                    // the way out.
                    return@withContext null
                }
                // Text that is not a JSON object throws here and ends in the catch below as null.
                val j = JSONObject(txt)
                UpdateInfo(
                    latest = j.optString("latest"),
                    minimum = j.optString("minimum"),
                    force = j.optBoolean("force", false),
                    downloadUrl = j.optString("downloadUrl"),
                    note = j.optString("note"),
                )
            }
        } catch (e: Exception) {
            Log.e("UpdateChecker", "Check failed", e)
            null
        }
    }

    /**
     * Returns true when version a is equal to or newer than b. For example, with "1.10" and "1.9":
     * 1 equals 1, then 10 > 9, so the result is true. "1.2" and "1.2.0" are padded to the same
     * length and come out equal, which also gives true. A part that is not a number, such as "2b",
     * counts as 0.
     */
    fun atLeast(a: String, b: String): Boolean {
        val A = a.split(".").map { it.toIntOrNull() ?: 0 }.toMutableList()
        val B = b.split(".").map { it.toIntOrNull() ?: 0 }.toMutableList()
        while (A.size < B.size) A.add(0)
        while (B.size < A.size) B.add(0)
        for (i in A.indices) {
            if (A[i] > B[i]) return true
            if (A[i] < B[i]) return false
        }
        return true
    }
}
