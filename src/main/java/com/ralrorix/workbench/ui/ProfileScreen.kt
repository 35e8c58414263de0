/*
 * Builds the "我的" tab as one lazy list of white rows in groups separated by spacers, with five
 * AlertDialogs composed after the list so they overlay it. Each dialog is shown by its own
 * remembered Boolean. Row items and action objects receive those MutableState holders, so
 * visibility is switched by whichever part holds the reference. The settings dialog only hands
 * off: its buttons get showSettings together with showAbout, showClearConfirm or vm. View-model
 * flows are collected here and passed down as State objects. The file picker and the scan
 * launchers report their outcomes through the view model.
 */
package com.ralrorix.workbench.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrorix.workbench.ui.theme.IosColors

/**
 * 「我的」页：顶部个人信息卡片 + 分组设置列表（凭证/系列、数据、更新与设置），
 * 以及刷新、自动抓取、设置、关于、清除数据五个对话框。
 */
@Composable
fun ProfileScreen(
    vm: AppViewModel,
    onOpenCredential: () -> Unit,
    onOpenSeries: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenProfileDetail: () -> Unit,
) {
    // Read during composition because the file callback, ScanRowItem and OpenManualAction use this
    // Context later, outside composition.
    val context = LocalContext.current
    // Kept as State objects, because the row pieces read .value themselves.
    val credentials = vm.credentials.collectAsState()
    val seriesCount = vm.seriesCount.collectAsState()
    val fetching = vm.fetching.collectAsState()
    val autoFetch = vm.autoFetch.collectAsState()
    val auth = vm.auth.collectAsState()

    val showRefreshConfirm = remember { mutableStateOf(false) }
    // Holds the on/off choice waiting for confirmation, kept apart from the collected autoFetch
    // value; the dialog text and its button label read this, not the stored setting.
    val pendingAutoFetch = remember { mutableStateOf(false) }
    val showAutoFetchConfirm = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    val showAbout = remember { mutableStateOf(false) }
    val showClearConfirm = remember { mutableStateOf(false) }

    // 数据总表：选中的文件交给外部文件导入，结果与提示都落在 vm 里
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.handleExternalFile(uri, context.contentResolver)
    }
    // rememberDesktopScanLaunchers returns a Pair, destructured here in the order (scan,
    // permission); ScanRowItem gets both together with the context.
    val (scanLauncher, cameraPermissionLauncher) = rememberDesktopScanLaunchers(vm)

    LazyColumn(Modifier.fillMaxSize().background(IosColors.groupBg)) {
        item {
            Text(
                "我的",
                modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 8.dp),
                color = IosColors.labelPrimary,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // 个人信息卡片，点击进入「个人信息」
        item {
            val a = auth.value
            // The name falls back from a non-blank username to the account, then to an empty
            // string; for example, username "" with account "13900000000" shows the account.
            val name = a?.username?.ifBlank { null } ?: a?.account ?: ""
            Row(
                Modifier.fillMaxWidth().background(Color.White).clickable { onOpenProfileDetail() }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(52.dp).background(Color(0xFF0E6E63), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // take(1) yields the first character for the avatar, and an empty name gives
                    // an empty circle rather than an exception.
                    Text(name.take(1), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                }
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(name, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF3D3730))
                    Spacer(Modifier.height(2.dp))
                    Text("账号：${a?.account ?: ""}", fontSize = 13.sp, color = Color(0xFF8A8378))
                }
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(20.dp), tint = Color(0xFFD4CDC0))
            }
        }
        // Sits just under the profile card, so messages written to vm.message, such as the
        // camera-permission notice, appear near the top of the tab.
        item { MessageLine(vm) }
        // 凭证与产品系列
        item { Spacer(Modifier.height(20.dp)) }
        item { CredentialRowItem(onOpenCredential, credentials, seriesCount) }
        item { ProfileSeriesItem(onOpenSeries) }
        // 数据
        item { Spacer(Modifier.height(20.dp)) }
        // Receives showRefreshConfirm, the flag for the refresh dialog below, together with
        // fetching.
        item { ProfileRefreshItem(fetching, showRefreshConfirm) }
        // The trailing (this) passes this LazyItemScope to the function value that ProfileDataItem
        // returns; AutoFetchItem on the next line follows the same pattern.
        item { ProfileDataItem(fetching, fileLauncher)(this) }
        item { AutoFetchItem(autoFetch, pendingAutoFetch, showAutoFetchConfirm)(this) }
        // Both launchers come from rememberDesktopScanLaunchers, so a granted camera permission
        // starts the scan itself.
        item { ScanRowItem(context, scanLauncher, cameraPermissionLauncher) }
        // 更新与设置
        item { Spacer(Modifier.height(20.dp)) }
        item { ProfileCheckUpdateItem(vm) }
        item { ProfileSettingsItem(showSettings) }
        item { Spacer(Modifier.height(24.dp)) }
    }

    // 刷新数据确认
    if (showRefreshConfirm.value) {
        // vm.getTodayRefreshCount() is called each time the dialog text composes, so the count
        // shown is whatever the view model reports when it is drawn.
        AlertDialog(
            onDismissRequest = HideRefreshConfirmAction(showRefreshConfirm),
            title = { Text("刷新数据") },
            text = { Text("将重新抓取全部客户数据，今日已刷新 ${vm.getTodayRefreshCount()} 次。确定刷新？") },
            confirmButton = { TextButton(onClick = RefreshConfirmAction(vm, showRefreshConfirm)) { Text("刷新") } },
            dismissButton = { TextButton(onClick = HideRefreshConfirmAction(showRefreshConfirm)) { Text("取消") } },
        )
    }

    // 自动抓取开关确认：按钮文字随待定的选择变化
    if (showAutoFetchConfirm.value) {
        // Tapping outside and cancelling share ProfileAutoFetchConfirmDismiss with only the flag;
        // only the accept action gets vm and the pending choice.
        AlertDialog(
            onDismissRequest = ProfileAutoFetchConfirmDismiss(showAutoFetchConfirm),
            title = { Text("自动抓取") },
            text = {
                Text(
                    if (pendingAutoFetch.value) "开启后每天 7:00、18:00、21:00 自动抓取全部客户数据"
                    else "关闭后不再定时自动抓取"
                )
            },
            confirmButton = {
                TextButton(onClick = ProfileAutoFetchConfirmAccept(vm, pendingAutoFetch, showAutoFetchConfirm)) {
                    // The confirm label comes from the same pendingAutoFetch that picks the dialog
                    // text, so label and text always describe the same choice.
                    ProfileAutoFetchLabel(pendingAutoFetch)
                }
            },
            dismissButton = { TextButton(onClick = ProfileAutoFetchConfirmDismiss(showAutoFetchConfirm)) { Text("取消") } },
        )
    }

    // 设置：关于 / 清除数据 / 退出登录
    if (showSettings.value) {
        // There is only a confirm button here, labelled "关闭", and it uses the same dismiss action
        // as tapping outside.
        AlertDialog(
            onDismissRequest = ProfileSettingsDismiss(showSettings),
            title = { Text("设置") },
            text = {
                Column {
                    // Each settings button's action receives showSettings plus the flag or vm it
                    // targets, which makes this dialog a hub for the three follow-up steps.
                    TextButton(onClick = ShowAboutFromSettings(showSettings, showAbout)) {
                        Text("关于", color = Color(0xFF3D3730))
                    }
                    TextButton(onClick = ShowClearConfirmFromSettings(showSettings, showClearConfirm)) {
                        Text("清除数据", color = Color(0xFFC62828))
                    }
                    TextButton(onClick = LogoutFromSettings(vm, showSettings)) {
                        Text("退出登录", color = Color(0xFFC62828))
                    }
                }
            },
            confirmButton = { TextButton(onClick = ProfileSettingsDismiss(showSettings)) { Text("关闭") } },
        )
    }

    // 关于
    if (showAbout.value) {
        // Shows vm.localVersion; the manual action needs the context, and the update check goes
        // through CheckUpdateAction with vm.
        AlertDialog(
            onDismissRequest = HideAboutAction(showAbout),
            title = { Text("云曦工作台") },
            text = { Text("当前版本 ${vm.localVersion}") },
            confirmButton = {
                Row {
                    TextButton(onClick = OpenManualAction(context)) { Text("使用手册") }
                    TextButton(onClick = CheckUpdateAction(vm)) { Text("检查更新") }
                }
            },
            dismissButton = { TextButton(onClick = HideAboutAction(showAbout)) { Text("关闭") } },
        )
    }

    // 清除数据确认
    if (showClearConfirm.value) {
        // Only ClearDataConfirmAction receives vm; cancel and tapping outside both use
        // HideClearConfirmAction with just the flag.
        AlertDialog(
            onDismissRequest = HideClearConfirmAction(showClearConfirm),
            title = { Text("清除数据") },
            text = { Text("将清除本机全部客户凭证与数据（登录信息保留），且无法恢复。确定清除？") },
            confirmButton = {
                TextButton(onClick = ClearDataConfirmAction(vm, showClearConfirm)) {
                    Text("清除", color = Color(0xFFC62828))
                }
            },
            dismissButton = { TextButton(onClick = HideClearConfirmAction(showClearConfirm)) { Text("取消") } },
        )
    }
}
