/*
 * Checks version comparison in two places: UpdateChecker.atLeast called directly, and the manual
 * check in AppViewModel through the message it posts. The @After resets the Stubs update server to
 * 2.0.0 with minimum 1.0.0, so later tests start from the same offer.
 */
package com.ralrorix.workbench

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrorix.workbench.data.UpdateChecker
import com.ralrorix.workbench.stubs.Stubs
import com.ralrorix.workbench.ui.AppViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class UpdateCheckerTest {
    @get:Rule val rule = createEmptyComposeRule()
    @After fun close() {
        Host.close()
        Stubs.update.setVersion("2.0.0", "1.0.0", false)
    }

    /**
     * Segments compare as numbers, so 1.10 beats 1.9, and a missing segment counts as 0, so 1.2
     * equals 1.2.0. A non-numeric segment, as in 1.x, makes both directions true.
     */
    @Test fun atLeastComparesNumericSegmentsPaddedWithZeros() {
        val cases = listOf(
            Triple("1.9.8", "1.9.8", true), Triple("1.9.8", "2.0.0", false), Triple("2.0.0", "1.9.8", true),
            Triple("1.10", "1.9", true), Triple("1.2", "1.2.0", true), Triple("1.2.0", "1.2", true),
            Triple("1.2", "1.2.1", false), Triple("1.x", "1.0", true), Triple("1.0", "1.x", true),
        )
        for ((a, b, want) in cases) assertEquals("$a >= $b", want, UpdateChecker.atLeast(a, b))
    }

    /** AppViewModel.checkUpdate's compareVersions, seen in the manual check's message against the app's 1.9.8. */
    @Test fun manualCheckOffersOnlyStrictlyNewerVersions() {
        Stubs.startAll()
        Stubs.update.setVersion("1.9.8", "1.0.0", false)
        val scenario = Host.launch(loggedIn = true)
        rule.onNodeWithText("我的").performClick() // the login screen would clear the message after 3 s
        lateinit var vm: AppViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        val newer = "发现新版本 v"
        val latest = "当前已是最新版本 (v1.9.8)"
        // A leading v is ignored, a trailing .0 adds nothing, and an empty version reads as a
        // failed check; only a strictly newer version sets updateInfo.
        val cases = listOf("1.10" to newer, "1.9.8.1" to newer, "v2" to newer, "v1.9.8" to latest,
            "1.9.8.0" to latest, "1.9" to latest, "1.9.7" to latest, "" to "暂时无法检查版本，请稍后重试")
        for ((remote, want) in cases) {
            Stubs.update.setVersion(remote, "1.0.0", false)
            // Both are cleared before each check, so the wait sees this round's message and not
            // the previous one.
            vm.updateInfo.value = null
            vm.message.value = null
            vm.checkUpdate(true)
            rule.waitUntil(15_000) { rule.waitForIdle(); vm.message.value != null } // the answer resumes on the main looper
            assertTrue(remote, vm.message.value!!.startsWith(want))
            assertEquals(remote, want == newer, vm.updateInfo.value?.latest == remote)
        }
    }
}
