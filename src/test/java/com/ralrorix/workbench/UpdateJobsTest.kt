/*
 * Drives the update dialog against the Stubs update server. The tests cover which dialog appears
 * at start, the manual checks from 我的 and 关于, and a download that passes the unknown-sources
 * permission and a failure before ending in the installer. launch sets the server's offer before
 * starting the activity. @After restores the default offer and turns both failure switches off, so
 * no test affects the next. started drains Robolectric's record, so each call returns only intents
 * started since the last call.
 */
package com.ralrorix.workbench

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrorix.workbench.stubs.Stubs
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UpdateJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    @After fun close() {
        Host.close()
        Stubs.update.setVersion("2.0.0", "1.0.0", false)
        Stubs.update.setVersionFails(false)
        Stubs.update.setDownloadFails(false)
    }

    /**
     * The forced title begins with this text, so waiting for it matches either dialog.
     */
    private val optional = "发现新版本"
    private val forced = "发现新版本（强制更新）"

    private fun launch(latest: String, minimum: String, force: Boolean, loggedIn: Boolean = false): ActivityScenario<MainActivity> {
        Stubs.startAll()
        Stubs.update.setVersion(latest, minimum, force)
        return Host.launch(loggedIn)
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** Every intent the app has started so far. */
    private fun started(scenario: ActivityScenario<MainActivity>): List<Intent> {
        val all = mutableListOf<Intent>()
        // nextStartedActivity removes each intent it returns and gives null when none is left,
        // which ends the loop.
        scenario.onActivity { a -> while (true) all += shadowOf(a).nextStartedActivity ?: break }
        return all
    }

    /**
     * A minimum above the app's 1.9.8, or the force flag, makes the update forced. Only the
     * optional dialog offers 稍后再说, and dismissing it removes the title.
     */
    @Test fun startShowsOptionalOrForcedDialog() {
        for ((v, title) in listOf(Triple("2.0.0", "1.0.0", false) to optional,
                Triple("2.0.0", "1.9.9", false) to forced, Triple("2.0.0", "1.0.0", true) to forced)) {
            launch(v.first, v.second, v.third)
            Host.waitFor(rule, optional)
            assertTrue(v.toString(), title in Host.texts(rule))
            assertEquals(v.toString(), title == optional, "稍后再说" in Host.texts(rule))
            if (title == optional) {
                click("稍后再说")
                assertFalse(Host.texts(rule).any { it.startsWith(optional) })
            }
            // Closing inside the loop lets each case launch a fresh activity.
            Host.close()
        }
    }

    @Test fun equalVersionShowsNothingThenProfileAndAboutCheckAgain() {
        launch("1.9.8", "1.0.0", false, loggedIn = true)
        click("我的")
        val list = rule.onAllNodes(hasScrollToNodeAction()).onFirst()
        list.performScrollToNode(hasText("设置"))
        click("设置")
        click("关于")
        // Restricted to the dialog, because the profile list has a row with the same text.
        val check = rule.onNode(hasText("检查更新") and hasAnyAncestor(isDialog()))
        check.performClick()
        list.performScrollToIndex(0) // the message line is the list's second row, under the dialog
        Host.waitFor(rule, "当前已是最新版本 (v1.9.8)")
        assertFalse(Host.texts(rule).any { it.startsWith(optional) })
        // A failing version request must show the retry message rather than the previous result.
        Stubs.update.setVersionFails(true)
        check.performClick()
        Host.waitFor(rule, "暂时无法检查版本，请稍后重试")
        click("关闭")
        Stubs.update.setVersionFails(false)
        // After the dialog closes, the list's own 检查更新 row finds 2.0.1 and shows the optional
        // dialog.
        Stubs.update.setVersion("2.0.1", "1.0.0", false)
        list.performScrollToNode(hasText("检查更新"))
        click("检查更新")
        Host.waitFor(rule, "最新版本 v2.0.1")
        assertTrue(optional in Host.texts(rule))
    }

    @Test fun downloadAsksForUnknownSourcesThenRetriesThenInstalls() {
        val scenario = launch("2.0.0", "1.0.0", false)
        Host.waitFor(rule, optional)
        val pm = Host.context.packageManager
        // While unknown-source installs are refused, the download button opens that settings page
        // for this package instead of downloading.
        shadowOf(pm).setCanRequestPackageInstalls(false)
        click("立即下载更新")
        val settings = started(scenario).single { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
        assertEquals("package:com.ralrorix.workbench", settings.dataString)

        shadowOf(pm).setCanRequestPackageInstalls(true)
        // A failed download shows 重试下载, which returns the dialog to its download button without
        // downloading.
        Stubs.update.setDownloadFails(true)
        click("立即下载更新")
        Host.waitFor(rule, "重试下载")
        assertTrue("下载失败，请稍后重试" in Host.texts(rule))
        click("重试下载")
        assertTrue("立即下载更新" in Host.texts(rule))

        Stubs.update.setDownloadFails(false)
        val before = Stubs.update.downloads()
        // While the monitor is held, the dialog must show 0% and a determinate bar at 0 in 0..1;
        // the download can only finish after the block exits.
        synchronized(Stubs.update) { // holds the apk answer while the dialog shows the download under way
            click("立即下载更新")
            Host.waitFor(rule, "正在下载安装包 0%…")
            val bar = rule.onNode(hasAnyAncestor(isDialog()) and SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            assertEquals(ProgressBarRangeInfo(0f, 0f..1f), bar.fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo])
            assertTrue("下载中…" in Host.texts(rule))
        }
        var install: Intent? = null
        // The install intent follows the released download, so it is polled for up to 15 s.
        rule.waitUntil(15_000) { install = started(scenario).firstOrNull { it.action == Intent.ACTION_VIEW }; install != null }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The apk is offered from cacheDir through the app's FileProvider with read permission,
        // and exactly one more download was served.
        assertEquals("content://com.ralrorix.workbench.fileprovider/cache/ralrorix-update.apk", install!!.dataString)
        assertTrue(install!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(before + 1, Stubs.update.downloads())
        val apk = javaClass.getResourceAsStream("/stubs/ralrorix-update.apk")!!.readBytes()
        // The saved file must equal, byte for byte, the test resource /stubs/ralrorix-update.apk.
        assertTrue(apk.contentEquals(File(Host.context.cacheDir, "ralrorix-update.apk").readBytes()))
        rule.waitForIdle()
        // Once the installer has been started, no update dialog remains.
        assertFalse(Host.texts(rule).any { it.startsWith(optional) })
    }
}
