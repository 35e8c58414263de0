/*
 * Runs the app's single activity: it builds the shared view model, sets up notifications and
 * background fetching, passes files opened from other apps to the view model, and draws the
 * Compose root. AppRoot picks the login or main screen from the loggedIn flow and, when updateInfo
 * reports an update, decides whether to show UpdateDialog and whether the update is forced.
 * UpdateDialog reads downloadState to move between offer, downloading, error and done; when done
 * it clears updateInfo and opens the system installer on the downloaded APK. Failures are shown
 * through the view model's message state.
 */
package com.ralrorix.workbench

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider
import com.ralrorix.workbench.data.AppDb
import com.ralrorix.workbench.data.FetchWorker
import com.ralrorix.workbench.data.NotificationHelper
import com.ralrorix.workbench.data.Store
import com.ralrorix.workbench.data.UpdateChecker
import com.ralrorix.workbench.ui.AppViewModel
import com.ralrorix.workbench.ui.LoginScreen
import com.ralrorix.workbench.ui.MainScreen
import com.ralrorix.workbench.ui.theme.RalrorixTheme

class MainActivity : ComponentActivity() {
    /**
     * The factory builds AppViewModel over the application with its own Store and AppDb;
     * viewModels only calls it when no instance is already held for this activity.
     */
    private val vm: AppViewModel by viewModels {
        val app = application
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T =
                AppViewModel(app, Store(app), AppDb(app)) as T
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationHelper.init(this)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions
            // skip the request; the result is not read here.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 100)
        }
        FetchWorker.schedule(this)
        // Handles the launching intent before the UI is set, so a file opened from another app
        // reaches the view model on first start.
        handleExternalOpen(intent)
        setContent {
            RalrorixTheme { AppRoot(vm) }
        }
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // VIEW intents that arrive while this instance is reused go through the same path as the
        // launching intent.
        handleExternalOpen(intent)
    }

    override fun onStop() {
        super.onStop()
    }

    /** 处理其他应用外开的 VIEW intent。 */
    private fun handleExternalOpen(intent: android.content.Intent?) {
        // Only ACTION_VIEW intents carrying a data URI are handled; every other launch returns
        // here without effect.
        if (intent?.action != android.content.Intent.ACTION_VIEW) return
        val uri = intent.data ?: return
        try {
            vm.handleExternalFile(uri, contentResolver)
        } catch (e: Exception) {
            // Any exception from the view model becomes a user message instead of closing the
            // activity.
            vm.message.value = "打开文件失败：${e.message}"
        }
    }
}

/** 登录前显示登录页；登录后进入主界面。同时承载升级弹窗。 */
@Composable
fun AppRoot(model: AppViewModel) {
    val loggedIn by model.loggedIn.collectAsState()
    val updateInfo by model.updateInfo.collectAsState()

    // The update dialog below is drawn after either screen, so it can appear before or after
    // login.
    if (loggedIn) MainScreen(model) else LoginScreen(model)

    // 升级弹窗
    val context = LocalContext.current
    // Computed once per composition; a missing package info or null versionName falls back to
    // "0.0.0", which makes any published version count as newer.
    val localVersion = remember {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0.0.0" }
            .getOrDefault("0.0.0")
    }
    // Example: force=false, minimum below the local version, latest above it: isForced is false,
    // hasNewer is true, so an optional dialog shows; with force=true the same versions give a
    // forced dialog.
    updateInfo?.takeIf { it.exists }?.let { info ->
        // forced: force=true 且低于 latest，或 force=false 且低于 minimum
        val isForced = info.force && !UpdateChecker.atLeast(localVersion, info.latest) ||
            (!info.force && !UpdateChecker.atLeast(localVersion, info.minimum))
        // 非强制时，只在有新版本时弹窗
        val hasNewer = !info.force && !UpdateChecker.atLeast(localVersion, info.latest) && !isForced
        val shouldPrompt = isForced || hasNewer
        if (shouldPrompt) UpdateDialog(model, info, isForced, localVersion, context)
    }
}

@Composable
private fun UpdateDialog(model: AppViewModel, info: UpdateChecker.UpdateInfo, forced: Boolean,
                         localVersion: String, context: android.content.Context) {
    val downloadState by model.downloadState.collectAsState()

    // 下载完成 → 关闭弹窗 + 触发安装
    if (downloadState?.done == true) {
        model.updateInfo.value = null
        model.resetDownload()
        val apk = java.io.File(context.cacheDir, "ralrorix-update.apk")
        try {
            // The authority must match a FileProvider declared for this package, otherwise
            // getUriForFile throws and the catch shows a message.
            val uri = androidx.core.content.FileProvider.getUriForFile(
                context, "${context.packageName}.fileprovider", apk)
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            model.message.value = "无法打开安装程序：${e.message}"
        }
        return
    }

    // True only while a state exists with no error and done is false; a null state means no
    // download has started.
    val isDownloading = downloadState != null && downloadState?.error == null && downloadState?.done == false
    val errorMsg = downloadState?.error

    AlertDialog(
        onDismissRequest = { if (!forced && downloadState == null) model.updateInfo.value = null },
        title = { Text(if (forced) "发现新版本（强制更新）" else "发现新版本", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text(buildString {
                    append("最新版本 v${info.latest}，当前 v$localVersion。\n")
                    if (info.note.isNotBlank()) append("更新内容：${info.note}\n")
                    if (forced) append("\n请更新到最新版本后继续使用。") else append("\n建议更新以获得最新功能。")
                }, fontSize = 14.sp)
                if (isDownloading) {
                    Spacer(Modifier.height(16.dp))
                    // Progress is on a 0–100 scale: 42.7 shows "42%" here and 0.427 in the bar.
                    Text("正在下载安装包 ${downloadState!!.progress.toInt()}%…", fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                    LinearProgressIndicator(progress = downloadState!!.progress / 100f, modifier = Modifier.fillMaxWidth())
                }
                if (errorMsg != null) {
                    Spacer(Modifier.height(10.dp))
                    Text(errorMsg, color = Color(0xffdc2626), fontSize = 13.sp)
                }
            }
        },
        confirmButton = {
            if (isDownloading) {
                Button(onClick = {}) { Text("下载中…") }
            } else if (errorMsg != null) {
                // Retry only resets the download state; the download is started again from the
                // download button.
                Button(onClick = { model.resetDownload() }) { Text("重试下载") }
            } else {
                Button(onClick = {
                    // 检查"允许安装未知应用"权限
                    if (!context.packageManager.canRequestPackageInstalls()) {
                        // 跳转到设置页
                        try {
                            val intent = android.content.Intent(
                                android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                android.net.Uri.parse("package:${context.packageName}"))
                            context.startActivity(intent)
                        } catch (_: Exception) {
                            model.message.value = "请在系统设置中允许本应用安装未知应用"
                        }
                        return@Button
                    }
                    if (info.downloadUrl.isNotBlank()) model.downloadUpdate(info.downloadUrl, context.applicationContext)
                }) {
                    Text("立即下载更新")
                }
            }
        },
        dismissButton = {
            if (!forced && downloadState == null) TextButton(onClick = { model.updateInfo.value = null }) { Text("稍后再说") }
        }
    )
}
