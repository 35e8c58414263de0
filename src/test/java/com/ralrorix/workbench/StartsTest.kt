package com.ralrorix.workbench

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun loginScreenShowsWithoutStoredLogin() {
        Host.launch()
        rule.onNodeWithText("扫码登录", substring = true).assertExists()
    }
}
