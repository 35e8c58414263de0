/*
 * Drives the sign-in flows through MainActivity: login, register checks, password reset, wrong
 * input, QR login, series sync at start, the profile detail page, and the download link. Each test
 * launches through Host, types into the text fields by position, and waits for on-screen messages.
 * It then checks the persisted Store, AppDb or Stubs.auth. Before each test the Stubs are started
 * and an update version is set. Afterwards the host is closed, the version is restored and the
 * account password is set back to "123456", because two tests change it and the others log in with
 * it.
 */
package com.ralrorix.workbench

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrorix.workbench.Host.ACCOUNT
import com.ralrorix.workbench.data.AppDb
import com.ralrorix.workbench.data.AuthApi
import com.ralrorix.workbench.data.Store
import com.ralrorix.workbench.stubs.Stubs
import com.ralrorix.workbench.ui.ScanActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The sign-in jobs, each through MainActivity against the auth stand-in. */
@RunWith(AndroidJUnit4::class)
class AuthJobsTest {
    /**
     * An empty compose rule starts no activity itself; Host.launch starts MainActivity and the
     * rule finds its content.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun noUpdateDialog() { Stubs.startAll(); Stubs.update.setVersion("1.9.8", "1.0.0", false) }

    @After fun close() {
        Host.close()
        Stubs.update.setVersion("2.0.0", "1.0.0", false)
        // Needed because resetPasswordReplacesOldOne and the profile test leave the password at
        // "654321".
        runBlocking { AuthApi.resetPassword(Stubs.auth.url(), ACCOUNT, "123456") }
    }

    /**
     * A getter, so each read builds a new Store on Host.context and sees the current persisted
     * values.
     */
    private val store get() = Store(Host.context)

    /** Types into the text fields on screen, in order. */
    private fun type(vararg values: String) = values.forEachIndexed { i, v ->
        rule.onAllNodes(hasSetTextAction())[i].run { performTextClearance(); performTextInput(v) }
    }

    /** Taps a control of the login screen, scrolled into the small default screen first. */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Fills the first two text fields (account, then password) and taps 登录.
     */
    private fun login(account: String, password: String) {
        type(account, password)
        tap("登录")
    }

    @Test fun loginKeepsStoredLoginAcrossRestartAndSyncsSeries() {
        Host.launch()
        login(ACCOUNT, "123456")
        Host.waitFor(rule, "登录成功")
        rule.onNodeWithText("首页").assertExists()
        assertEquals(ACCOUNT, store.auth?.account)
        // One known material must map to its series, which shows the series sync ran after login.
        assertEquals("常温奶", AppDb(Host.context).querySeries().single { it.material == "纯牛奶 250ml×24" }.series)
        // Relaunching must land on 首页 from the stored login alone, with no scan-login button.
        Host.close()
        Host.launch()
        rule.onNodeWithText("首页").assertExists()
        rule.onNodeWithText("扫码登录", substring = true).assertDoesNotExist()
    }

    @Test fun registerChecksFieldsThenLogsIn() {
        // "139" plus nanoTime modulo 10^8, zero-padded to 8 digits; nanoTime ending in 00012345
        // gives 13900012345, so reruns most likely register a new account.
        val phone = "139" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0')
        Host.launch()
        tap("立即注册")
        // Each case breaks one rule: a 10-digit phone, a 5-character password, then a mismatched
        // confirmation; type clears the fields before refilling them.
        for ((fields, error) in listOf(
            listOf("1390000000", "abcdef", "abcdef") to "请输入正确的11位手机号",
            listOf(phone, "abcde", "abcde") to "密码长度至少6位",
            listOf(phone, "abcdef", "abcdeg") to "两次输入的密码不一致",
        )) {
            type(*fields.toTypedArray())
            tap("注册")
            Host.waitFor(rule, error)
        }
        type(phone, "abcdef", "abcdef")
        tap("注册")
        Host.waitFor(rule, "登录成功")
        assertEquals(phone, store.auth?.account)
    }

    @Test fun resetPasswordReplacesOldOne() {
        Host.launch()
        tap("找回密码")
        type(ACCOUNT, "654321", "654321")
        tap("重置密码")
        Host.waitFor(rule, "密码重置成功")
        // Reads the password on the server side as well as checking the on-screen message.
        assertEquals("654321", Stubs.auth.passwordOf(ACCOUNT))
        tap("返回登录")
        // The old password must now be rejected.
        login(ACCOUNT, "123456")
        Host.waitFor(rule, "账号或密码错误")
        login(ACCOUNT, "654321")
        Host.waitFor(rule, "登录成功")
    }

    @Test fun wrongPasswordAndEmptyFieldShowMessages() {
        Host.launch()
        tap("登录")
        Host.waitFor(rule, "请输入账号和密码")
        login(ACCOUNT, "wrong-pass")
        Host.waitFor(rule, "账号或密码错误")
        // A rejected login leaves no stored auth.
        assertNull(store.auth)
    }

    @Test fun qrLoginTakesScannedTokenAndRejectsOtherCodes() {
        val scenario = Host.launch()
        // CAMERA is granted on the shadow application before the scan button is tapped.
        shadowOf(Host.context as Application).grantPermissions(Manifest.permission.CAMERA)
        scan(scenario, "hello")
        Host.waitFor(rule, "无效的二维码，请扫描云曦工作台电脑端二维码")
        val token = Stubs.auth.issueToken(ACCOUNT)
        // A sync code carrying server, a freshly issued token and the account.
        scan(scenario, "ralrorix://sync?server=${Stubs.auth.url()}&token=$token&account=$ACCOUNT")
        Host.waitFor(rule, "同步成功！已登录：演示用户")
        // The scanned token is stored unchanged.
        assertEquals(token, store.auth?.token)
    }

    /** Taps 扫码登录 and answers the started ScanActivity with this code. */
    private fun scan(scenario: ActivityScenario<MainActivity>, code: String) {
        tap("📷  扫码登录")
        scenario.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            assertEquals(ScanActivity::class.java.name, started.intent.component?.className)
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("scan_result", code))
        }
    }

    @Test fun storedLoginSyncsSeriesAtStart() {
        Host.launch(loggedIn = true)
        val db = AppDb(Host.context)
        // Waits up to 15 seconds for exactly 6 series rows.
        rule.waitUntil(15_000) { db.querySeries().size == 6 }
        // The fetch date must equal today in yyyy-MM-dd format.
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date()), store.lastSeriesFetchDate)
    }

    @Test fun profileDetailEditsNameChangesPasswordAndLogsOut() {
        Host.launch(loggedIn = true)
        val db = AppDb(Host.context)
        rule.waitUntil(15_000) { db.querySeries().isNotEmpty() }
        rule.onNodeWithText("我的").performClick()
        // onFirst picks one of possibly several nodes showing this name.
        rule.onAllNodesWithText("演示用户").onFirst().performClick()
        rule.onNodeWithText("昵称").performClick()
        type("小王")
        rule.onNodeWithText("确定").performClick()
        Host.waitFor(rule, "昵称已更新")
        assertEquals("小王", store.auth?.username)
        rule.onNodeWithText("修改密码").performClick()
        // Fields are old, new and confirm; the mismatch, the short password and the wrong old
        // password are each tried before the valid attempt.
        type("123456", "654321", "654322")
        rule.onNodeWithText("确定").performClick()
        Host.waitFor(rule, "两次密码不一致")
        type("123456", "65432", "65432")
        rule.onNodeWithText("确定").performClick()
        Host.waitFor(rule, "新密码至少6位")
        type("000000", "654321", "654321")
        rule.onNodeWithText("确定").performClick()
        Host.waitFor(rule, "原密码错误")
        // The failed attempts left the server password unchanged.
        assertEquals("123456", Stubs.auth.passwordOf(ACCOUNT))
        // 修改密码 is tapped again before the valid attempt.
        rule.onNodeWithText("修改密码").performClick()
        type("123456", "654321", "654321")
        rule.onNodeWithText("确定").performClick()
        Host.waitFor(rule, "密码重置成功")
        assertEquals("654321", Stubs.auth.passwordOf(ACCOUNT))
        rule.onNodeWithText("退出登录").performClick()
        // Logout brings back the login screen and clears the stored auth, yet the 6 series rows
        // stay in AppDb.
        Host.waitFor(rule, "扫码登录")
        assertNull(store.auth)
        assertEquals(6, db.querySeries().size)
    }

    @Test fun downloadWindowsToolOpensItsPage() {
        Host.launch()
        tap("📥  下载 Windows 工作台")
        // The started intent must carry ACTION_VIEW and the fixed URL used by onDownloadClick.
        val started = shadowOf(Host.context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://app.workbench.example/download/windows", started.dataString)
    }
}
