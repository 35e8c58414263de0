/*
 * Tests the data fetch: the home button fetch with one wrong password, the path with no
 * credentials, the fetch triggered by adding a customer, and the scheduled background fetch at
 * chosen local times. Portal holds setup shared with the detail tests. It provides credentials for
 * the portal's two accounts, the series list and month labels. It also fetches sales once per JVM
 * and cuts them to the customers asked for. localTime shifts the default time zone so the local
 * clock reads a given time, and close restores the original zone.
 */
package com.ralrorix.workbench

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.util.Base64
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.ralrorix.workbench.data.AppDb
import com.ralrorix.workbench.data.Crawler
import com.ralrorix.workbench.data.Credential
import com.ralrorix.workbench.data.FetchWorker
import com.ralrorix.workbench.data.ProductSeries
import com.ralrorix.workbench.data.SaleRow
import com.ralrorix.workbench.data.Store
import com.ralrorix.workbench.stubs.Stubs
import com.ralrorix.workbench.ui.AppViewModel
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The portal's two accounts (stubs/data/portal.json) as stored credentials, and sales fetched from the stand-in. */
internal object Portal {
    const val C1 = "华东食品商行"
    const val C2 = "城南副食批发部"
    /**
     * The password is stored Base64-encoded without line breaks in credentialB64.
     */
    fun cred(name: String, district: String, account: String, pwd: String) =
        Credential(name, district = district, account = account, credentialB64 = Base64.encodeToString(pwd.toByteArray(), Base64.NO_WRAP))
    /**
     * Getters, so each use builds a new Credential.
     */
    val good1 get() = cred(C1, "苏州区", "DL1001", "Pass1001")
    val good2 get() = cred(C2, "无锡区", "DL1002", "Pass1002")

    /** The series list the auth stand-in serves (stubs/data/auth.json). */
    fun series(): List<ProductSeries> {
        // Reads the productSeries array of the test resource /stubs/auth.json.
        val a = JSONObject(javaClass.getResource("/stubs/auth.json")!!.readText()).getJSONArray("productSeries")
        return (0 until a.length()).map { a.getJSONObject(it).run { ProductSeries(getString("material"), getString("series"), getString("l1")) } }
    }

    /** This month, last month and the same month last year, in the device's zone. */
    fun months(): List<String> {
        val c = Calendar.getInstance(); val y = c.get(Calendar.YEAR); val m = c.get(Calendar.MONTH) + 1
        // In 2026-01 this gives 2026-01, 2025-12 and 2025-01; in 2026-03 it gives 2026-03, 2026-02
        // and 2025-03.
        return listOf("%d-%02d".format(y, m), if (m == 1) "${y - 1}-12" else "%d-%02d".format(y, m - 1), "%d-%02d".format(y - 1, m))
    }

    /**
     * Formatted in the current default zone, so after localTime it is the date in the shifted
     * zone.
     */
    fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())

    fun store(creds: List<Credential>) {
        Stubs.startAll()
        // Replaces the credentials and series in the database the app reads.
        AppDb(Host.context).apply { replaceCredentials(creds); replaceSeries(series()) }
    }

    /**
     * Kept in the object, so the fetch runs once per JVM.
     */
    private var fetched: List<SaleRow>? = null

    /** Stores both customers and the sales of [customers], fetched once per JVM by the app's own fetch. */
    fun seedSales(vararg customers: String): List<SaleRow> {
        store(listOf(good1, good2))
        val db = AppDb(Host.context)
        // The first call fetches both customers through Crawler.runFetch and reads back what it
        // stored. Later calls reuse that list without the network.
        val all = fetched ?: runBlocking { Crawler.runFetch(db, Store(Host.context), db.queryCredentials()) }.let { db.querySales() }.also { fetched = it }
        // Cleared, so only the rows for the customers asked for are stored below.
        db.clearSales()
        // 矿泉水 is in no series; its rows stand as an imported table without a series column leaves them.
        return all.filter { it.customer in customers }.map { if (it.materialName.startsWith("矿泉水")) it.copy(productSeries = "") else it }.also { db.replaceSales(it); db.replaceCredentials(listOf(good1, good2).filter { c -> c.name in customers }) }
    }

    fun vm(scenario: ActivityScenario<MainActivity>): AppViewModel {
        lateinit var vm: AppViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        return vm
    }

    fun notificationTitles(): List<String?> =
        shadowOf(Host.context.getSystemService(NotificationManager::class.java)).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
}

@RunWith(AndroidJUnit4::class)
class FetchJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * The JVM's default zone before the test, restored in close because localTime replaces it.
     */
    private val zone = TimeZone.getDefault()

    @Before fun noUpdatePrompt() { Stubs.startAll(); Stubs.update.setVersion("1.9.8", "1.0.0", false) }
    @After fun close() { Host.close(); TimeZone.setDefault(zone); Stubs.update.setVersion("2.0.0", "1.0.0", false) }

    /** Puts the device in a zone where the local time is now hh:mm:30, whatever the machine's clock says. */
    private fun localTime(hh: Int, mm: Int) {
        val day = 86_400_000L
        // The offset from UTC that makes the local time hh:mm:30 is the target time of day minus
        // the current UTC time of day. At 10:00:00 UTC, 18:00 gives 64,830,000 − 36,000,000 =
        // 28,830,000 ms, so the local time is 18:00:30.
        var offset = ((hh * 60 + mm) * 60_000L + 30_000L - Date().time % day) % day
        // An offset over twelve hours is taken as the same time of day one day earlier.
        if (offset > day / 2) offset -= day
        // Kotlin's % keeps the sign, so negative offsets are also brought into range. At 20:00
        // UTC, 07:10 gives −46,170,000, and adding a day gives 40,230,000, which is 07:10:30 on
        // the next day.
        if (offset <= -day / 2) offset += day
        TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "Test"))
    }

    @Test fun homeFetchStoresThreeMonthsTaggedAndListsTheWrongPassword() {
        // C2 has a wrong password, so one of the two customers fails.
        Portal.store(listOf(Portal.good1, Portal.cred(Portal.C2, "无锡区", "DL1002", "wrong")))
        Host.launch(loggedIn = true)
        rule.onNodeWithText("重新抓取最新数据").performClick()
        // Progress after the first customer, while the fetch is still running.
        Host.waitFor(rule, "已完成 1/2 个客户")
        rule.onNodeWithText("正在抓取数据").assertExists()
        Host.waitFor(rule, "抓取完成：销售", 60_000)
        val msg = Host.texts(rule).first { it.startsWith("抓取完成") }
        // The final message names the failing customer with its login error.
        assertTrue(msg, msg.contains("失败：${Portal.C2}：登录失败：账号或密码错误"))
        Host.waitFor(rule, "${Portal.months()[0]} 开票合计")

        val sales = AppDb(Host.context).querySales()
        // Three months were fetched and are listed latest first.
        assertEquals(Portal.months().sortedDescending(), AppDb(Host.context).queryPeriods())
        assertEquals(setOf(Portal.C1), sales.map { it.customer }.toSet())
        // Rows are tagged with the series and category from the stored series list.
        assertEquals(setOf("常温奶" to "乳制品"), sales.filter { it.materialName == "纯牛奶 250ml×24" }.map { it.productSeries to it.productCategory }.toSet())
        val store = Store(Host.context)
        // The fetch records the portal address and a timestamp to the minute.
        assertEquals(Stubs.portal.url(), store.fetchMeta.first)
        assertTrue(store.fetchMeta.second, store.fetchMeta.second.matches(Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")))
        assertEquals(Portal.today(), store.lastFetchDate)
        // Exactly one notification was posted.
        assertEquals(listOf("数据抓取完成"), Portal.notificationTitles())
    }

    @Test fun withoutCredentialsHomeGuidesAndProfileRefreshCountsAndRunsTheFetch() {
        Host.launch(loggedIn = true)
        rule.onNodeWithText("重新抓取最新数据").performClick()
        // With no credentials, the button shows guidance instead of fetching.
        rule.onNodeWithText("尚未录入客户凭证").assertExists()
        rule.onNodeWithText("📦 使用内置测试包").performClick()
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("刷新数据").performScrollTo().performClick()
        // Today's refresh count starts at zero.
        rule.onNodeWithText("今日已刷新 0 次", substring = true).assertExists()
        rule.onNodeWithText("刷新").performClick()
        Host.waitFor(rule, "暂无客户凭证，请先在「客户凭证」中添加客户", 30_000)
        // A refresh counts even when there is nothing to fetch.
        assertEquals(1, Store(Host.context).todayRefreshCount)
        assertTrue(AppDb(Host.context).querySales().isEmpty())
    }

    @Test fun addingANewCustomerFetchesThatCustomerAlone() {
        Portal.store(listOf(Portal.good2))
        Host.launch(loggedIn = true)
        rule.onNodeWithText("我的").performClick()
        rule.onAllNodesWithText("客户凭证").onFirst().performClick()
        rule.onNodeWithContentDescription("手动添加凭证").performClick()
        // Fields are found by their label text; saving a new credential starts a fetch of that
        // customer only.
        for ((label, value) in listOf("凭据名称" to Portal.C1, "行政区（Jira 报工行政区）" to "苏州区", "登录账号" to "DL1001", "登录密码" to "Pass1001"))
            rule.onNodeWithText(label).performTextInput(value)
        rule.onNodeWithText("保存").performScrollTo().performClick()
        Host.waitFor(rule, "新客户「${Portal.C1}」数据抓取完成", 30_000)
        val db = AppDb(Host.context)
        assertEquals(listOf(Portal.C1, Portal.C2).sorted(), db.queryCredentials().map { it.name }.sorted())
        // Only C1 was fetched, and its rows take their region from the credential's district.
        assertEquals(setOf(Portal.C1 to "苏州区"), db.querySales().map { it.customer to it.region }.toSet())
        assertEquals(Portal.months().sortedDescending(), db.queryPeriods())
    }

    @Test fun backgroundFetchIsScheduledWaitsOutsideItsHoursAndRunsInThemAndFromTheWatcher() {
        Portal.store(listOf(Portal.good1))
        // Launching at 18:00 enqueues the unique periodic FetchWorker.
        localTime(18, 0)
        val scenario = Host.launch(loggedIn = true)
        val scheduled = WorkManager.getInstance(Host.context).getWorkInfosForUniqueWork(FetchWorker.TAG).get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), scheduled.map { it.state })

        localTime(12, 30)
        // At 12:30 the worker succeeds without fetching anything.
        val outside = runBlocking { TestListenableWorkerBuilder.from(Host.context, FetchWorker::class.java).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), outside)
        assertTrue(AppDb(Host.context).querySales().isEmpty())

        // 18:00:30 now; the watcher sleeps until 21:00 and then hands the fetch to FetchService's one-time worker.
        localTime(18, 0)
        // Advances the main looper's clock by three hours so the watcher's delayed work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3))
        Host.waitFor(rule, "定时自动抓取中")
        // Waits for the fetch date and the notification, both of which appear when the fetch ends.
        rule.waitUntil(60_000) { Store(Host.context).lastFetchDate == Portal.today() && Portal.notificationTitles().isNotEmpty() }
        assertEquals(Portal.months().sortedDescending(), AppDb(Host.context).queryPeriods())
        assertEquals(listOf("数据抓取完成"), Portal.notificationTitles())
        // The view model's fetching flag has been cleared again.
        assertTrue(!Portal.vm(scenario).fetching.value)

        // Ten minutes into the 07:00 window the periodic worker fetches again on a day not yet fetched.
        Store(Host.context).lastFetchDate = ""
        localTime(7, 10)
        val inside = runBlocking { TestListenableWorkerBuilder.from(Host.context, FetchWorker::class.java).build().doWork() }
        // Inside its hours, the worker fetches and records today as the fetch date.
        assertEquals(ListenableWorker.Result.success() to Portal.today(), inside to Store(Host.context).lastFetchDate)
    }
}
