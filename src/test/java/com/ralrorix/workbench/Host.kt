package com.ralrorix.workbench

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.ralrorix.workbench.data.AuthInfo
import com.ralrorix.workbench.data.Store
import com.ralrorix.workbench.stubs.Stubs
import java.io.File
import org.robolectric.shadows.ShadowDialog

/** The host's part under Robolectric: what Android and the servers provide before MainActivity starts. */
object Host {
    const val ACCOUNT = "13800000000"

    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Starts the stand-ins and initialises WorkManager (the manifest's startup provider, which Robolectric does not run). */
    fun prepare(loggedIn: Boolean = false) {
        Stubs.startAll()
        // Robolectric gives every test its own data dir, while FileProvider keeps the first one's roots.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        if (loggedIn) Store(context).auth = AuthInfo(Stubs.auth.issueToken(ACCOUNT), "演示用户", ACCOUNT, Stubs.auth.url())
    }

    private var last: ActivityScenario<MainActivity>? = null

    /** Launches MainActivity; a test class calls [close] after each test. */
    fun launch(loggedIn: Boolean = false): ActivityScenario<MainActivity> {
        prepare(loggedIn)
        return ActivityScenario.launch(MainActivity::class.java).also { last = it }
    }

    /** Destroys the launched activity, as Android does when the app is closed. */
    fun close() { last?.close(); last = null }

    /** The system back key. */
    fun back(scenario: ActivityScenario<MainActivity>) = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** Every text on screen, dialogs included. */
    fun texts(rule: ComposeTestRule): List<String> =
        rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList() }

    /** Waits until a node with this text (or containing it) is on screen. */
    fun waitFor(rule: ComposeTestRule, text: String, timeoutMs: Long = 15_000) =
        rule.waitUntil(timeoutMs) { texts(rule).any { it.contains(text) } }

    /** Draws the activity's window, and a dialog showing over it, to a PNG file. */
    fun screenshot(scenario: ActivityScenario<MainActivity>, file: File) {
        scenario.onActivity { a ->
            val v = a.window.decorView
            val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            v.draw(canvas)
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { d ->
                canvas.drawColor(0x66000000)
                canvas.save()
                canvas.translate((v.width - d.width) / 2f, (v.height - d.height) / 2f)
                d.draw(canvas)
                canvas.restore()
            }
            file.parentFile?.mkdirs()
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
