/*
 * Drives table imports end to end on a running MainActivity. Each test answers the file picker, or
 * sends a VIEW intent with a file Uri, then waits for the preview text, confirms or cancels it,
 * and checks what reached AppDb through the view model. The series test moves materials between
 * series on the profile page and checks that the stored sales and invoice rows move with them; the
 * last test builds AppViewModel directly, with no activity. xlsx at the end builds a small
 * workbook in memory, so the .xlsx path runs without a fixture file, and Host.close after each
 * test ends the launched activity.
 */
package com.ralrorix.workbench

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.ralrorix.workbench.data.AppDb
import com.ralrorix.workbench.data.InvoiceRow
import com.ralrorix.workbench.data.PlanRow
import com.ralrorix.workbench.data.ProductSeries
import com.ralrorix.workbench.data.SaleRow
import com.ralrorix.workbench.data.Store
import com.ralrorix.workbench.ui.AppViewModel
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ImportJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    @After fun close() = Host.close()

    /**
     * One sales row whose tax-inclusive 630 splits into 72.48 tax and 557.52 net (557.52 + 72.48 =
     * 630); reading back 72.48 shows the tax column lands in SaleRow.tax.
     */
    private val salesCsv = "期间,区域,客户,物料编码,物料名称,产品系列,数量,含税收入,税额,不含税收入\n" +
        "2026-10,华北战区,华北一店,M1001,纯牛奶 250ml×24,常温奶,10,630,72.48,557.52\n"
    /**
     * The target 100 is compared later with PlanRow(..., 100.0), so it must come back as a Double.
     */
    private val planCsv = "期间,客户,物料,目标\n2026-11,华北一店,纯牛奶 250ml×24,100\n"

    /**
     * The sales file is confirmed and must appear in querySales. The plan file, sent as .xlsx
     * through the same button, is cancelled, so no plan row may be stored.
     */
    @Test fun homeTableImportConfirmsASalesTableAndCancelsAPlan() {
        val scenario = Host.launch(loggedIn = true)
        val vm = vmOf(scenario)
        rule.scrollTo("导入本地表格").onNodeWithText("导入本地表格").performClick()
        // The picker's result is answered with a data Uri, as a file picker returns one.
        answer(scenario, Intent().setData(fileUri("sales.csv", salesCsv.toByteArray())))
        // The preview names the detected type and the row count before anything is written.
        Host.waitFor(rule, "识别为「销售数据」数据，共 1 行")
        rule.confirmImport()
        Host.waitFor(rule, "已导入销售数据 1 行")
        // single() also fails the test if more or fewer than one row was stored.
        val sale = vm.db.querySales().single()
        assertEquals(listOf("2026-10", "华北一店", "常温奶"), listOf(sale.period, sale.customer, sale.productSeries))
        assertEquals(72.48, sale.tax, 1e-9)

        rule.scrollTo("导入本地表格").onNodeWithText("导入本地表格").performClick()
        // Here the target 100 is a formula cell with a cached value, so the importer must read the
        // cached value.
        answer(scenario, Intent().setData(fileUri("plan.xlsx", xlsx(listOf("期间", "客户", "物料", "目标"), listOf("2026-11", "华北一店", "纯牛奶 250ml×24", 100)))))
        Host.waitFor(rule, "识别为「任务计划」数据，共 1 行")
        rule.onNodeWithText("取消").performClick()
        // The plan check runs only once the preview has gone, so it sees the state after the
        // cancel.
        rule.until(5_000) { vm.importPreview.value == null }
        assertEquals(emptyList<PlanRow>(), vm.db.queryPlans())
    }

    /**
     * Credentials imported from the 数据总表 row are merged into AppDb. A plan opened from another app
     * through onNewIntent then takes the same preview-and-confirm path, and a Uri to a missing
     * file shows the read-error message.
     */
    @Test fun profileTableMergesCredentialsAndFilesFromOtherAppsTakeTheSamePath() {
        val scenario = Host.launch(loggedIn = true)
        val vm = vmOf(scenario)
        rule.onNodeWithText("我的").performClick()
        rule.scrollTo("数据总表").onNodeWithText("数据总表").performClick()
        answer(scenario, Intent().setData(fileUri("creds.csv", "客户,区域,账号,密码\n南京店,江宁,nj01,pw\n".toByteArray())))
        // (the import's message may at once give way to the auto-fetch it starts)
        rule.until(15_000) { vm.db.queryCredentials().map { it.name to it.account } == listOf("南京店" to "nj01") }

        // The plan is written as CSV this time, unlike the xlsx plan in the first test.
        val plan = fileUri("plan.csv", planCsv.toByteArray())
        scenario.onActivity { open(it, plan) }
        rule.onNodeWithText("首页").performClick()
        Host.waitFor(rule, "识别为「任务计划」数据，共 1 行")
        rule.confirmImport()
        rule.until(5_000) { vm.db.queryPlans() == listOf(PlanRow("2026-11", "华北一店", "纯牛奶 250ml×24", 100.0)) }

        // gone.xlsx is never written, so reading it fails and the importer shows its format
        // message.
        scenario.onActivity { open(it, Uri.fromFile(File(Host.context.cacheDir, "gone.xlsx"))) }
        Host.waitFor(rule, "无法读取文件，请确认格式为 .xlsx/.csv")
    }

    /**
     * Six series arrive with the login sync. Moving 纯牛奶 to 低温酸奶 must rewrite both of its stored
     * rows, and putting 橙汁 into a new series named like 系列 N must give both its rows that series
     * and an empty L1.
     */
    @Test fun seriesEditMovesAMaterialAndItsStoredRows() {
        val scenario = Host.launch(loggedIn = true)
        val vm = vmOf(scenario)
        rule.until(15_000) { vm.seriesList.value.size == 6 } // the auth stand-in's series, synced at start
        // Each material gets one SaleRow and one InvoiceRow with its series and L1, so each ends
        // with exactly two rows to check.
        for ((name, series, l1) in listOf(Triple("纯牛奶 250ml×24", "常温奶", "乳制品"), Triple("橙汁 1L×6", "果汁饮料", "饮料"))) {
            vm.db.replaceSales(listOf(SaleRow("2026-11", "华北一店", materialCode = name, materialName = name, productSeries = series, productCategory = l1)))
            vm.db.replaceInvoice(listOf(InvoiceRow("2026-11", "华北一店", "2026-11-20", 1.0, series, l1, name, name)))
        }
        rule.openProfile("产品系列")
        // The counts after the series names change by one as a material moves: 低温酸奶 · 3 is
        // expected once 纯牛奶 has joined it.
        Host.waitFor(rule, "常温奶 · 2")
        rule.onNodeWithText("编辑").performClick()
        rule.onNodeWithText("纯牛奶 250ml×24").performClick()
        rule.onNodeWithText("低温酸奶").performClick()
        Host.waitFor(rule, "低温酸奶 · 3")
        rule.scrollTo("橙汁 1L×6").onNodeWithText("橙汁 1L×6").performClick()
        rule.onNodeWithText("+ 新建系列").performClick()
        // The new series' name is generated, so only its 系列 N pattern is checked.
        rule.until(5_000) { vm.seriesList.value.single { it.material == "橙汁 1L×6" }.series.matches(Regex("系列 \\d+")) }

        // Sales and invoice rows are joined and grouped by material name into lists of (series,
        // L1) pairs; for example, 纯牛奶 yields two pairs, one from each table.
        val rows = (vm.db.querySales().map { it.materialName to (it.productSeries to it.productCategory) } +
            vm.db.queryInvoice().map { it.materialName to (it.productSeries to it.productCategory) }).groupBy({ it.first }, { it.second })
        assertEquals(List(2) { "低温酸奶" to "乳制品" }, rows["纯牛奶 250ml×24"])
        // A newly created series carries no L1, so both 橙汁 rows get an empty category.
        assertTrue(rows["橙汁 1L×6"]!!.let { r -> r.size == 2 && r.all { (s, l1) -> s.startsWith("系列 ") && l1 == "" } })
    }

    /**
     * A sale whose material 新品X matches no series counts as unmatched. Assigning it to 常温奶 copies
     * that series' L1 乳制品 into the row, appends 新品X to the series list and drops the count from 1
     * to 0.
     */
    @Test fun unmatchedMaterialIsAssignedToASeriesWithItsL1() {
        Host.prepare()
        val db = AppDb(Host.context)
        db.replaceSeries(listOf(ProductSeries("纯牛奶", "常温奶", "乳制品")))
        db.replaceSales(listOf(SaleRow("2026-11", "甲店", materialCode = "X1", materialName = "新品X")))
        // The view model is built over the same AppDb, so its reads see the rows written above.
        val vm = AppViewModel(Host.context, Store(Host.context), db)
        assertEquals(1, vm.unmatchedCount.value)
        vm.assignSeriesForMaterial("新品X", "常温奶")
        assertEquals("常温奶" to "乳制品", db.querySales().single().let { it.productSeries to it.productCategory })
        assertEquals(ProductSeries("新品X", "常温奶", "乳制品"), vm.seriesList.value.last())
        assertEquals(0, vm.unmatchedCount.value)
    }
}

/** Another app opens a file with this one: Android hands the VIEW intent to the running activity. */
private fun open(a: MainActivity, uri: Uri) = InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(a, Intent(Intent.ACTION_VIEW, uri))

/**
 * Takes every node with the text 确认导入 and clicks the one that has a click action; filterToOne
 * fails the test on none or several.
 */
private fun ComposeTestRule.confirmImport() = onAllNodesWithText("确认导入").filterToOne(hasClickAction()).performClick()

/** A minimal .xlsx: texts through xl/sharedStrings.xml (the first as two rich-text runs), numbers as formulas with their cached values, in xl/worksheets/sheet1.xml. */
internal fun xlsx(vararg rows: List<Any>): ByteArray {
    // A string's position in this list is the index that its cell stores.
    val shared = mutableListOf<String>()
    val sheet = rows.mapIndexed { r, cells ->
        cells.mapIndexed { c, v ->
            val ref = "${'A' + c}${r + 1}"
            // A number becomes a SUM formula over itself with the same cached value; for example,
            // 100 gives <f>SUM(100)</f><v>100</v>. Any other value is appended to shared and its
            // cell holds that index with t="s".
            if (v is Number) "<c r=\"$ref\"><f>SUM($v)</f><v>$v</v></c>" else { shared += v.toString(); "<c r=\"$ref\" t=\"s\"><v>${shared.size - 1}</v></c>" }
        }.joinToString("", "<row r=\"${r + 1}\">", "</row>")
    }.joinToString("", "<worksheet><sheetData>", "</sheetData></worksheet>")
    // The first shared string is split into two rich-text runs (期间 becomes 期 and 间), so a reader
    // must join runs to get the text; a one-character string stays a plain <t>.
    val sst = shared.mapIndexed { i, s ->
        if (i == 0 && s.length > 1) "<si><r><t>${s.take(1)}</t></r><r><t>${s.drop(1)}</t></r></si>" else "<si><t>$s</t></si>"
    }.joinToString("", "<sst>", "</sst>")
    val out = ByteArrayOutputStream()
    // The archive holds just these two entries and no other part of a full workbook.
    ZipOutputStream(out).use { z ->
        for ((name, xml) in listOf("xl/sharedStrings.xml" to sst, "xl/worksheets/sheet1.xml" to sheet)) {
            z.putNextEntry(ZipEntry(name)); z.write(xml.toByteArray()); z.closeEntry()
        }
    }
    return out.toByteArray()
}
