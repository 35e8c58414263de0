/*
 * Checks where MainActivity lands at start: the login screen without stored auth, or 首页 with it.
 * The second test also checks that each profile row opens its own page and that back returns to
 * 我的.
 */
package com.ralrorix.workbench

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrorix.workbench.stubs.Stubs
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartsTest {
    @get:Rule val rule = createEmptyComposeRule()
    @After fun close() = Host.close()

    @Test fun loginScreenShowsWithoutStoredLogin() {
        Host.launch()
        rule.onNodeWithText("扫码登录", substring = true).assertExists()
        rule.onNodeWithText("首页").assertDoesNotExist()
    }

    @Test fun storedLoginLandsOnHomeAndProfileOpensEachPage() {
        Stubs.startAll()
        // A remote version equal to the app's own 1.9.8 keeps the update dialog from covering the
        // pages.
        Stubs.update.setVersion("1.9.8", "1.0.0", false)
        val scenario = Host.launch(loggedIn = true)
        rule.onNodeWithText("重新抓取最新数据").assertExists()
        rule.onNodeWithText("我的").performClick()
        // Each pair holds a profile row and a text only its page shows; 刷新数据 after back shows that
        // 我的 is visible again.
        for ((row, title) in listOf("客户凭证" to "当前没有凭证，请先录入。", "产品系列" to "编辑", "演示用户" to "修改密码")) {
            rule.onAllNodesWithText(row).onFirst().performClick()
            rule.onNodeWithText(title).assertExists()
            rule.onNodeWithText("首页").assertDoesNotExist()
            Host.back(scenario)
            rule.onNodeWithText("刷新数据").assertExists()
        }
    }
}
