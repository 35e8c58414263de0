/*
 * Builds the customer credential screen and its dialogs from remembered flags and the credential
 * list that the view model exposes. The list recomposes whenever vm.credentials changes. Adding,
 * editing and deleting go through AddCredentialDialogColumnContent, EditCredentialColumnContent
 * and CredentialCard, and each ends in a view model call. Importing can start from a picked text
 * file, which is read here and passed to vm.importCredentialsFromText, from a QR scan through the
 * launchers made by rememberDesktopScanLaunchers, or from a LAN sync dialog. Each dialog is
 * composed after the main column only while its flag is set. Closing a dialog clears that flag.
 */
package com.ralrorix.workbench.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ralrorix.workbench.data.Crawler
import com.ralrorix.workbench.data.Credential
import com.ralrorix.workbench.ui.theme.IosColors

// 品牌门户：id 与 CredentialParser.normBrand 一致，「默认」即 xinxwang
private val credentialBrands = listOf("xinxwang" to "默认", "yili" to "伊利", "mengniu" to "蒙牛", "junlebao" to "君乐宝")

/**
 * 【客户凭证】二级页：凭证列表，手动添加 / 编辑 / 删除，剪贴板、文件、扫码与局域网同步导入
 */
@Composable
fun CredentialScreen(vm: AppViewModel, onBack: () -> Unit) {
    // Read through delegation, so the screen recomposes when the list changes; an empty list swaps
    // the cards for the single import item.
    val creds by vm.credentials.collectAsState()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val showAdd = remember { mutableStateOf(false) }
    val showQrChooser = remember { mutableStateOf(false) }
    val showSync = remember { mutableStateOf(false) }
    // Holds the credential being edited; null means the edit dialog is not composed, and setting a
    // credential opens it.
    val editing = remember { mutableStateOf<Credential?>(null) }
    // 手动添加表单
    val name = remember { mutableStateOf("") }
    // The add-form fields are remembered at screen level rather than inside the dialog, so closing
    // the dialog does not by itself clear what was typed.
    val district = remember { mutableStateOf("") }
    val account = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // Starts on the first brand id in credentialBrands, the one labelled 默认.
    val brand = remember { mutableStateOf("xinxwang") }
    // 局域网同步
    val host = remember { mutableStateOf("") }
    // The port is kept as text because it is bound to a text field; host and token start empty.
    val port = remember { mutableStateOf("9101") }
    val token = remember { mutableStateOf("") }

    // 读取 .json/.txt 文件录入；CredentialParser 同时识别 JSON 与文本
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // A null uri means the picker was cancelled, and nothing happens.
            try {
                // If openInputStream returns null, the use block is skipped and orEmpty passes an
                // empty string on. Otherwise the whole file is read into memory and decoded as
                // UTF-8 before parsing.
                val text = context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                vm.importCredentialsFromText(text)
            } catch (e: Exception) {
                // Any failure while opening or reading is shown through the shared message state
                // instead of propagating.
                vm.message.value = "读取文件失败：${e.message}"
            }
        }
    }
    // Both launchers are created here and used only when the QR chooser's confirm button builds
    // StartScanAction.
    val (scanLauncher, cameraPermissionLauncher) = rememberDesktopScanLaunchers(vm)

    // The dialogs further down are siblings of this column, not children, so they are composed on
    // top of the whole screen.
    Column(Modifier.fillMaxSize().background(IosColors.groupBg)) {
        // The trailing block holds the three action icons. Each click handler is built by passing
        // the matching remembered flag to a helper.
        BackTitleBar("客户凭证", onBack) {
            IconButton(onClick = CredentialScreenShowAdd(showAdd)) { Icon(Icons.Filled.Add, "手动添加凭证", tint = IosColors.blue) }
            IconButton(onClick = CredentialScreenShowQrChooser(showQrChooser)) { Icon(Icons.Filled.QrCodeScanner, "扫码同步", tint = IosColors.blue) }
            IconButton(onClick = CredentialScreenShowSync(showSync)) { Icon(Icons.Filled.Sync, "云端同步凭证", tint = IosColors.blue) }
        }
        // 提示信息，点一下收起
        MessageLine(vm)
        // The message line sits above the list, so the list only takes the remaining height.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // When there are no credentials, one item shows the import content. The returned
            // lambda is invoked with the lazy item scope as its receiver through (this).
            if (creds.isEmpty()) {
                item {
                    // 没有微信时回退到文件选择
                    CredentialScreenItemContent(
                        OpenWeChatOrPick(context, CredentialScreenLaunchFilePicker(fileLauncher)),
                        clipboard, vm, fileLauncher,
                    )(this)
                }
            } else {
                // No key is given, so each card's remembered detail and delete flags follow its
                // position in the list. Deletion is requested by name.
                items(creds) { c ->
                    CredentialCard(c, onEdit = { editing.value = c }, onDelete = { vm.deleteCredential(c.name) })
                }
            }
        }
    }

    // Composed only while showAdd is true; dismissing outside the card clears the flag.
    if (showAdd.value) {
        Dialog(onDismissRequest = { showAdd.value = false }) {
            Card(shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                // The content helper returns a column-scoped lambda that is applied to the Card's
                // scope, and it receives a callback that closes the dialog.
                AddCredentialDialogColumnContent(name, district, account, password, credentialBrands, brand, { showAdd.value = false }, vm)(this)
            }
        }
    }

    // Non-null editing opens the dialog for that credential.
    editing.value?.let { c ->
        // 编辑表单以当前凭证为初值，密码解码后回填
        val eName = remember(c) { mutableStateOf(c.name) }
        val eAccount = remember(c) { mutableStateOf(c.account) }
        // The stored password is decoded from credentialB64 so the field shows plain text to edit.
        val ePassword = remember(c) { mutableStateOf(Crawler.decodePwd(c.credentialB64)) }
        val eDistrict = remember(c) { mutableStateOf(c.district) }
        val eBrand = remember(c) { mutableStateOf(c.brand) }
        Dialog(onDismissRequest = { editing.value = null }) {
            Card(shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                // The original credential goes in with the edited states, and the trailing lambda
                // closes the dialog by clearing editing.
                EditCredentialColumnContent(c, eName, eAccount, ePassword, eDistrict, eBrand, credentialBrands, vm) { editing.value = null }
            }
        }
    }

    if (showSync.value) {
        Dialog(onDismissRequest = { showSync.value = false }) {
            Card(shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                // Host, port and token live at screen level, so values typed here remain when the
                // sync dialog is reopened.
                LanSyncDialogContent(host, port, token, { showSync.value = false }, vm)
            }
        }
    }

    if (showQrChooser.value) {
        // Built only while the chooser is shown. The confirm button closes the chooser first and
        // then starts the scan.
        val startScan = StartScanAction(context, scanLauncher, cameraPermissionLauncher)
        AlertDialog(
            onDismissRequest = { showQrChooser.value = false },
            title = { Text("扫码同步", fontWeight = FontWeight.Bold) },
            text = { Text("将电脑端二维码放入框内，自动同步") },
            confirmButton = { TextButton(onClick = { showQrChooser.value = false; startScan() }) { Text("扫码") } },
            dismissButton = { TextButton(onClick = { showQrChooser.value = false }) { Text("取消") } },
        )
    }
}

/** 单个凭证卡片：点按看详情，右侧编辑 / 删除（删除先确认） */
@Composable
private fun CredentialCard(c: Credential, onEdit: () -> Unit, onDelete: () -> Unit) {
    val showDetail = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    // Maps a brand id to its label, for example "yili" to 伊利; an id not in the list is shown as
    // stored.
    val brandLabel = credentialBrands.firstOrNull { it.first == c.brand }?.second ?: c.brand

    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = CredentialCardShowDetail(showDetail)),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Row(Modifier.padding(start = 14.dp, top = 8.dp, bottom = 8.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(c.name, color = IosColors.labelPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(2.dp))
                // Blank parts are dropped before joining, so an empty district with account "a1"
                // and brand "yili" gives "a1 · 伊利".
                Text(
                    listOf(c.district, c.account, brandLabel).filter { it.isNotBlank() }.joinToString(" · "),
                    color = IosColors.labelSecondary,
                    fontSize = 12.sp,
                )
            }
            IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, "编辑", tint = IosColors.blue) }
            // The delete icon only opens the confirmation dialog; onDelete runs from that dialog's
            // confirm button.
            IconButton(onClick = CredentialCardShowDeleteDialog(showDeleteDialog)) { Icon(Icons.Filled.Delete, "删除", tint = Color(0xFFC62828)) }
        }
    }

    if (showDetail.value) {
        // Remembered inside the if, so it is discarded when the dialog closes and the password is
        // masked again the next time details open.
        val showPwd = remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { showDetail.value = false },
            title = { Text(c.name, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("行政区：${c.district}")
                    Text("登录账号：${c.account}")
                    Text("品牌门户：$brandLabel")
                    // 密码默认遮住，点眼睛切换
                    OutlinedTextField(
                        Crawler.decodePwd(c.credentialB64), {},
                        modifier = Modifier.fillMaxWidth(),
                        readOnly = true,
                        label = { Text("登录密码") },
                        visualTransformation = if (showPwd.value) VisualTransformation.None else PasswordVisualTransformation(),
                        trailingIcon = { IconButton(onClick = { showPwd.value = !showPwd.value }) { WechatPasswordVisibilityIcon(showPwd.value)() } },
                        shape = RoundedCornerShape(10.dp),
                        singleLine = true,
                    )
                }
            },
            confirmButton = { TextButton(onClick = { showDetail.value = false }) { Text("关闭") } },
        )
    }

    if (showDeleteDialog.value) {
        // Dismissing and cancelling share one helper built from the flag; the confirm helper also
        // gets onDelete.
        AlertDialog(
            onDismissRequest = CredentialCardHideDeleteDialog(showDeleteDialog),
            title = { Text("删除凭证", fontWeight = FontWeight.Bold) },
            text = { Text("确定删除「${c.name}」吗？") },
            confirmButton = { TextButton(onClick = CredentialCardDeleteClick(onDelete, showDeleteDialog)) { Text("删除", color = Color(0xFFC62828)) } },
            dismissButton = { TextButton(onClick = CredentialCardHideDeleteDialog(showDeleteDialog)) { Text("取消") } },
        )
    }
}
