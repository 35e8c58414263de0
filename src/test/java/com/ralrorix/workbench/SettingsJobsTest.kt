/*
 * Checks the settings on the profile page of a logged-in MainActivity. The auto-fetch switch
 * changes only after its confirmation. The settings open the manual as a VIEW intent, clear local
 * data while keeping the login, and log out to the login screen. openSettings scrolls to 设置,
 * clicks it and returns the rule, so calls can chain.
 */
package com.ralrorix.workbench

import android.content.Intent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrorix.workbench.data.Credential
import com.ralrorix.workbench.data.Store
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SettingsJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    @After fun close() = Host.close()

    /**
     * Cancel must leave the switch on; only 关闭 turns it off and stores autoFetch as false.
     */
    @Test fun autoFetchSwitchChangesOnlyAfterConfirmation() {
        Host.launch(loggedIn = true)
        rule.onNodeWithText("我的").performClick()
        rule.scrollTo("自动抓取").onNode(isToggleable()).assertIsOn().performClick()
        rule.onNodeWithText("关闭后不再定时自动抓取").assertExists()
        rule.onNodeWithText("取消").performClick()
        rule.onNode(isToggleable()).assertIsOn().performClick()
        rule.onNodeWithText("关闭").performClick()
        rule.onNode(isToggleable()).assertIsOff()
        assertFalse(Store(Host.context).autoFetch)
    }

    @Test fun settingsOpenTheManualClearDataAfterConfirmationAndLogOut() {
        val scenario = Host.launch(loggedIn = true)
        val vm = vmOf(scenario)
        rule.until(15_000) { vm.seriesList.value.isNotEmpty() } // the series synced at start
        // A credential is added so that clearing has a row to remove.
        vm.updateCredential(Credential("甲店", account = "a1"))
        rule.onNodeWithText("我的").performClick()

        rule.openSettings().onNodeWithText("关于").performClick()
        rule.onNodeWithText("使用手册").performClick()
        lateinit var manual: Intent
        // Robolectric records started activities without running them, so the manual's intent is
        // read from the shadow's queue.
        scenario.onActivity { manual = shadowOf(it).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW to "https://manual.example/manual", manual.action to manual.dataString)
        rule.onNodeWithText("关闭").performClick()

        rule.openSettings().onNodeWithText("清除数据").performClick()
        rule.onNodeWithText("将清除本机全部客户凭证与数据（登录信息保留），且无法恢复。确定清除？").assertExists()
        // After clearing, credentials and series are both empty and the profile shows zero counts,
        // yet the login stays until 退出登录.
        rule.onNodeWithText("清除").performClick()
        assertTrue(vm.db.queryCredentials().isEmpty() && vm.db.querySeries().isEmpty())
        rule.scrollTo("客户凭证")
        Host.waitFor(rule, "0 个 · 0 条系列")
        rule.onNodeWithText("产品系列").performClick()
        Host.waitFor(rule, "暂无产品系列")
        Host.back(scenario)

        rule.openSettings().onNodeWithText("退出登录").performClick()
        // Logging out removes the stored auth and shows the QR login screen again.
        Host.waitFor(rule, "扫码登录")
        assertNull(Store(Host.context).auth)
    }
}

private fun ComposeTestRule.openSettings(): ComposeTestRule = apply { scrollTo("设置").onNodeWithText("设置").performClick() }
