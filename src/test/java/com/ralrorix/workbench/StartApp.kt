package com.ralrorix.workbench

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): runs MainActivity under Robolectric against the stand-ins, saves a
 * screenshot of each page it opens to target/start/ and prints the texts shown. Not part of the
 * test suite (its name matches no test pattern); run it with -Dtest=StartApp.
 * -Dstart.login=true starts with a stored login and opens 我的 and each of its pages.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h820dp")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val loggedIn = System.getProperty("start.login") == "true"
        val scenario = Host.launch(loggedIn)
        fun show(name: String) {
            rule.waitForIdle()
            Thread.sleep(1500)
            rule.waitForIdle()
            val file = File("target/start/$name.png")
            Host.screenshot(scenario, file)
            println("== $name ($file)\n" + Host.texts(rule).joinToString("\n") { "  $it" })
        }
        if (!loggedIn) { show("login"); return }
        show("home")
        // The update stand-in offers a newer version at start; close its dialog first.
        rule.onAllNodesWithText("稍后再说").fetchSemanticsNodes().firstOrNull()?.let { rule.onAllNodesWithText("稍后再说").onFirst().performClick() }
        rule.onAllNodesWithText("我的").onFirst().performClick()
        show("profile")
        for ((row, page) in listOf("客户凭证" to "credential", "产品系列" to "series", "演示用户" to "profile-detail")) {
            rule.onAllNodesWithText(row, substring = true).onFirst().performClick()
            show(page)
            Host.back(scenario)
        }
    }
}
