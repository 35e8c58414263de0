/*
 * Shared pieces for the secondary pages: a title bar with a back arrow, the launcher pair for
 * scan-syncing with the desktop client, and a one-line message strip bound to vm.message. The
 * launchers form a chain. A granted camera permission launches ScanActivity through the scan
 * launcher, and a non-null scan string goes to handleScanResult. A denial instead writes
 * vm.message, which MessageLine then shows on whichever page includes it.
 */
package com.ralrorix.workbench.ui

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrorix.workbench.ui.theme.IosColors

/** 二级页顶部导航栏：返回箭头 + 大标题，右侧可放操作按钮 */
@Composable
internal fun BackTitleBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp).padding(top = 8.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the 24dp icon is clickable, so the back tap target is the arrow itself, not the
        // whole bar.
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            "返回",
            modifier = Modifier.size(24.dp).clickable { onBack() },
            tint = IosColors.blue,
        )
        Spacer(Modifier.width(4.dp))
        Text(title, modifier = Modifier.weight(1f), color = IosColors.labelPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        // actions run in the Row's RowScope after the weighted title, which places them at the
        // right edge.
        actions()
    }
}

/**
 * 扫码同步电脑端的两个启动器：ScanActivity 以 "scan_result" 返回二维码内容（取消时为 null，不提示），
 * 交给 ScanScreen 的 [handleScanResult]；相机权限授权后直接开始扫码，无需再点一次。
 */
@Composable
internal fun rememberDesktopScanLaunchers(vm: AppViewModel) = LocalContext.current.let { context ->
    val scanLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val content = result.data?.getStringExtra(ScanActivity.EXTRA_RESULT)
        // The safe call also yields null when the result carries no data Intent, so that case is
        // dropped silently too.
        if (content != null) handleScanResult(vm, content)
    }
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // scanLauncher is declared above so this callback can capture it; the intent is built
            // from the composition's context.
            scanLauncher.launch(Intent(context, ScanActivity::class.java))
        } else {
            // A denial is reported only through vm.message, and the scan is not retried.
            vm.message.value = "需要相机权限才能扫码，请在设置中开启"
        }
    }
    // Returned as a Pair so callers can destructure the scan and permission launchers, in that
    // order.
    scanLauncher to cameraPermissionLauncher
}

/** vm.message 的一行小字提示，点一下即清除；没有消息时不占位置 */
@Composable
internal fun MessageLine(vm: AppViewModel) {
    // The elvis return exits before any layout when message is null; collecting here recomposes
    // the line whenever the message changes.
    val msg = vm.message.collectAsState().value ?: return
    Text(
        msg,
        modifier = Modifier.fillMaxWidth().clickable(onClick = ClearMessageAction(vm))
            .padding(horizontal = 16.dp, vertical = 8.dp),
        fontSize = 12.sp,
        color = Color(0xFF8A8378),
    )
}
