/*
 * Draws a single sign-in form that switches between login, registration and password reset. All
 * three modes share the account and password fields, and a confirmation field is added outside
 * login mode. The main button checks input locally, then passes server, account and password to
 * the matching view model call; a failed check is written to the view model's message instead. A
 * QR path first makes sure camera permission is held, then starts ScanActivity and parses the
 * returned text into a token login. Any message, from this screen or from the view model, is shown
 * in red under the links and cleared after three seconds.
 */
package com.ralrorix.workbench.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * All form state is kept with remember inside this composable, so it survives recomposition but is
 * lost when the screen leaves composition; server keeps its starting value because no field here
 * edits it.
 */
@Composable
fun LoginScreen(vm: AppViewModel) {
    // Collecting the message as state makes the screen recompose whenever the view model sets or
    // clears it, which drives both the red text and its auto-clear timer.
    val msg by vm.message.collectAsState()
    val context = LocalContext.current

    // 扫码启动器
    val scanLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val content = result.data?.getStringExtra(ScanActivity.EXTRA_RESULT)
        // When the result carries no string extra, for example when data is null, nothing happens
        // and no message is shown; only a returned string reaches the parser.
        if (content != null) handleScanLogin(vm, content)
    }

    // 相机权限
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // The permission callback starts the scanner itself, so the tap that triggered the
            // request goes on to scanning once permission is granted, without a second tap.
            val intent = Intent(context, ScanActivity::class.java)
            scanLauncher.launch(intent)
        } else {
            // Denial only writes a message; the scan button calls the permission launcher again on
            // its next tap.
            vm.message.value = "需要相机权限才能扫码，请在设置中开启"
        }
    }

    // 状态
    var server by remember { mutableStateOf(System.getProperty("ralrorix.auth.server", "https://server.example")) }
    // account, password and confirm start empty; switching modes clears password and confirm but
    // keeps account, so a number typed for registration is still there after going back to login.
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // One showPwd flag feeds both password fields, so tapping the toggle on either one reveals or
    // hides both at once.
    var showPwd by remember { mutableStateOf(false) }
    var mode by remember { mutableStateOf("login") } // login | register | reset

    // The whole column scrolls, so the card and footer below the form stay reachable when the
    // content is taller than the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 32.dp)
    ) {
        Spacer(Modifier.height(80.dp))

        // Logo
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0xFF0E6E63)),
                contentAlignment = Alignment.Center
            ) {
                Text("云", color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(14.dp))
            Text("云曦工作台", color = Color(0xFF3D3730), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("客户销售数据分析工具", color = Color(0xFF8A8378), fontSize = 13.sp)
        }

        Spacer(Modifier.height(50.dp))

        // ===== 输入框（微信风格）=====
        // 账号输入框
        WechatTextField(
            value = account,
            onValueChange = { account = it },
            hint = if (mode == "login") "账号" else "手机号"
        )

        Spacer(Modifier.height(1.dp))
        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFE8E4DC))
        Spacer(Modifier.height(20.dp))

        // 密码输入框
        WechatPasswordField(
            value = password,
            onValueChange = { password = it },
            hint = if (mode == "reset") "新密码" else "密码",
            showPwd = showPwd,
            onTogglePwd = { showPwd = !showPwd }
        )

        Spacer(Modifier.height(1.dp))
        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFE8E4DC))

        // 确认密码（仅注册/重置模式显示）
        if (mode != "login") {
            Spacer(Modifier.height(20.dp))
            WechatPasswordField(
                value = confirm,
                onValueChange = { confirm = it },
                hint = "确认密码",
                showPwd = showPwd,
                onTogglePwd = { showPwd = !showPwd }
            )
            Spacer(Modifier.height(1.dp))
            HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFE8E4DC))
        }

        Spacer(Modifier.height(36.dp))

        // 主按钮
        Button(
            onClick = {
                when (mode) {
                    "login" -> {
                        // Login only checks for blank fields; a value made only of spaces counts
                        // as blank and is refused here.
                        if (account.isBlank() || password.isBlank()) {
                            vm.message.value = "请输入账号和密码"
                            return@Button
                        }
                        vm.login(server, account, password)
                    }
                    "register" -> {
                        val err = when {
                            // The pattern needs exactly eleven digits with a leading 1:
                            // 10000000000 passes, while 1000000000 (ten digits) or 20000000000
                            // fails. The checks run in order and only the first failure is
                            // reported, so a bad number hides a short password.
                            !account.matches(Regex("^1\\d{10}$")) -> "请输入正确的11位手机号"
                            // length counts characters, so "12345" is refused and "123456"
                            // accepted; the comparison with confirm is exact text, so a trailing
                            // space in one field counts as a mismatch.
                            password.length < 6 -> "密码长度至少6位"
                            password != confirm -> "两次输入的密码不一致"
                            else -> null
                        }
                        // return@Button leaves only the onClick lambda, so the view model is not
                        // called once an error message is set.
                        if (err != null) { vm.message.value = err; return@Button }
                        vm.register(server, account, password)
                    }
                    "reset" -> {
                        // Reset repeats the registration checks, so the account here must also be
                        // an eleven-digit number with a leading 1.
                        val err = when {
                            !account.matches(Regex("^1\\d{10}$")) -> "请输入正确的11位手机号"
                            password.length < 6 -> "密码长度至少6位"
                            password != confirm -> "两次输入的密码不一致"
                            else -> null
                        }
                        if (err != null) { vm.message.value = err; return@Button }
                        vm.resetPassword(server, account, password)
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().height(46.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0E6E63), contentColor = Color.White)
        ) {
            // Any mode other than login or register labels the button as a password reset.
            Text(
                when (mode) { "login" -> "登录"; "register" -> "注册"; else -> "重置密码" },
                fontSize = 16.sp
            )
        }

        // 二维码登录（仅登录模式显示）
        if (mode == "login") {
            Spacer(Modifier.height(12.dp))
            // Permission is checked again on every tap rather than remembered, so a permission
            // revoked in settings is requested again before scanning.
            OutlinedButton(
                onClick = {
                    val hasPermission = context.checkSelfPermission(
                        Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                    if (hasPermission) {
                        val intent = Intent(context, ScanActivity::class.java)
                        scanLauncher.launch(intent)
                    } else {
                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                    }
                },
                modifier = Modifier.fillMaxWidth().height(46.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = Color(0xFF0E6E63)
                )
            ) {
                Text("📷  扫码登录", fontSize = 15.sp)
            }
        }

        // 底部链接（左右分布）
        Spacer(Modifier.height(24.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            when (mode) {
                "login" -> {
                    // Each mode link clears both password fields and the current message before
                    // switching, so text typed under one mode's hint is not submitted under
                    // another.
                    Text(
                        "立即注册",
                        modifier = Modifier.clickable { mode = "register"; password = ""; confirm = ""; vm.clearMessage() },
                        color = Color(0xFF576B95), fontSize = 14.sp
                    )
                    Text(
                        "找回密码",
                        modifier = Modifier.clickable { mode = "reset"; password = ""; confirm = ""; vm.clearMessage() },
                        color = Color(0xFF576B95), fontSize = 14.sp
                    )
                }
                "register", "reset" -> {
                    // The empty spacer takes the first slot of the SpaceBetween row and pushes the
                    // back-to-login link to the right edge; without it the lone link would sit on
                    // the left.
                    Spacer(Modifier.width(0.dp))
                    Text(
                        "返回登录",
                        modifier = Modifier.clickable { mode = "login"; password = ""; confirm = ""; vm.clearMessage() },
                        color = Color(0xFF576B95), fontSize = 14.sp
                    )
                }
                else -> {}
            }
        }

        // 消息提示
        msg?.let {
            Spacer(Modifier.height(24.dp))
            Text(it, modifier = Modifier.fillMaxWidth(), color = Color(0xFFFA5151), fontSize = 13.sp, textAlign = TextAlign.Center)
            // Keyed by the message text, the timer restarts when a different message replaces the
            // current one, so each new text stays for three seconds. When msg becomes null from
            // any source, this block leaves composition and a pending timer is cancelled.
            LaunchedEffect(it) {
                delay(3000)
                vm.clearMessage()
            }
        }

        // ===== 底部工具下载区（始终显示）=====
        Spacer(Modifier.weight(1f))
        // The description card and download button appear in all three modes and read no form
        // state.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFF8F8F8))
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("平台介绍", color = Color(0xFF333333), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text(
                    "云曦工作台是客户销售数据分析工具，支持：\n" +
                    "• 客户销售数据自动抓取与分析\n" +
                    "• 本期/上期/同期对比分析\n" +
                    "• 产品系列与SKU数据展示\n" +
                    "• 手机与电脑端数据同步\n" +
                    "• 客户凭证本地加密存储",
                    color = Color(0xFF666666), fontSize = 12.sp, lineHeight = 18.sp
                )
                Spacer(Modifier.height(12.dp))
                OutlinedButton(
                    onClick = { onDownloadClick(context) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF0E6E63))
                ) {
                    Text("📥  下载 Windows 工作台", fontSize = 15.sp)
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        Text(
            "云曦工作台 v1.9.8 · 手机端",
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFFB2B2B2), fontSize = 11.sp, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(20.dp))
    }
}

// 扫码回调处理
private fun handleScanLogin(vm: AppViewModel, content: String) {
    // Anything thrown while parsing or while calling loginWithToken becomes a failure message
    // instead of escaping the activity result callback.
    try {
        // 格式：ralrorix://sync?server=http://x&token=xx&account=xx
        if (content.startsWith("ralrorix://sync?")) {
            // The query is everything after the first question mark, split on & into key=value
            // pieces. Pieces without an equals sign are dropped, and for a repeated key toMap
            // keeps the last value.
            val params = content.substringAfter("?").split("&").mapNotNull {
                // limit = 2 splits only at the first equals sign, so token=ab==c yields the key
                // token and the value ab==c, keeping the later equals signs in the value.
                val parts = it.split("=", limit = 2)
                if (parts.size == 2) parts[0] to parts[1] else null
            }.toMap()
            // Missing keys become empty strings, so the check below treats absent and empty values
            // alike.
            val serverUrl = params["server"] ?: ""
            val account = params["account"] ?: ""
            val token = params["token"] ?: ""
            // Server and token are required but account is not, so a code without an account
            // parameter is passed on with an empty account string.
            if (serverUrl.isNotEmpty() && token.isNotEmpty()) {
                vm.loginWithToken(serverUrl, account, token)
            } else {
                vm.message.value = "二维码信息不完整"
            }
        } else {
            vm.message.value = "无效的二维码，请扫描云曦工作台电脑端二维码"
        }
    } catch (e: Exception) {
        vm.message.value = "解析二维码失败：${e.message}"
    }
}

/**
 * Single-line input with no border of its own, drawing a grey hint over the field while it is
 * empty; the caller draws the divider underneath.
 */
@Composable
private fun WechatTextField(value: String, onValueChange: (String) -> Unit, hint: String) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        textStyle = TextStyle(color = Color(0xFF3D3730), fontSize = 16.sp),
        cursorBrush = SolidColor(Color(0xFF0E6E63)),
        decorationBox = { innerTextField ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The hint and the inner field share one Box, so the hint sits in the cursor's
                // spot and disappears as soon as the first character is typed.
                Box(modifier = Modifier.weight(1f)) {
                    // 空值时显示提示文字
                    if (value.isEmpty()) {
                        Text(hint, color = Color(0xFFB2B2B2), fontSize = 16.sp)
                    }
                    innerTextField()
                }
            }
        }
    )
}

/**
 * Same layout as WechatTextField plus a trailing visibility toggle; the field does not own showPwd
 * and only reports taps through onTogglePwd.
 */
@Composable
private fun WechatPasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    showPwd: Boolean,
    onTogglePwd: () -> Unit
) {
    // The transformation only changes what is drawn; onValueChange still receives the real
    // characters, so the checks in LoginScreen see the plain password.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        textStyle = TextStyle(color = Color(0xFF3D3730), fontSize = 16.sp),
        visualTransformation = if (showPwd) VisualTransformation.None else PasswordVisualTransformation(),
        cursorBrush = SolidColor(Color(0xFF0E6E63)),
        decorationBox = { innerTextField ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(modifier = Modifier.weight(1f)) {
                    // 空值时显示提示文字
                    if (value.isEmpty()) {
                        Text(hint, color = Color(0xFFB2B2B2), fontSize = 16.sp)
                    }
                    innerTextField()
                }
                // 切换密码可见性
                IconButton(onClick = onTogglePwd) {
                    // The toggle glyph follows showPwd, showing a covered-eyes face while the
                    // password is visible and an eye while it is masked.
                    Text(if (showPwd) "🙈" else "👁", fontSize = 16.sp)
                }
            }
        }
    )
}
