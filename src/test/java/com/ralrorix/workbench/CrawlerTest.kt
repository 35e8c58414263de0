/*
 * Checks Crawler against the portal served by Stubs and against hand-built inputs. It covers
 * retries and giving up on the monthly report request, a lost session, a rejected login, the month
 * list from recentMonths, header-driven parsing of the report table, and the grouped comparison
 * view from buildView. The network tests count report requests on Stubs.portal before and after
 * each crawl, so each assertion is a difference and holds whatever earlier tests sent. failNext
 * arms failures for the next requests and must be reset afterwards, because every test in the JVM
 * shares the portal.
 */
package com.ralrorix.workbench

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrorix.workbench.data.Crawler
import com.ralrorix.workbench.data.Credential
import com.ralrorix.workbench.data.SaleRow
import com.ralrorix.workbench.stubs.Stubs
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Runs in Robolectric's sandbox only to share the stand-ins (and Crawler's portal address) with the screen tests. */
@RunWith(AndroidJUnit4::class)
class CrawlerTest {
    /**
     * Starts the shared servers before each test, since crawl needs the portal listening.
     */
    @Before fun portal() = Stubs.startAll()

    /**
     * Runs the suspend crawl synchronously for one account and the single month 2026-03, so each
     * report request counted belongs to that month.
     */
    private fun crawl(client: OkHttpClient = Crawler.client(), pwd: String = "Pass1001") =
        runBlocking { Crawler.crawlCustomer(client, "DL1001", pwd, listOf("2026" to "03")) }

    @Test fun reportRequestsRetryOn429And5xxAndGiveUpAfterThreeTries() {
        val p = Stubs.portal
        // The finally clears the armed failures, so a failed assertion cannot leave later tests
        // facing errors.
        try {
            // Each triple is (status to number of failures, report requests expected, rows of
            // 2026-03 kept). One 429 costs one retry and the month still yields 4 rows. Two 503s
            // take all three tries and still succeed. Three 500s use up the tries, so the month
            // yields nothing, and crawl returns instead of throwing.
            for ((fail, tries, kept) in listOf(Triple(429 to 1, 2, 4), Triple(503 to 2, 3, 4), Triple(500 to 3, 3, 0))) {
                p.failNext(fail.first, fail.second)
                val before = p.reportRequests()
                val rows = crawl()
                assertEquals("$fail", tries, p.reportRequests() - before)
                assertEquals("$fail", kept, rows.count { it["period"] == "2026-03" })
            }
        } finally { p.failNext(0, 0) }
    }

    @Test fun refusedReportPageSkipsTheMonthAndAWrongPasswordFailsTheLogin() {
        val before = Stubs.portal.reportRequests()
        // Without a cookie jar the session is lost: the portal answers 登录已过期 with HTTP 200.
        assertEquals(emptyList<Any>(), crawl(OkHttpClient()))
        // Exactly one report request is made: a 200 carrying the expiry page is not retried, and
        // the month is skipped, so the result is empty.
        assertEquals(1, Stubs.portal.reportRequests() - before)
        // A wrong password does not skip quietly like a refused report; the login failure surfaces
        // as an exception with this exact message.
        assertEquals("登录失败：账号或密码错误", assertThrows(Exception::class.java) { crawl(pwd = "Pass1002") }.message)
    }

    @Test fun recentMonthsStepBackOneMonthAtATimeAcrossJanuary() {
        val c = Calendar.getInstance()
        val months = Crawler.recentMonths(13)
        assertEquals(c.get(Calendar.YEAR).toString() to "%02d".format(c.get(Calendar.MONTH) + 1), months[0])
        // Turns each (year, month) into a month count, year×12 + month−1, so 2026-01 is 24312 and
        // 2025-12 is 24311. Strictly consecutive counts prove the list steps correctly across
        // January, and each month must be padded to two digits.
        val index = months.map { (y, m) -> assertEquals(2, m.length); y.toInt() * 12 + m.toInt() - 1 }
        assertEquals(List(13) { index[0] - it }, index)
    }

    @Test fun parseReportReadsRowsByHeaderLabelAndSkipsTotalsAndBlankRows() {
        val heads = listOf("物料号", "物料名称", "交货数量(EA)", "交货数量(件)", "交货净重", "赠品EA", "赠品件", "赠品净重", "净销量", "不含税收入", "税额", "含税收入")
        fun tr(cells: List<String>, tag: String = "td") = cells.joinToString("", "<tr>", "</tr>\n") { "<$tag>$it</$tag>" }
        // A navigation table comes before the data table. The data table has a title row spanning
        // 12 columns, the header in th cells, a full row with thousands separators, a row with an
        // HTML entity, a dash and blanks, a row of spaces and a totals row. Only the two product
        // rows may come out.
        val html = "<html><body><table>" + tr(listOf("首页", "报表", "导出")) + "</table>\n<table border=\"1\">" +
            "<tr><td colspan=\"12\">销售报表 2026年03月 客户：华东食品商行</td></tr>\n" + tr(heads, "th") +
            tr(listOf("100010250", "纯牛奶 250ml×24", "9,600.00", "400.00", "2,476.80", "480.00", "20.00", "123.84", "9,600.00", "23,787.61", "3,092.39", "26,880.00")) +
            tr(listOf("900010550", "A&amp;B 矿泉水", "-", "", "", "", "", "", "", "", "", "")) +
            tr(List(12) { " " }) + tr(listOf("合计", "") + List(10) { "1.00" }) + "</table></body></html>"
        val rows = Crawler.parseReport(html)
        assertEquals(listOf("纯牛奶 250ml×24", "A&B 矿泉水"), rows.map { it["materialName"] })
        val milk = rows[0]
        // Values are found by header label, not by position, and separators are stripped, so
        // 9,600.00 becomes 9600.0.
        assertEquals(listOf(9600.0, 400.0, 480.0, 23787.61, 3092.39, 26880.0),
            listOf("qtyEA", "qtyPieces", "qtyGiftEA", "netRevenue", "tax", "taxableRevenue").map { milk[it] })
        // A dash cell gives null rather than zero.
        assertNull(rows[1]["qtyEA"])
    }

    @Test fun buildViewGroupsRegionsAndComparesLastMonthAndSameMonthLastYearAtJanuary() {
        // Every row has 10 EA and a revenue given in wan, 10,000 units, so 3.0 means netRevenue
        // 30000; region defaults to empty.
        fun row(p: String, c: String, series: String, wan: Double, region: String = "") =
            SaleRow(p, c, region, materialName = series, qtyEA = 10.0, netRevenue = wan * 1e4, productSeries = series, productCategory = "乳制品")
        val sales = listOf(
            row("2026-01", "甲", "常温奶", 3.0), row("2026-01", "甲", "酸奶", 1.0), row("2025-12", "甲", "常温奶", 2.0), row("2025-01", "甲", "常温奶", 5.0),
            row("2026-01", "乙", "常温奶", 1.0, "B区"), row("2025-12", "乙", "常温奶", 1.0, "B区"), row("2026-01", "丙", "常温奶", 3.0),
            row("2025-11", "丁", "常温奶", 9.0),
        )
        // 甲 sells with no region, but its credential puts it in A区. 戊 has a credential and no
        // sales. 乙 brings B区 from its rows. 丙 has neither and lands in 未分区.
        val v = Crawler.buildView(sales, listOf(Credential("甲", district = "A区"), Credential("戊", district = "A区")), "2026-01")!!
        val regions = v.groups.associateBy { it.region }
        assertEquals(setOf("A区", "B区", "未分区"), regions.keys)
        val a = regions["A区"]!!
        assertEquals(listOf("甲", "戊"), a.customers.map { it.name })
        val jia = a.customers[0]
        // For 甲 in 2026-01: 3 + 1 = 4 wan now, 2 in 2025-12 and 5 in 2025-01. Month-on-month is
        // (4−2)/2 = +100%, year-on-year is (4−5)/5 = −20%, and the share is 4 of the period's 8
        // wan (甲 4, 乙 1, 丙 3) = 50%.
        assertEquals(listOf(4.0, 2.0, 5.0, 100.0, -20.0, 50.0), listOf(jia.revenueWan, jia.lastPeriod, jia.samePeriod, jia.momPct, jia.yoyPct, jia.sharePct))
        assertEquals(listOf("常温奶" to 3.0, "酸奶" to 1.0), jia.series.map { it.name to it.revenueWan })
        // A customer with no sales is listed with zero revenue and null comparisons, not zero
        // percentages.
        assertEquals(listOf(0.0, null, null), a.customers[1].let { listOf(it.revenueWan, it.lastPeriod, it.momPct) })
        assertEquals(listOf(4.0, 2.0, 5.0, 100.0, -20.0), listOf(a.revenueWan, a.lastPeriod, a.samePeriod, a.mom, a.yoy))
        // 乙 had 1 wan in both months, so the change is 0.0; with no 2025-01 sales its year-on-year
        // is null.
        assertEquals(listOf(0.0, null), regions["B区"]!!.let { listOf(it.mom, it.yoy) })
        // 丁 sold only in 2025-11 and has no credential, so it appears in no group.
        assertEquals(listOf("丙"), regions["未分区"]!!.customers.map { it.name })
        // The period total is 8 wan, and 40 equals four 2026-01 rows × 10 EA.
        assertEquals(listOf(4, 8.0, 40.0), listOf(v.meta.customerCount, v.meta.revenueWan, v.meta.sales))
        // With no period given, the latest month in the sales, 2026-01, is chosen.
        assertTrue(Crawler.buildView(sales, emptyList(), null)!!.period == "2026-01")
    }
}
