/*
 * Checks the home summary and the customer detail against sales seeded through Portal.seedSales.
 * The tests cover per-region amounts and comparisons, the unmatched-material prompt, pull to
 * refresh, region and period filters, opening and closing the detail, and sharing and saving its
 * image. Expected figures are computed here from the seeded rows with the formatting the screen
 * uses, so the assertions follow whatever the portal serves in the current month. Each test sets
 * the update service's versions before it runs and restores them afterwards.
 */
package com.ralrorix.workbench

import android.content.ContentUris
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrorix.workbench.Portal.C1
import com.ralrorix.workbench.Portal.C2
import com.ralrorix.workbench.data.AppDb
import com.ralrorix.workbench.data.Credential
import com.ralrorix.workbench.data.SaleRow
import com.ralrorix.workbench.stubs.Stubs
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.DecimalFormat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class DetailJobsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun noUpdatePrompt() { Stubs.startAll(); Stubs.update.setVersion("1.9.8", "1.0.0", false) }
    @After fun close() { Host.close(); Stubs.update.setVersion("2.0.0", "1.0.0", false) }

    /**
     * Two decimals with thousands separators: 23787.61 yuan is 2.378761 wan and shows as 2.38.
     */
    private val wan = DecimalFormat("#,##0.00")
    /**
     * Sums one customer's net revenue for one period and converts it to wan.
     */
    private fun wan(rows: List<SaleRow>, c: String, p: String) = rows.filter { it.customer == c && it.period == p }.sumOf { it.netRevenue } / 1e4
    /**
     * Signed percent change with one decimal, so 4 against 2 gives +100.0%.
     */
    private fun pct(cur: Double, base: Double) = String.format("%+.1f", (cur - base) / base * 100) + "%"
    /**
     * Looks for the exact text among all nodes shown at this moment.
     */
    private fun has(text: String) = Host.texts(rule).contains(text)

    /**
     * Seeds only C1, opens it from the summary, and confirms the detail by its heading.
     */
    private fun openDetail(): Pair<ActivityScenario<MainActivity>, List<SaleRow>> {
        val rows = Portal.seedSales(C1)
        val scenario = Host.launch(loggedIn = true)
        rule.onNodeWithText(C1).performScrollTo().performClick()
        rule.onNodeWithText("本期开票额").assertExists()
        return scenario to rows
    }

    @Test fun summaryShowsRegionsComparesPeriodsFiltersRefreshesAndPromptsUnmatched() {
        val rows = Portal.seedSales(C1, C2)
        val (cur, last, same) = Portal.months()
        Host.launch(loggedIn = true)
        // The seeded 矿泉水 rows have their series cleared, which raises the prompt.
        Host.waitFor(rule, "有 1 个物料未匹配到产品系列") // 矿泉水 550ml×24 is in no series
        rule.onNodeWithText("稍后再说").performClick()
        rule.onNodeWithText("$cur 开票合计").assertExists()
        // The summary's scrollable list; rows must be scrolled into view before their text can be
        // found.
        val list = rule.onNode(hasScrollToNodeAction())
        for ((region, c) in listOf("无锡区" to C2, "苏州区" to C1)) {
            list.performScrollToNode(hasText(region))
            list.performScrollToNode(hasText(c))
            val now = wan(rows, c, cur)
            // Each region shows its header, the customer, this month's amount in wan, and
            // month-on-month and year-on-year changes computed from the same rows.
            for (t in listOf(region, c, "${wan.format(now)} 万", "环比 ${pct(now, wan(rows, c, last))}", "同比 ${pct(now, wan(rows, c, same))}")) assertTrue(t, has(t))
        }

        // Pull to refresh rebuilds the view from the database: a customer stored meanwhile shows up.
        AppDb(Host.context).replaceCredentials(listOf(Portal.good1, Portal.good2, Credential("新开客户", district = "无锡区")))
        // With the list at the top, the swipe down triggers the refresh instead of scrolling.
        list.performScrollToIndex(0)
        list.performTouchInput { swipeDown() }
        Host.waitFor(rule, "新开客户")

        rule.onNodeWithText("📍 全部区域 ▾").performClick()
        // The option is picked inside the popup, since the list also shows 苏州区.
        rule.onNode(hasText("苏州区") and hasAnyAncestor(isPopup())).performClick()
        rule.onNodeWithText("完成").performClick()
        rule.onNodeWithText("📍 1 个区域 ▾").assertExists()
        list.performScrollToNode(hasText(C1))
        // With one region chosen, 无锡区 and its customer are gone.
        assertFalse(has("无锡区") || has(C2))

        rule.onNodeWithText("📅 $cur ▾").performClick()
        rule.onNode(hasText(last) and hasAnyAncestor(isPopup())).performClick()
        Host.waitFor(rule, "$last 开票合计")
        list.performScrollToNode(hasText(C1))
        // Only this month, last month and the same month last year were seeded. Last month's
        // previous month and its month a year earlier are both absent, so both comparisons show a
        // dash.
        for (t in listOf("${wan.format(wan(rows, C1, last))} 万", "环比 —", "同比 —")) assertTrue(t, has(t))
    }

    @Test fun tappingACustomerOpensItsDetailAndBackClosesIt() {
        val (scenario, rows) = openDetail()
        val (cur, last, same) = Portal.months()
        val vm = Portal.vm(scenario)
        assertTrue(vm.detailOpen.value)
        rule.onNodeWithText("首页").assertDoesNotExist()
        // The detail shows the three periods' amounts with no space before 万, along with the
        // category, series and materials of the seeded rows.
        for (t in listOf(cur, last, same).map { "${wan.format(wan(rows, C1, it))}万" } + listOf("乳制品", "常温奶", "纯牛奶 250ml×24", "饮料", "橙汁 1L×6"))
            assertTrue(t, has(t))
        // Back closes the detail but stays in the activity, returning to the list.
        Host.back(scenario)
        rule.onNodeWithText("客户数据").assertExists()
        rule.onNodeWithText("本期开票额").assertDoesNotExist()
        assertFalse(vm.detailOpen.value)
    }

    /**
     * Native graphics give the rendered image real pixels for the colour check below.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun detailMenuSharesTheImageAndSavesItToPictures() {
        val (scenario, _) = openDetail()
        rule.onNodeWithContentDescription("菜单").performClick()
        rule.onNodeWithText("📤 分享").performClick()
        lateinit var started: List<Intent>
        // Drains every started activity, since the chooser may not be the only one.
        scenario.onActivity { a -> started = generateSequence { shadowOf(a).nextStartedActivity }.toList() }
        val send = started.single { it.action == Intent.ACTION_CHOOSER }.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "image/png", send.action to send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The image is shared through the app's FileProvider from a non-empty file under
        // cache/share.
        assertEquals("com.ralrorix.workbench.fileprovider", uri.authority)
        assertTrue(File(Host.context.cacheDir, "share/${uri.lastPathSegment}").length() > 0)

        val png = ByteArrayOutputStream()
        lateinit var resolver: org.robolectric.shadows.ShadowContentResolver
        scenario.onActivity { a ->
            resolver = shadowOf(a.contentResolver)
            // Robolectric's fake MediaStore gives the first picture row id 1; its bytes land in png.
            resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), png)
        }
        rule.onNodeWithContentDescription("菜单").performClick()
        rule.onNodeWithText("🖼️ 保存图片").performClick()
        // Saving inserts one image row named after the customer under Pictures/云曦工作台. It then
        // updates that row with IS_PENDING 0.
        val inserted = resolver.insertStatements.single().contentValues
        assertEquals("云曦工作台-$C1.png", inserted.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("Pictures/云曦工作台", inserted.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        val update = resolver.updateStatements.single()
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1) to 0, update.uri to update.contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING))
        // The series chart's bars are filled in the palette, the first (largest) in its first colour.
        val bmp = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size())
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        assertTrue(px.contains(0xFF0F9D6B.toInt()))
        assertEquals("已保存到相册：Pictures/云曦工作台", ShadowToast.getTextOfLatestToast())
    }
}
