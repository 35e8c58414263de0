/*
 * Opens a QR scanner as soon as the screen is composed and turns a scanned sync link into a token
 * login. ScanScreen registers the scan contract, launches it once from LaunchedEffect, and
 * navigates back after the scanner returns, whether or not a code was read. handleScanResult
 * reports every failure through vm.message rather than throwing.
 */
package com.ralrorix.workbench.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScanScreen(vm: AppViewModel, onBack: () -> Unit) {
    // The launcher is registered during composition so that the LaunchedEffect below can call
    // launch on it; null contents means the scan was cancelled or read nothing.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        if (result.contents != null) {
            handleScanResult(vm, result.contents)
            onBack()
        } else {
            onBack()
        }
    }

    // Keying on Unit starts the scanner once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        val options = ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt("将电脑端二维码放入框内，自动同步")
            setBeepEnabled(true)
            setOrientationLocked(false)
            setBarcodeImageEnabled(false)
            setCameraId(0)
        }
        scanLauncher.launch(options)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("扫码同步") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, "返回")
                    }
                }
            )
        }
    ) { padding ->
        Box(
            Modifier
                .padding(padding)
                .fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text("正在启动摄像头，请将电脑端二维码放入取景框内", textAlign = TextAlign.Center)
        }
    }
}

internal fun handleScanResult(vm: AppViewModel, content: String) {
    try {
        // 解析格式: ralrorix://sync?server=xxx&token=xxx&account=xxx
        if (content.startsWith("ralrorix://sync?")) {
            // Splitting on the first "=" only keeps later "=" inside the value. For example,
            // "server=a&token=b=c&x" gives server→a and token→"b=c", and "x" is dropped. Duplicate
            // keys keep the last value, and values are not URL-decoded.
            val params = content.substringAfter("?").split("&").mapNotNull { part ->
                val kv = part.split("=", limit = 2)
                if (kv.size == 2) kv[0] to kv[1] else null
            }.toMap()

            val server = params["server"]
            val token = params["token"]
            val account = params["account"]

            // Server and token must be non-empty, while a missing account becomes an empty string.
            if (!server.isNullOrEmpty() && !token.isNullOrEmpty()) {
                vm.loginWithToken(server, account ?: "", token)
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
