/*
 * Keeps login state, user settings, fetch metadata and a per-day refresh counter in one private
 * SharedPreferences file. Each property reads or writes its own key directly, with no cached copy
 * in the object. Writes use apply(), so a later read on the same preferences sees the new value at
 * once, while saving to disk happens in the background. A missing string key reads back as an
 * empty string. Login counts as absent whenever the token is empty.
 */
package com.ralrorix.workbench.data

import android.content.Context
import android.content.SharedPreferences

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Store(context: Context) {
    private val sp: SharedPreferences =
        context.getSharedPreferences("ralrorix_store", Context.MODE_PRIVATE)

    // ---- auth（登录态）----
    var auth: AuthInfo?
        get() {
        // Login depends only on the token: if it is missing or empty, the result is null, even
        // when a username or server is still stored.
        val t = sp.getString("auth_token", "") ?: ""
        if (t.isEmpty()) return null
        return AuthInfo(
            token = t,
            username = sp.getString("auth_username", "") ?: "",
            account = sp.getString("auth_account", "") ?: "",
            server = sp.getString("auth_server", "") ?: "",
        )
    }
        set(auth) {
        val e = sp.edit()
        if (auth == null) {
            // Only the four auth keys are removed; settings, the demo flag and fetch dates stay,
            // unlike clearAll.
            e.remove("auth_token").remove("auth_username").remove("auth_account").remove("auth_server")
        } else {
            e.putString("auth_token", auth.token)
            e.putString("auth_username", auth.username)
            e.putString("auth_account", auth.account)
            e.putString("auth_server", auth.server)
        }
        // One apply commits all four puts or removals together, so a reader never sees a token
        // paired with a different account's fields.
        e.apply()
    }

    // ---- settings ----
    var autoFetch: Boolean
        get() = sp.getBoolean("setting_auto_fetch", true)
        set(v) = sp.edit().putBoolean("setting_auto_fetch", v).apply()

    /**
     * Defaults to 1 when never set; the setter stores any Int without a range check.
     */
    var historyMonths: Int
        get() = sp.getInt("setting_history_months", 1)
        set(v) = sp.edit().putInt("setting_history_months", v).apply()

    // demo_mode：true=使用样例
    var isDemo: Boolean
        get() = sp.getBoolean("demo_mode", false)
        set(v) = sp.edit().putBoolean("demo_mode", v).apply()

    // fetch_meta：source_url + fetched_at
    val fetchMeta: Pair<String, String>
        get() = Pair(
            sp.getString("fetch_source_url", "") ?: "",
            sp.getString("fetch_fetched_at", "") ?: "",
        )

    fun setFetchMeta(sourceUrl: String, fetchedAt: String) {
        sp.edit().putString("fetch_source_url", sourceUrl).putString("fetch_fetched_at", fetchedAt).apply()
    }

    // 上次拉取日期（yyyy-MM-dd）
    var lastFetchDate: String
        get() = sp.getString("last_fetch_date", "") ?: ""
        set(v) = sp.edit().putString("last_fetch_date", v).apply()

    // 上次检查过的版本号
    var lastCheckedUpdateVersion: String
        get() = sp.getString("last_checked_update_version", "") ?: ""
        set(v) = sp.edit().putString("last_checked_update_version", v).apply()

    // 今日刷新计数（按日期键区分，跨日归零）
    val todayRefreshCount: Int
        get() {
            // Today's key is formatted from the device's current time zone, so the count restarts
            // whenever that local date changes.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
            val d = sp.getString("refresh_count_date", "") ?: ""
            // If the stored date is an earlier day's string, the result is 0 even though
            // refresh_count still holds that day's old number.
            return if (d == today) sp.getInt("refresh_count", 0) else 0
        }

    fun incrementTodayRefreshCount() {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        // Reading through the getter means a count left from another day counts as 0, so the first
        // call of a new day stores 1.
        val cur = todayRefreshCount
        sp.edit().putString("refresh_count_date", today).putInt("refresh_count", cur + 1).apply()
    }

    // 上次系列数据拉取日期（独立于 lastFetchDate）
    var lastSeriesFetchDate: String
        get() = sp.getString("last_series_fetch_date", "") ?: ""
        set(v) = sp.edit().putString("last_series_fetch_date", v).apply()

    // ---- 退出登录 ----
    fun clearAll() {
        // Removes every key in the file, including autoFetch and historyMonths, so afterwards the
        // getters return their defaults (true and 1).
        sp.edit().clear().apply()
    }
}
