/*
 * Holds the app's screen state as flows seeded from Store preferences and AppDb tables, and
 * exposes the actions the UI calls for login, data fetching, credential management, table import
 * and app updates. Most actions write to the database or store first and then re-query it to
 * republish a flow, so the flows mirror persisted data rather than being edited in place.
 * refreshView is the shared last step that rebuilds the summary view, the period list and the
 * unmatched count. Slow work runs in viewModelScope coroutines, and init starts two endless loops:
 * one polls for updates, the other starts a background fetch at fixed hours. fetching is the
 * shared guard that keeps runFetch, checkAndAutoFetch and the scheduled loop from starting
 * overlapping fetches.
 */
package com.ralrorix.workbench.ui

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrorix.workbench.data.AppDb
import com.ralrorix.workbench.data.AuthApi
import com.ralrorix.workbench.data.AuthInfo
import com.ralrorix.workbench.data.Crawler
import com.ralrorix.workbench.data.Credential
import com.ralrorix.workbench.data.CredentialParser
import com.ralrorix.workbench.data.FetchService
import com.ralrorix.workbench.data.ImportPreview
import com.ralrorix.workbench.data.InvoiceRow
import com.ralrorix.workbench.data.NotificationHelper
import com.ralrorix.workbench.data.SaleRow
import com.ralrorix.workbench.data.Store
import com.ralrorix.workbench.data.SyncClient
import com.ralrorix.workbench.data.TableImporter
import com.ralrorix.workbench.data.UpdateChecker
import com.ralrorix.workbench.data.ViewResult
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * context is kept for reading package info, opening local files and starting FetchService. store
 * holds preferences such as auth and fetch metadata, while db holds the tables.
 */
class AppViewModel(private val context: Context, internal val store: Store, internal val db: AppDb) : ViewModel() {
    /**
     * A Compose state holder, unlike the other fields, which are StateFlows collected by the UI.
     */
    val detailOpen = mutableStateOf(false)
    /**
     * progress runs from 0 to 100. done is true only after success; error is set only on failure.
     */
    data class DownloadState(val progress: Float = 0f, val done: Boolean = false, val error: String? = null)

    val loggedIn = MutableStateFlow(store.auth != null)
    val view = MutableStateFlow<ViewResult?>(null)
    val periods = MutableStateFlow(db.queryPeriods())
    val currentPeriod = MutableStateFlow<String?>(null)
    val fetching = MutableStateFlow(false)
    val fetchProgress = MutableStateFlow<String?>(null)
    /**
     * fetchCur and fetchTotal are written only by the progress callback inside runFetch.
     */
    val fetchCur = MutableStateFlow(0)
    val fetchTotal = MutableStateFlow(0)
    val message = MutableStateFlow<String?>(null)
    val credentials = MutableStateFlow(db.queryCredentials())
    /**
     * Callers that reload seriesList also reset this to its size, so the two stay equal.
     */
    val seriesCount = MutableStateFlow(db.querySeries().size)
    val seriesList = MutableStateFlow(db.querySeries())
    val plans = MutableStateFlow(db.queryPlans())
    val importPreview = MutableStateFlow<ImportPreview?>(null)
    val auth = MutableStateFlow(store.auth)
    val autoFetch = MutableStateFlow(store.autoFetch)
    val historyMonths = MutableStateFlow(store.historyMonths)
    val updateInfo = MutableStateFlow<UpdateChecker.UpdateInfo?>(null)
    /**
     * Counts distinct material names whose series is blank or unclassified, not sales rows.
     */
    val unmatchedCount = MutableStateFlow(0)

    /**
     * refreshView runs first so view, periods and currentPeriod are filled before anything else
     * reads them.
     */
    init {
        refreshView()
        checkUpdate()
        startUpdateWatcher()
        startAutoFetchWatcher()
        if (auth.value != null) {
            // The product-series sync runs at most once per calendar day, and only when a login is
            // stored. It is triggered when the stored lastSeriesFetchDate string differs from
            // today's "yyyy-MM-dd".
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
            if (store.lastSeriesFetchDate != today) syncSeriesFromServer()
        }
    }

    /**
     * Writes the new mapping, then reloads the series list, the count and the unmatched count, so
     * all three reflect the edit.
     */
    fun updateMaterialSeries(material: String, newSeries: String, newL1: String) {
        db.updateSeriesForMaterial(material, newSeries, newL1)
        seriesList.value = db.querySeries()
        seriesCount.value = seriesList.value.size
        refreshUnmatchedCount()
        message.value = "已更新：$material → $newSeries"
    }

    /** Moves a material to a series, taking the series' L1 from the current series list. */
    fun assignSeriesForMaterial(material: String, series: String) =
        updateMaterialSeries(material, series, seriesList.value.firstOrNull { it.series == series }?.l1 ?: "")

    /**
     * Example: three sales rows for one unclassified material and one row for another unclassified
     * material give a count of 2.
     */
    fun refreshUnmatchedCount() {
        unmatchedCount.value = unmatchedMaterials().size
    }

    /** Distinct material names of sales rows whose series is blank or unclassified. */
    fun unmatchedMaterials(): List<String> = db.querySales()
        .filter { it.productSeries.isBlank() || it.productSeries == "未分类" }
        .map { it.materialName }
        .distinct()

    /**
     * Reads four tables on the caller's thread. Each empty table adds one issue text, and each
     * flag is simply the non-emptiness of its table.
     */
    fun selfCheck(): SelfCheckResult {
        val issues = mutableListOf<String>()
        val creds = db.queryCredentials()
        val series = db.querySeries()
        val sales = db.querySales()
        val invoices = db.queryInvoice()

        if (creds.isEmpty()) issues.add("未添加客户凭证，请先在「客户凭证」中添加客户")
        if (series.isEmpty()) issues.add("未同步产品系列映射")
        if (sales.isEmpty()) issues.add("无销售数据，请点击「抓取」")
        if (invoices.isEmpty()) issues.add("无开票对账数据（详情页上期同期将无法显示）")

        return SelfCheckResult(
            hasCredentials = creds.isNotEmpty(),
            hasSeries = series.isNotEmpty(),
            hasSales = sales.isNotEmpty(),
            hasInvoice = invoices.isNotEmpty(),
            issues = issues,
        )
    }

    data class SelfCheckResult(
        val hasCredentials: Boolean,
        val hasSeries: Boolean,
        val hasSales: Boolean,
        val hasInvoice: Boolean,
        val issues: List<String>,
    )

    /**
     * Works out three "yyyy-MM" periods: the current month, the previous month and the same month
     * last year. For January 2025 these are 2025-01, 2024-12 and 2024-01, because January rolls
     * back to December of the year before.
     */
    fun checkAndAutoFetch() {
        viewModelScope.launch {
            if (fetching.value) return@launch
            val cal = Calendar.getInstance()
            val curY = cal.get(Calendar.YEAR)
            val curM = cal.get(Calendar.MONTH) + 1
            val csPeriod = "$curY-${String.format("%02d", curM)}"
            val ps = if (curM == 1) "${curY - 1}-12" else "$curY-${String.format("%02d", curM - 1)}"
            val tb = "${curY - 1}-${String.format("%02d", curM)}"
            val fetchMeta = store.fetchMeta
            // fetchMeta.second is parsed as "yyyy-MM-dd HH:mm". Any value that does not parse
            // gives a null lastDate and an empty fetchedDate, which makes needDaily true.
            val lastFetchStr = fetchMeta.second
            val lastDate = try {
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).parse(lastFetchStr)
            } catch (_: Exception) { null }
            val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
            val fetchedDate = if (lastDate != null) SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(lastDate) else ""
            val needDaily = fetchedDate != todayStr
            val timeCal = Calendar.getInstance()
            // Sales periods and invoice periods are gathered into sets, so each presence check
            // below is a hash lookup.
            val savedPeriods = db.queryPeriods().toHashSet()
            val savedInvPeriods = db.queryInvoice().map { it.period }.toHashSet()
            val hasCsSales = savedPeriods.contains(csPeriod)
            val hasPsSales = savedPeriods.contains(ps)
            val hasTbSales = savedPeriods.contains(tb)
            val hasCsInvoice = savedInvPeriods.contains(csPeriod)
            val hasPsInvoice = savedInvPeriods.contains(ps)
            val hasTbInvoice = savedInvPeriods.contains(tb)
            // The daily refetch is only allowed from 21:00 on.
            val lateEvening = timeCal.get(Calendar.HOUR_OF_DAY) >= 21

            // 完全没有数据时抓取；已有数据时仅在 21 点后且今日未抓取时抓取
            val hasAnyData = hasCsSales || hasPsSales || hasTbSales || hasCsInvoice || hasPsInvoice || hasTbInvoice
            // With no data in any of the six checks, fetching starts at any hour. Otherwise it
            // needs both conditions: at 20:30 nothing happens, but at 21:10 with no fetch today a
            // fetch starts.
            val needFetch = !hasAnyData || (lateEvening && needDaily)

            if (!needFetch) return@launch

            val reasons = mutableListOf<String>()
            if (needDaily) reasons.add("今日未抓取")
            if (!hasCsSales) reasons.add("本期销售数据")
            if (!hasPsSales) reasons.add("上期销售数据")
            if (!hasTbSales) reasons.add("同期销售数据")
            if (!hasPsInvoice) reasons.add("上期对账数据")
            if (!hasTbInvoice) reasons.add("同期对账数据")

            // The notice is shown, there is a one-second pause, and then runFetch is called.
            // runFetch itself returns early if a fetch has started meanwhile.
            message.value = "检测到，正在后台自动抓取…"
            delay(1000)
            runFetch()
        }
    }

    /**
     * The daily refresh counter lives in Store, so it survives a ViewModel being recreated.
     */
    fun getTodayRefreshCount(): Int = store.todayRefreshCount
    fun incrementTodayRefreshCount() { store.incrementTodayRefreshCount() }

    /**
     * The user sees a result message only when isManual is true. Automatic calls only set
     * updateInfo, and they swallow failures silently.
     */
    fun checkUpdate(isManual: Boolean = false) {
        viewModelScope.launch {
            // 按点分版本号逐段比较，返回负数表示本地版本较旧
            fun compareVersions(local: String, remote: String): Int {
                // A leading "v" is stripped, non-numeric segments count as 0, and missing trailing
                // segments are padded with 0. So "1.2" versus "v1.2.1" compares 0 with 1 at the
                // third place and returns -1, while "1.10" versus "1.9" returns 1.
                val l = local.removePrefix("v").split(".").map { it.toIntOrNull() ?: 0 }
                val r = remote.removePrefix("v").split(".").map { it.toIntOrNull() ?: 0 }
                for (i in 0 until maxOf(l.size, r.size)) {
                    val lv = l.getOrElse(i) { 0 }
                    val rv = r.getOrElse(i) { 0 }
                    if (lv < rv) return -1
                    if (lv > rv) return 1
                }
                return 0
            }
            try {
                val info = UpdateChecker.check()
                if (info != null && info.exists) {
                    val current = localVersion
                    // An update is offered only when the remote version is strictly newer. Equal
                    // or older versions fall through to the "already latest" message on manual
                    // checks.
                    if (current.isNotEmpty() && compareVersions(current, info.latest) < 0) {
                        updateInfo.value = info
                        if (isManual) {
                            message.value = "发现新版本 v${info.latest}"
                        }
                    } else if (isManual) {
                        message.value = "当前已是最新版本 (v$current)"
                    }
                } else if (isManual) {
                    message.value = "暂时无法检查版本，请稍后重试"
                }
            } catch (e: Exception) {
                if (isManual) message.value = "检查更新失败：${e.message}"
            }
        }
    }

    /**
     * Any failure to read the package info, or a null versionName, yields "0.0.0".
     */
    val localVersion: String get() = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0.0.0"
    } catch (_: Exception) { "0.0.0" }

    /**
     * The first poll comes five minutes after start, since init already ran checkUpdate once.
     * updateInfo is replaced only when the reported latest version changes, so the flow does not
     * emit the same info again.
     */
    private fun startUpdateWatcher() {
        viewModelScope.launch {
            while (true) {
                delay(5 * 60 * 1000)
                try {
                    val info = UpdateChecker.check()
                    if (info != null && info.exists) {
                        if (updateInfo.value == null || info.latest != updateInfo.value?.latest) {
                            updateInfo.value = info
                        }
                    }
                } catch (_: Exception) {}
            }
        }
    }

    /**
     * Each pass builds today's 07:00, 18:00 and 21:00 and sleeps until the earliest one still
     * ahead, or until 07:00 tomorrow if all have passed. At 19:30 it waits until 21:00; at 22:00
     * it waits until 07:00 the next day.
     */
    private fun startAutoFetchWatcher() {
        viewModelScope.launch {
            while (true) {
                val now = Calendar.getInstance().timeInMillis
                val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
                val lastFetchDate = store.lastFetchDate
                val nextTargets = listOf(7, 18, 21).map { h ->
                    Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }.timeInMillis
                }
                val nextTarget = nextTargets.filter { it > now }.minOrNull()
                    ?: Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 7); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }.timeInMillis
                // The fetch conditions are checked only after waking. They need auto-fetch
                // enabled, a stored login, no fetch running, and a lastFetchDate different from
                // the date string taken at the start of this pass.
                delay(nextTarget - now)
                if (autoFetch.value && auth.value != null && !fetching.value && lastFetchDate != today) {
                    message.value = "定时自动抓取中…"
                    // The scheduled fetch is handed to FetchService rather than runFetch, so it
                    // does not set this ViewModel's fetching flag.
                    FetchService.start(context)
                }
            }
        }
    }

    /**
     * Does nothing when not logged in. Sync messages go straight to message, and the series count,
     * series list and plans are re-read once the sync call returns.
     */
    fun syncSeriesFromServer() {
        val a = auth.value ?: return
        viewModelScope.launch {
            fetchSeriesFromServer(a)
            seriesCount.value = db.querySeries().size
            seriesList.value = db.querySeries()
            plans.value = db.queryPlans()
        }
    }

    val downloadState = MutableStateFlow<DownloadState?>(null)

    fun downloadUpdate(url: String, appContext: Context) {
        // Returns while a finished download is still held. resetDownload clears it so a new
        // download can start.
        if (downloadState.value?.done == true) return
        downloadState.value = DownloadState()
        viewModelScope.launch { downloadUpdate(appContext, this@AppViewModel, url) }
    }

    fun resetDownload() {
        downloadState.value = null
    }

    /**
     * With no sales rows it clears the view and the unmatched count and returns early, leaving
     * periods and currentPeriod as they were.
     */
    fun refreshView() {
        val sales = db.querySales()
        val creds = db.queryCredentials()
        if (sales.isEmpty()) { view.value = null; unmatchedCount.value = 0; return }
        val meta = store.fetchMeta
        // The built view has its fetch time and source taken from the store's fetch metadata, the
        // first and second values of fetchMeta.
        view.value = Crawler.buildView(sales, creds, currentPeriod = currentPeriod.value, seriesList = db.querySeries())?.copy(sourceUrl = meta.first, fetchedAt = meta.second)
        periods.value = db.queryPeriods()
        // A period is chosen only when none is selected yet. It is the first period returned by
        // the database, so a user's choice is never overwritten here.
        if (currentPeriod.value == null) currentPeriod.value = db.queryPeriods().firstOrNull()
        refreshUnmatchedCount()
    }

    /**
     * The fixed delays keep the indicator visible for at least two seconds. Because this sets
     * fetching, a runFetch call made during that time returns at once.
     */
    fun refreshWithIndicator() {
        viewModelScope.launch {
            fetching.value = true
            delay(1500)
            refreshView()
            checkUpdate()
            delay(500)
            fetching.value = false
        }
    }

    fun selectPeriod(p: String) { currentPeriod.value = p; refreshView() }

    /**
     * Returns nothing when no period is selected. Otherwise the series is re-matched at read time
     * from the current mapping table; rows with no match keep their stored series and L1.
     */
    fun queryCustomerDetail(customerName: String): List<SaleRow> {
        val cp = currentPeriod.value ?: return emptyList()
        val rows = db.queryCustomerSales(cp, customerName)
        // Entries with an empty material are skipped. When two materials normalize to the same
        // key, associate keeps the later one.
        val seriesMap = db.querySeries().filter { it.material.isNotEmpty() }
            .associate { normalizeText(it.material) to (it.series to it.l1) }
        return rows.map { s ->
            val matched = matchSeries(seriesMap, s.materialName)
            if (matched != null) s.copy(productSeries = matched.first, productCategory = matched.second) else s
        }
    }

    /**
     * Removes ASCII and full-width spaces and turns full-width parentheses, colon and comma into
     * ASCII. For example, "A（B） C" becomes "A(B)C".
     */
    private fun normalizeText(s: String): String = s
        .replace(" ", "").replace("\u3000", "")
        .replace("（", "(").replace("）", ")")
        .replace("：", ":").replace("，", ",")

    /**
     * An exact normalized match wins. Failing that, names of at least 8 normalized characters use
     * their first 12 characters, or all of them if shorter, as a prefix. The first key starting
     * with that prefix, in the mapping table's query order, is returned.
     */
    private fun matchSeries(seriesMap: Map<String, Pair<String, String>>, name: String): Pair<String, String>? {
        val norm = normalizeText(name)
        // 优先精确归一化匹配
        val exact = seriesMap[norm]
        if (exact != null) return exact
        // 前缀匹配：取归一化名称前 12 个字符，查找以其开头的映射 key
        if (norm.length >= 8) {
            val prefix = norm.substring(0, minOf(12, norm.length))
            for ((key, value) in seriesMap) {
                if (key.length >= prefix.length && key.startsWith(prefix)) return value
            }
        }
        return null
    }

    fun querySales(): List<SaleRow> = db.querySales()
    fun queryInvoice(): List<InvoiceRow> = db.queryInvoice()
    fun getCurrentPeriod(): String? = currentPeriod.value

    /**
     * On success the profile is completed via fetchMe and then saved to both store and the auth
     * flow before loggedIn flips. The series sync runs before the final success message, so its
     * progress texts appear first and are then replaced.
     */
    fun login(server: String, account: String, password: String) {
        viewModelScope.launch {
            message.value = null
            val r = AuthApi.login(server, account, password)
            if (r.ok && r.auth != null) {
                val a = AuthApi.fetchMe(r.auth)
                store.auth = a; auth.value = a; loggedIn.value = true
                // 登录成功后自动同步产品系列
                fetchSeriesFromServer(a)
                message.value = "登录成功"
            } else message.value = r.message
        }
    }

    /**
     * Builds auth from the scanned token, with account passed for two fields, and lets fetchMe
     * fill in the profile. Its username feeds the final message.
     */
    fun loginWithToken(server: String, account: String, token: String) {
        viewModelScope.launch {
            message.value = "扫码成功，正在同步数据..."
            val a = AuthInfo(token, account, account, server)
            val me = AuthApi.fetchMe(a)
            store.auth = me; auth.value = me; loggedIn.value = true
            fetchSeriesFromServer(me)
            message.value = "同步成功！已登录：${me.username}"
        }
    }

    /**
     * A successful register calls login, which launches its own coroutine with the same
     * credentials.
     */
    fun register(server: String, account: String, password: String) {
        viewModelScope.launch {
            message.value = null
            val r = AuthApi.register(server, account, password)
            if (r.ok) { message.value = "注册成功，正在登录…"; login(server, account, password) }
            else message.value = r.message
        }
    }

    /** With oldPassword given (changing it while logged in), it must log in before the reset is sent. */
    fun resetPassword(server: String, account: String, newPassword: String, oldPassword: String? = null) {
        viewModelScope.launch {
            message.value = null
            if (oldPassword != null && !AuthApi.login(server, account, oldPassword).ok) { message.value = "原密码错误"; return@launch }
            val r = AuthApi.resetPassword(server, account, newPassword)
            message.value = r.message
        }
    }

    /**
     * Changes only the locally stored username, keeping every other auth field.
     */
    fun updateUsername(name: String) {
        val a = auth.value ?: return
        val updated = a.copy(username = name)
        store.auth = updated
        auth.value = updated
        message.value = "昵称已更新"
    }

    /**
     * Clears the login and the view, but leaves database tables and credentials in place.
     */
    fun logout() { store.auth = null; auth.value = null; loggedIn.value = false; view.value = null }

    /**
     * fetching is checked and set before the coroutine launches, so a second call made right away
     * returns without fetching.
     */
    fun runFetch(forceCmp: Boolean = true) {
        if (fetching.value) return
        fetching.value = true
        fetchProgress.value = "同步产品系列映射..."
        viewModelScope.launch {
            // 自动同步系列
            if (db.querySeries().isEmpty()) {
                auth.value?.let { a -> fetchSeriesFromServer(a) }
            }
            fetchProgress.value = "准备抓取..."
            val r = Crawler.runFetch(db, store, db.queryCredentials(), forceCmp, onProgress = { cur, tot, msg ->
                fetchProgress.value = msg
                fetchCur.value = cur; fetchTotal.value = tot
            })
            // The flags are reset before the result is handled, so a failed fetch also frees the
            // guard.
            fetching.value = false
            fetchProgress.value = null
            r.onSuccess { o ->
                message.value = o.message
                // A result with ok false only shows its message. Only a successful fetch records
                // lastFetchDate, which the scheduled watcher compares against today.
                if (o.ok) {
                    store.lastFetchDate = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
                    refreshView()
                    NotificationHelper.showFetchSuccess("数据抓取完成", o.message)
                    refreshUnmatchedCount()
                }
            }
            r.onFailure { e -> message.value = "抓取失败：${e.message}" }
        }
    }

    /**
     * Upserts by name. isNew is read before the list changes, and only a brand-new customer
     * triggers a fetch limited to that one credential through targets.
     */
    fun addCredential(c: Credential) {
        val list = db.queryCredentials().toMutableList()
        val isNew = list.none { it.name == c.name }
        val idx = list.indexOfFirst { it.name == c.name }
        if (idx >= 0) list[idx] = c else list.add(c)
        db.replaceCredentials(list)
        credentials.value = db.queryCredentials()
        refreshView()
        // 新增客户后立即自动抓取该客户数据
        if (isNew) {
            viewModelScope.launch {
                try {
                    val r = Crawler.runFetch(db, store, credentials.value, forceCmp = true, onlyTheseCreds = listOf(c))
                    r.onSuccess { message.value = "新客户「${c.name}」数据抓取完成"; refreshView() }
                } catch (e: Exception) {
                    message.value = "新客户抓取失败：${e.message}"
                }
            }
        }
    }

    /**
     * The credential flow and the view are both rebuilt after the delete, so the UI drops that
     * customer's data too.
     */
    fun deleteCredential(name: String) { db.deleteCredential(name); credentials.value = db.queryCredentials(); refreshView() }

    /**
     * Uses the same upsert by name as addCredential, but never starts a fetch.
     */
    fun updateCredential(c: Credential) {
        val list = db.queryCredentials().toMutableList()
        val idx = list.indexOfFirst { it.name == c.name }
        if (idx >= 0) list[idx] = c else list.add(c)
        db.replaceCredentials(list)
        credentials.value = db.queryCredentials()
        refreshView()
    }

    /**
     * A port that is not a number falls back to 9101. Credentials are always replaced on success,
     * while series, sales and invoices are replaced only when the pull returned some, so an empty
     * list never wipes local data.
     */
    fun syncCredentials(host: String, port: String, token: String) {
        viewModelScope.launch {
            message.value = null
            val p = port.toIntOrNull() ?: 9101
            val r = SyncClient.pullCredentials(host, p, token)
            if (r.ok) {
                db.replaceCredentials(r.credentials)
                if (r.productSeries.isNotEmpty()) db.replaceSeries(r.productSeries)
                if (r.sales.isNotEmpty()) { db.clearSales(); db.replaceSales(r.sales) }
                if (r.invoices.isNotEmpty()) { db.clearInvoice(); db.replaceInvoice(r.invoices) }
                credentials.value = db.queryCredentials()
                seriesCount.value = db.querySeries().size
                seriesList.value = db.querySeries()
                periods.value = db.queryPeriods()
                // Moves the selection to the first period of the new data before refreshView,
                // instead of keeping the old selection.
                db.queryPeriods().firstOrNull()?.let { currentPeriod.value = it }
                refreshView()
            }
            // The server's message is shown whether the pull succeeded or not.
            message.value = r.message
        }
    }

    /**
     * Sends local credentials and sales rows to the PC side; invoices, series and plans are not
     * part of the push.
     */
    fun pushCredentialsToPc(host: String, port: String, token: String) {
        viewModelScope.launch {
            message.value = null
            val creds = db.queryCredentials()
            val sales = db.querySales()
            val p = port.toIntOrNull() ?: 9101
            val r = SyncClient.pushCredentials(host, p, token, creds, sales)
            message.value = r.message
        }
    }

    /**
     * Text that yields no credentials leaves stored data untouched and only sets a hint message.
     */
    fun importCredentialsFromText(text: String) {
        val parsed = CredentialParser.parseText(text)
        if (parsed.isNullOrEmpty()) {
            message.value = "未能从文本识别出凭证，请确认已复制「客户/区域/账号/密码」格式内容"
            return
        }
        mergeCredentials(parsed)
    }

    fun importCredentialsFromRows(rows: List<List<String>>) {
        val parsed = CredentialParser.parseRows(rows)
        if (parsed.isNullOrEmpty()) {
            message.value = "未能从表格识别出凭证，表头需含 客户/区域/账号/密码（或英文 name/district/account/password）"
            return
        }
        mergeCredentials(parsed)
    }

    /**
     * For a name already stored, each listed field takes the imported value unless it is empty.
     * For example, an imported empty account keeps the stored "a1", and unlisted fields keep their
     * old values.
     */
    private fun mergeCredentials(parsed: List<Credential>) {
        val existing = db.queryCredentials().associateBy { it.name }
        val merged = parsed.map { p ->
            val old = existing[p.name]
            if (old != null) old.copy(
                alias = p.alias.ifEmpty { old.alias },
                district = p.district.ifEmpty { old.district },
                account = p.account.ifEmpty { old.account },
                credentialB64 = p.credentialB64.ifEmpty { old.credentialB64 },
                brand = p.brand.ifEmpty { old.brand },
            ) else p
        }
        // 已有客户按合并结果更新，新客户追加在后
        val all = (existing + merged.associateBy { it.name }).values.toList()
        db.replaceCredentials(all)
        credentials.value = db.queryCredentials()
        refreshView()
        message.value = "已导入 ${parsed.size} 个客户凭证，当前共 ${credentials.value.size} 个"
        // Import feeds into the same auto-fetch check, which fetches only when data is missing or
        // it is after 21:00.
        if (auth.value != null) checkAndAutoFetch()
    }

    fun setAutoFetch(v: Boolean) { store.autoFetch = v; autoFetch.value = v }

    /**
     * Parsing runs on the Default dispatcher. A result with zero rows clears any preview and shows
     * the parser's message instead.
     */
    fun parseTable(rows: List<List<String>>) {
        viewModelScope.launch {
            message.value = null
            val p = withContext(Dispatchers.Default) { parseTableRows(rows) }
            if (p.totalRows == 0) { message.value = p.message; importPreview.value = null }
            else importPreview.value = p
        }
    }

    /**
     * Applies the previewed import (a task plan or a sales table) and clears the preview.
     */
    fun confirmImport() {
        val p = importPreview.value ?: return
        confirmImport(this, p)
    }

    fun cancelImport() { importPreview.value = null }
    /**
     * Uses the same pattern that checkAndAutoFetch parses fetch times with.
     */
    internal fun nowStr(): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date())

    fun setHistoryMonths(v: Int) { store.historyMonths = v; historyMonths.value = v }

    /**
     * Clears every table and the fetch metadata, then resets the flows. refreshView then finds no
     * sales and clears the view and unmatched count.
     */
    fun clearData() { db.clearAll(); store.setFetchMeta("", ""); credentials.value = db.queryCredentials(); seriesCount.value = 0; seriesList.value = emptyList(); plans.value = emptyList(); periods.value = emptyList(); currentPeriod.value = null; refreshView() }
    fun clearMessage() { message.value = null }
    fun dismissUnmatchedPrompt() {}

    /**
     * Reading and detection run on the Default dispatcher, and the Triple carries exactly one
     * outcome. Credential tables are tried first and merged at once, while any other recognized
     * table only becomes a preview waiting for confirmImport.
     */
    fun handleExternalFile(uri: Uri, resolver: ContentResolver) {
        viewModelScope.launch {
            message.value = null
            val result = withContext(Dispatchers.Default) { handleExternalFile(this@AppViewModel, resolver, uri) }
            val cred = result.first
            val preview = result.second
            val err = result.third
            when {
                err != null -> message.value = err
                // mergeCredentials sets its own message, which this line then overwrites with a
                // text naming the external file.
                cred != null -> { mergeCredentials(cred); message.value = "已从外部文件导入 ${cred.size} 个客户凭证，当前共 ${credentials.value.size} 个" }
                preview != null -> { importPreview.value = preview; message.value = "识别为「${preview.mode}」数据，请在「客户数据」页确认导入" }
            }
        }
    }

    /**
     * The parser is chosen by display-name extension, ignoring case. file URIs are opened directly
     * and others go through the resolver. Any exception, or a missing file or stream, returns
     * null.
     */
    internal fun readExternalRows(resolver: ContentResolver, uri: Uri): List<List<String>>? {
        val name = queryName(resolver, uri) ?: ""
        try {
            val stream = if (uri.scheme == "file") {
                val path = uri.path ?: return null
                val f = java.io.File(path)
                if (!f.exists()) return null
                java.io.FileInputStream(f)
            } else resolver.openInputStream(uri) ?: return null
            stream.use {
                return when {
                    name.endsWith(".xlsx", true) -> TableImporter.parseXlsx(it)
                    name.endsWith(".csv", true) -> TableImporter.parseCsv(it)
                    else -> {
                        // 以 "PK" 开头的 zip 内容按 xlsx 解析，否则按 csv
                        val bytes = it.readBytes()
                        // Reading all bytes lets the first two be checked and then the whole
                        // content be replayed into either parser.
                        if (bytes.size > 2 && bytes[0] == 0x50.toByte() && bytes[1] == 0x4B.toByte()) TableImporter.parseXlsx(java.io.ByteArrayInputStream(bytes))
                        else TableImporter.parseCsv(java.io.ByteArrayInputStream(bytes))
                    }
                }
            }
        } catch (_: Exception) { return null }
    }

    /**
     * Reads the display name from the first row of the query. It falls back to the URI's last path
     * segment only when the query throws; an empty result gives null, which sends reading down the
     * byte-sniffing path.
     */
    private fun queryName(resolver: ContentResolver, uri: Uri): String? {
        return try {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
        } catch (_: Exception) { uri.lastPathSegment }
    }
}
