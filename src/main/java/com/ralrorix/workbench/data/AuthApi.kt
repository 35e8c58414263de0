/*
 * Wraps the remote auth service's HTTP endpoints as suspend functions that run blocking OkHttp
 * calls on Dispatchers.IO. register, resetPassword and login take a raw server string, fall back
 * to DEFAULT_SERVER when it is empty, and post JSON bodies. login builds the AuthInfo whose server
 * and token fetchMe and syncProductSeries later reuse for Bearer requests. Each call counts as
 * successful only on HTTP 200 with a JSON body whose success flag is true, and turns exceptions
 * into a failure result, an unchanged AuthInfo, or nothing at all instead of throwing.
 */
package com.ralrorix.workbench.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// 线上 auth 服务（登录 / 注册 / 重置密码 / me / 同步产品系列）
// token 来自登录返回，后续接口用它做 Bearer。
object AuthApi {
    /**
     * Media type shared by every POST body built below.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()
    // The system property ralrorix.auth.server points every auth call at another server.
    val DEFAULT_SERVER: String = System.getProperty("ralrorix.auth.server", "https://auth.example")

    /**
     * Builds a fresh client on every call, with a 15 s connect timeout and a 20 s read timeout.
     */
    fun client(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * When ok is false, login leaves auth null; on success message is empty.
     */
    data class LoginResult(val ok: Boolean, val auth: AuthInfo?, val message: String)

    // 注册：POST /api/auth/register  body { account, password }，返回 { success, message }
    data class RegisterResult(val ok: Boolean, val message: String)
    suspend fun register(serverRaw: String, account: String, password: String): RegisterResult = withContext(Dispatchers.IO) {
        val server = (serverRaw.ifEmpty { DEFAULT_SERVER }).trimEnd('/')
        try {
            val body = JSONObject().put("account", account).put("password", password).toString()
                .toRequestBody(JSON)
            val req = Request.Builder().url("$server/api/auth/register").post(body).build()
            client().newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // A body that is not JSON, such as an HTML error page, gives null here, so ok is
                // false and the message falls back to the status code.
                val j = try { JSONObject(text) } catch (e: Exception) { null }
                val ok = resp.code == 200 && j != null && j.optBoolean("success", false)
                // The server's message wins even on success; a success without one gives "", and
                // any other case gives the status code, e.g. "500".
                val msg = when {
                    j != null && j.has("message") -> j.optString("message")
                    ok -> ""
                    else -> "${resp.code}"
                }
                RegisterResult(ok, msg)
            }
        } catch (e: Exception) {
            // Network and timeout failures land here; a null exception message becomes the text
            // "null".
            RegisterResult(false, "${e.message}")
        }
    }

    // 重置密码：POST /api/auth/reset-password  body { account, password }，返回 { success, message }
    data class ResetResult(val ok: Boolean, val message: String)
    /**
     * Same flow as register, but the new password is sent under the "password" key.
     */
    suspend fun resetPassword(serverRaw: String, account: String, newPassword: String): ResetResult = withContext(Dispatchers.IO) {
        val server = (serverRaw.ifEmpty { DEFAULT_SERVER }).trimEnd('/')
        try {
            val body = JSONObject().put("account", account).put("password", newPassword).toString()
                .toRequestBody(JSON)
            val req = Request.Builder().url("$server/api/auth/reset-password").post(body).build()
            client().newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                val j = try { JSONObject(text) } catch (e: Exception) { null }
                val ok = resp.code == 200 && j != null && j.optBoolean("success", false)
                val msg = when {
                    j != null && j.has("message") -> j.optString("message")
                    // Default success text used when the server sends no message.
                    ok -> "密码重置成功"
                    else -> "${resp.code}"
                }
                ResetResult(ok, msg)
            }
        } catch (e: Exception) {
            ResetResult(false, "${e.message}")
        }
    }

    suspend fun login(serverRaw: String, account: String, password: String): LoginResult = withContext(Dispatchers.IO) {
        val server = (serverRaw.ifEmpty { DEFAULT_SERVER }).trimEnd('/')
        try {
            val body = JSONObject().put("account", account).put("password", password).put("remember", true).toString()
                .toRequestBody(JSON)
            val req = Request.Builder().url("$server/api/auth/login").post(body).build()
            client().newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                val j = try { JSONObject(text) } catch (e: Exception) { null }
                if (resp.code == 200 && j != null && j.optBoolean("success", false)) {
                    val data = j.optJSONObject("data")
                    // optString returns "" for missing keys and a missing user makes these lookups
                    // null, so firstNonEmpty skips them and the token falls through to the data or
                    // top-level fields, then to the account string.
                    val user = data?.optJSONObject("user")
                    // token 可能在多个位置：data.user.token / data.token / data.access_token / 顶层 token
                    val token = firstNonEmpty(
                        user?.optString("token"),
                        data?.optString("token"),
                        data?.optString("access_token"),
                        j.optString("token"),
                        account // 兜底：用账号作为 token
                    )
                    // Name order: user.name, user.username, data.name, top-level name, then the
                    // account string.
                    val name = firstNonEmpty(user?.optString("name"), user?.optString("username"), data?.optString("name"), j.optString("name"), account)
                    // user.username is preferred over data.account here.
                    val acc = firstNonEmpty(user?.optString("account"), user?.optString("username"), data?.optString("account"), account)
                    // Stores the already-normalised server, which fetchMe and syncProductSeries
                    // use without trimming or a default.
                    LoginResult(true, AuthInfo(token, name, acc, server), "")
                } else {
                    // Failure text order: message, then error, then the status code.
                    val msg = when {
                        j != null && j.has("message") -> j.optString("message")
                        j != null && j.has("error") -> j.optString("error")
                        else -> "${resp.code}"
                    }
                    LoginResult(false, null, msg)
                }
            }
        } catch (e: Exception) {
            // Exceptions give a failed result with no AuthInfo instead of propagating.
            LoginResult(false, null, "${e.message}")
        }
    }

    // 校验/刷新用户信息：GET /api/auth/me（带 Bearer token）
    suspend fun fetchMe(auth: AuthInfo): AuthInfo = withContext(Dispatchers.IO) {
        try {
            // Uses auth.server as stored, with no DEFAULT_SERVER fallback.
            val req = Request.Builder().url("${auth.server}/api/auth/me")
                .header("Authorization", "Bearer ${auth.token}")
                .build()
            client().newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                val j = try { JSONObject(text) } catch (e: Exception) { null }
                if (resp.code == 200 && j != null && j.optBoolean("success", false)) {
                    val d = j.optJSONObject("data")
                    // Accepts the user either nested under data.user or flat inside data.
                    val u = d?.optJSONObject("user") ?: d
                    // The token and server are kept, and only username and account are refreshed,
                    // each falling back to its current value when the response has none.
                    auth.copy(
                        username = firstNonEmpty(u?.optString("name"), u?.optString("username"), auth.username),
                        account = firstNonEmpty(u?.optString("account"), u?.optString("username"), auth.account)
                    )
                } else auth // /me 失败时保持原信息
            }
        } catch (e: Exception) { auth }
    }

    // 同步产品系列：GET /api/product-series（带 Bearer token）
    // 响应 { success, data: [...] } 或 data 为对象含数组；映射为 ProductSeries
    suspend fun syncProductSeries(auth: AuthInfo, onResult: (List<ProductSeries>) -> Unit) = withContext(Dispatchers.IO) {
        // onResult runs on the IO dispatcher thread and only for a non-empty list; errors,
        // non-success replies and empty lists never invoke it.
        try {
            val req = Request.Builder().url("${auth.server}/api/product-series")
                .header("Authorization", "Bearer ${auth.token}")
                .build()
            client().newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                val j = try { JSONObject(text) } catch (e: Exception) { null }
                if (resp.code == 200 && j != null && j.optBoolean("success", false)) {
                    val data = j.optJSONObject("data")
                    // 数组在 data 里（data.products / data.list / data.items / data.productSeries / data 自身是数组）
                    val arr: JSONArray = when {
                        // Keys are tried in this order and the first present one wins, even if a
                        // later key also exists.
                        data != null && data.has("products") -> data.optJSONArray("products")
                        data != null && data.has("list") -> data.optJSONArray("list")
                        data != null && data.has("items") -> data.optJSONArray("items")
                        data != null && data.has("productSeries") -> data.optJSONArray("productSeries")
                        else -> j.optJSONArray("data") ?: JSONArray()
                    }
                    val list = ArrayList<ProductSeries>()
                    for (i in 0 until arr.length()) {
                        // Entries that are not objects are skipped.
                        val r = arr.optJSONObject(i) ?: continue
                        val m = r.optString("material")
                        // Entries without material are dropped, e.g.
                        // [{"material":"A"},{"series":"x"}] yields one ProductSeries.
                        if (m.isEmpty()) continue
                        // A missing series or l1 becomes "".
                        list.add(ProductSeries(r.optString("material"), r.optString("series"), r.optString("l1")))
                    }
                    if (list.isNotEmpty()) onResult(list)
                }
            }
        } catch (e: Exception) { /* 同步失败忽略 */ }
    }

    /**
     * Skips null, empty and whitespace-only values and returns "" if all are blank, e.g. (null, "
     * ", "a") gives "a".
     */
    private fun firstNonEmpty(vararg vals: String?): String = vals.firstOrNull { !it.isNullOrBlank() } ?: ""
}
