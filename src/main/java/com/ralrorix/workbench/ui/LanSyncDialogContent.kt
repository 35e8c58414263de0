/*
 * Renders the body of a dialog where the user enters a PC address, port and token, then asks
 * AppViewModel either to pull data from the PC or to push it to the PC. The three values live in
 * MutableState objects owned by the caller. Each text field writes its edits straight into its
 * state, and both action buttons read the current values when clicked. Every button ends by
 * calling onClose, so dismissing the dialog is left to the caller.
 */
package com.ralrorix.workbench.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Host, port and token are passed on exactly as typed. Nothing here trims them or parses port as a
 * number, so empty or non-numeric input reaches the view model unchanged.
 */
@Composable
internal fun ColumnScope.LanSyncDialogContent(
    host: androidx.compose.runtime.MutableState<String>,
    port: androidx.compose.runtime.MutableState<String>,
    token: androidx.compose.runtime.MutableState<String>,
    onClose: () -> Unit,
    vm: AppViewModel,
) {
    Column(modifier = Modifier.padding(18.dp)) {
            Text(
            "云端同步凭证",
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            Text(
            "双向同步整个客户数据类目：从电脑端拉取（或向电脑推送）客户凭证、产品系列与销售明细，客户数据页即与电脑端一致（需同一 Wi-Fi）",
                color = Color(0xFF8A8378),
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(14.dp))
        // Each keystroke is written back into the caller's state, so the text survives
        // recomposition and is what the buttons read.
        OutlinedTextField(
            value = host.value,
            onValueChange = { host.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("电脑端地址") },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
        )
            Spacer(Modifier.height(10.dp))
            // With weights 1 and 2, the port field takes one third and the token field two thirds
            // of the width left after the 10 dp gap. In a 310 dp row that is 100 dp and 200 dp.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                OutlinedTextField(
                port.value, { port.value = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("端口") },
                    singleLine = true,
                shape = RoundedCornerShape(10.dp),
                )
                OutlinedTextField(
                token.value, { token.value = it },
                    modifier = Modifier.weight(2f),
                    label = { Text("令牌") },
                    singleLine = true,
                shape = RoundedCornerShape(10.dp),
                )
            }
            Spacer(Modifier.height(16.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                TextButton(onClick = onClose) { Text("取消") }
                Spacer(Modifier.width(8.dp))
                // The push starts and the dialog closes at once, without waiting for a result. Any
                // success or failure has to be reported by the view model, since the dialog is
                // gone by then.
                OutlinedButton(onClick = {
                    vm.pushCredentialsToPc(host.value, port.value, token.value)
                    onClose()
                }) { Text("推送到电脑端") }
                Spacer(Modifier.width(8.dp))
                // The view model receives the values before onClose runs, the same order as the
                // push button.
                Button(onClick = {
                    vm.syncCredentials(host.value, port.value, token.value)
                    onClose()
                }) { Text("同步到本机") }
            }
        }
}
