/*
 * Drives the credential screens and desktop sync of MainActivity through Compose test actions. The
 * tests cover clipboard paste, manual add, edit and delete, file import through the system picker,
 * LAN pull and push against SyncServer, login from a scanned desktop QR code, and the merge rules
 * of the view model and AppDb. Each test starts the activity with Host.launch and reaches screens
 * by tapping as a user would. It then waits for on-screen text with Host.waitFor or for model
 * state with until, and checks what AppDb stored. The internal helpers at the end are shared with
 * the other screen tests.
 */
package com.ralrorix.workbench

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrorix.workbench.data.AppDb
import com.ralrorix.workbench.data.Credential
import com.ralrorix.workbench.data.Crawler
import com.ralrorix.workbench.data.Store
import com.ralrorix.workbench.stubs.Stubs
import com.ralrorix.workbench.stubs.SyncServer
import com.ralrorix.workbench.ui.AppViewModel
import com.ralrorix.workbench.ui.ScanActivity
import java.io.File
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class CredentialJobsTest {
    /**
     * An empty rule: Host.launch starts the activity, and the rule only finds and drives its
     * nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Runs Host's cleanup after every test.
     */
    @After fun close() = Host.close()

    @Test fun credentialScreenPastesAddsEditsAndDeletes() {
        val scenario = Host.launch(loggedIn = true)
        rule.openProfile("客户凭证")
        rule.onNodeWithText("一键粘贴录入（剪贴板）").performClick()
        // With nothing on the clipboard, the paste only reports that it is empty.
        Host.waitFor(rule, "剪贴板为空，请先在微信中复制凭证内容")
        // One line of space-separated fields is read as name, district, account and password. The
        // row then shows district · account · brand, with the default brand.
        scenario.onActivity { it.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("c", "北京店 朝阳区 bj01 pw")) }
        rule.onNodeWithText("一键粘贴录入（剪贴板）").performClick()
        Host.waitFor(rule, "朝阳区 · bj01 · 默认")

        rule.onNodeWithContentDescription("手动添加凭证").performClick()
        rule.field("凭据名称").performTextInput("测试一店")
        rule.field("行政区").performTextInput("海淀区")
        rule.field("登录账号").performTextInput("t001")
        rule.field("登录密码").performTextInput("pw1")
        rule.onNodeWithText("伊利").performClick()
        // The save button lies below the form, so it is scrolled into view first.
        rule.onNodeWithText("保存").performScrollTo().performClick()
        Host.waitFor(rule, "海淀区 · t001 · 伊利")

        rule.onAllNodesWithContentDescription("编辑")[0].performClick() // 北京店 sorts first
        rule.field("登录账号").performTextReplacement("bj02")
        rule.onNodeWithText("蒙牛").performClick()
        rule.onNodeWithText("保存").performScrollTo().performClick()
        Host.waitFor(rule, "朝阳区 · bj02 · 蒙牛")

        // The icons carry 删除 as content description, and index 1 is 测试一店 after 北京店. The confirm
        // button in the dialog is then the only node with 删除 as text.
        rule.onAllNodesWithContentDescription("删除")[1].performClick()
        rule.onNodeWithText("确定删除「测试一店」吗？").assertExists()
        rule.onNodeWithText("删除").performClick()
        // Deletion completes after the click returns, so the shown texts are polled.
        rule.until(5_000) { "测试一店" !in Host.texts(rule) }
        val stored = vmOf(scenario).db.queryCredentials().single()
        // The brand picked in the UI is stored as its code, and the password is kept only encoded,
        // read back here with Crawler.decodePwd.
        assertEquals(listOf("北京店", "朝阳区", "bj02", "mengniu", "pw"),
            listOf(stored.name, stored.district, stored.account, stored.brand, Crawler.decodePwd(stored.credentialB64)))
    }

    @Test fun credentialFileIsReadThroughThePickerAlsoWhenWeChatIsMissing() {
        val scenario = Host.launch(loggedIn = true)
        rule.openProfile("客户凭证")
        rule.onNodeWithText("一键读取文件录入(.json/.txt)").performClick()
        // A URI to a file that does not exist makes the read fail without adding anything.
        answer(scenario, Intent().setData(Uri.fromFile(File(Host.context.cacheDir, "gone.json"))))
        Host.waitFor(rule, "读取文件失败")

        // WeChat is not found, so the button shows a toast and falls back to the document picker;
        // answer returns that request.
        rule.onNodeWithText("一键打开微信").performClick()
        assertEquals("未检测到微信，请手动选择文件", ShadowToast.getTextOfLatestToast())
        // JSON entries with no brand get the default one.
        val json = """[{"name":"上海店","district":"浦东","account":"sh01","password":"pw"}]"""
        val asked = answer(scenario, Intent().setData(fileUri("creds.json", json.toByteArray())))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.action)
        Host.waitFor(rule, "浦东 · sh01 · 默认")
        assertEquals("sh01", vmOf(scenario).db.queryCredentials().single().account)
    }

    @Test fun lanSyncPullsEverythingAndPushesCredentialsAndSales() {
        val scenario = Host.launch(loggedIn = true)
        rule.openProfile("客户凭证")
        // Pulls from the shared sync server, whose seed gives the counts in the summary.
        rule.lanSync(Stubs.sync.port(), "desk-token-123", "同步到本机")
        Host.waitFor(rule, "2 个客户凭证、6 条产品系列、3 行销售明细（1 个月）、2 条开票")
        Host.waitFor(rule, "华东二店")
        val db = vmOf(scenario).db
        assertEquals(listOf("华东二店", "华北一店"), db.queryCredentials().map { it.name })
        assertEquals("乳制品", db.querySeries().first { it.material == "纯牛奶 250ml×24" }.l1)
        assertEquals(2, db.queryInvoice().size)
        // A lambda, so each call queries again; the later pull must still give the same tax.
        val tax = { db.querySales().first { it.customer == "华北一店" && it.materialCode == "M1001" }.tax }
        assertEquals(869.73, tax(), 1e-9)

        // A desktop service of its own, so the shared stand-in keeps its seed.
        val desk = SyncServer.start()
        try {
            // Emptied first, so the counts after the push are exactly what this device sent.
            desk.clearStore()
            rule.lanSync(desk.port(), "desk-token-123", "推送到电脑端")
            Host.waitFor(rule, "已导入 2 个凭证、3 行销售")
            assertEquals(2 to 3, desk.credentialCount() to desk.salesCount())
            // Pulling the pushed rows back keeps the tax; the series and invoices it lacks stay.
            rule.lanSync(desk.port(), "desk-token-123", "同步到本机")
            Host.waitFor(rule, "2 个客户凭证、0 条产品系列、3 行销售明细")
            assertEquals(869.73, tax(), 1e-9)
            assertEquals(6 to 2, db.querySeries().size to db.queryInvoice().size)
        } finally { desk.stop() }
    }

    @Test fun lanSyncFailuresLeaveLocalDataAndShowTheResult() {
        val scenario = Host.launch(loggedIn = true)
        val vm = vmOf(scenario)
        vm.updateCredential(Credential("本地店", account = "l1"))
        rule.openProfile("客户凭证")
        val desk = SyncServer.start()
        try {
            desk.clearStore()
            rule.lanSync(desk.port(), "desk-token-123", "同步到本机")
            // An empty desktop store produces a message and replaces nothing.
            Host.waitFor(rule, "电脑端没有可同步的数据")
            rule.lanSync(desk.port(), "wrong", "同步到本机")
            rule.until(10_000) { vm.message.value == "" } // SyncClient's 403 result carries no text
        } finally { desk.stop() }
        // Binds a free port and closes it at once, so nothing listens there and the connection
        // fails.
        val closed = ServerSocket(0).use { it.localPort }
        rule.lanSync(closed, "desk-token-123", "同步到本机")
        Host.waitFor(rule, "无法连接电脑同步服务：")
        // None of the three failures touched the local credential.
        assertEquals(listOf("本地店"), vm.db.queryCredentials().map { it.name })
    }

    @Test fun desktopQrFromProfileLogsInWithTheScannedTokenAndSyncsSeries() {
        // The camera permission is granted so that the scanner can be launched.
        shadowOf(Host.context as Application).grantPermissions(Manifest.permission.CAMERA)
        val scenario = Host.launch(loggedIn = true)
        val store = Store(Host.context)
        val before = store.auth
        val vm = vmOf(scenario)
        // Waits for the series sync that follows launch, so the series request count read later is
        // settled.
        rule.until(15_000) { vm.db.querySeries().size == 6 }
        rule.onNodeWithText("我的").performClick()
        fun scan(code: String): Intent {
            rule.scrollTo("扫一扫同步电脑端").onNodeWithText("扫一扫同步电脑端").performClick()
            return answer(scenario, Intent().putExtra("scan_result", code))
        }
        // The code is not the app's sync link. The pending request went to ScanActivity, the
        // message says the code is invalid, and the stored login stays unchanged.
        assertEquals(ScanActivity::class.java.name, scan("http://127.0.0.1/other").component?.className)
        rule.until(5_000) { vm.message.value == "无效的二维码，请扫描云曦工作台电脑端二维码" }
        assertEquals(before, store.auth)
        val served = Stubs.auth.seriesRequests()
        val token = Stubs.auth.issueToken(Host.ACCOUNT)
        // A valid link carries the auth server, a token issued for Host.ACCOUNT, and that account.
        // Scanning it stores them as the login and triggers exactly one more series download.
        scan("ralrorix://sync?server=${Stubs.auth.url()}&token=$token&account=${Host.ACCOUNT}")
        rule.until(15_000) { vm.message.value == "同步成功！已登录：演示用户" }
        assertEquals(token to Host.ACCOUNT, store.auth?.let { it.token to it.account })
        assertEquals(served + 1, Stubs.auth.seriesRequests())
        assertEquals(6, vm.db.querySeries().size)
    }

    @Test fun mergeKeepsStoredFieldsAnImportLeavesEmptyAndCredentialsUpsertByName() {
        // Builds the view model directly, with no activity, on a prepared context.
        Host.prepare()
        val db = AppDb(Host.context)
        val vm = AppViewModel(Host.context, Store(Host.context), db)
        vm.updateCredential(Credential("甲店", alias = "甲", district = "一区", account = "a1", credentialB64 = "cHc="))
        // The first row is a header that names the columns. 甲店 comes again with an empty account
        // and a new district: 二区 replaces 一区, the empty account leaves a1, and the alias and
        // encoded password are kept.
        vm.importCredentialsFromRows(listOf(listOf("客户", "账号", "区域"), listOf("甲店", "", "二区"), listOf("乙店", "b1", "")))
        assertEquals("已导入 2 个客户凭证，当前共 2 个", vm.message.value)
        val a = db.queryCredentials().first { it.name == "甲店" }
        assertEquals(listOf("甲", "二区", "a1", "cHc="), listOf(a.alias, a.district, a.account, a.credentialB64))
        // updateCredential replaces by name rather than adding a second 甲店, and the list is
        // ordered with 乙店 before 甲店.
        vm.updateCredential(a.copy(account = "a2"))
        assertEquals(listOf("乙店" to "b1", "甲店" to "a2"), vm.credentials.value.map { it.name to it.account })
        // Two credentials with the same name in one replace leave only the later one.
        db.replaceCredentials(listOf(Credential("丙店", account = "c1"), Credential("丙店", account = "c2")))
        assertEquals(listOf("c2"), db.queryCredentials().map { it.account })
    }
}

/**
 * onActivity runs its block before returning, so vm is set, and ViewModelProvider gives the same
 * instance the screen uses.
 */
internal fun vmOf(s: ActivityScenario<MainActivity>): AppViewModel {
    lateinit var vm: AppViewModel
    s.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
    return vm
}

/** Answers the activity's pending request for a result (file picker, scanner) as Android does; returns what was asked. */
internal fun answer(s: ActivityScenario<MainActivity>, data: Intent?): Intent {
    // Takes the next activity started for a result, so each call consumes one pending request, and
    // delivers RESULT_OK with data to it.
    lateinit var asked: Intent
    s.onActivity { a ->
        val shadow = shadowOf(a)
        asked = shadow.nextStartedActivityForResult.intent
        shadow.receiveResult(asked, Activity.RESULT_OK, data)
    }
    return asked
}

/**
 * Writes the bytes to a file in the cache directory and returns its file URI.
 */
internal fun fileUri(name: String, bytes: ByteArray): Uri = Uri.fromFile(File(Host.context.cacheDir, name).apply { writeBytes(bytes) })

/** waitUntil for conditions on the model or database: lets the main thread take the results posted to it. */
internal fun ComposeTestRule.until(ms: Long, condition: () -> Boolean) = waitUntil(ms) { waitForIdle(); condition() }

/**
 * Matches any node that accepts text and whose text contains the label, so the label may be part
 * of a longer one; acting on it needs exactly one match.
 */
internal fun ComposeTestRule.field(label: String) = onNode(hasSetTextAction() and hasText(label, substring = true))

/**
 * Scrolls the screen's scrollable container until the text is shown, then returns the rule for
 * chaining.
 */
internal fun ComposeTestRule.scrollTo(text: String): ComposeTestRule = apply { onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }

/** From home: the 我的 tab, then one of its rows. */
internal fun ComposeTestRule.openProfile(row: String) {
    onNodeWithText("我的").performClick()
    // The row's text can appear more than once, so the first match is tapped.
    onAllNodesWithText(row).onFirst().performClick()
}

/**
 * Fills the sync dialog with the loopback address, the port and the token, then presses the pull
 * or push button named by button.
 */
private fun ComposeTestRule.lanSync(port: Int, token: String, button: String) {
    onNodeWithContentDescription("云端同步凭证").performClick()
    field("电脑端地址").performTextReplacement("127.0.0.1")
    field("端口").performTextReplacement(port.toString())
    field("令牌").performTextReplacement(token)
    onNodeWithText(button).performClick()
}
