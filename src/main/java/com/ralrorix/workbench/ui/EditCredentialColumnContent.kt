/*
 * Renders an edit form for one credential from caller-owned MutableState holders, and each text
 * field and brand chip writes straight into its holder. Save builds a copy of the original
 * credential from those values, passes it to the view model's updateCredential, then calls
 * onClose. Cancel only calls onClose, so the view model gets nothing and the edited holders keep
 * whatever the caller last gave them.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrorix.workbench.data.Credential

/**
 * 编辑凭据对话框的卡片内容：凭据名称、行政区、账号、密码与品牌门户的编辑表单。
 */
@Composable
internal fun ColumnScope.EditCredentialColumnContent(
    credential: Credential,
    name: MutableState<String>, account: MutableState<String>,
    password: MutableState<String>, district: MutableState<String>,
    brand: MutableState<String>,
    brands: List<Pair<String, String>>,
    vm: AppViewModel, onClose: () -> Unit
) {
    // Vertical scrolling keeps the lower fields and the buttons reachable when the card is taller
    // than the space available.
    Column(Modifier.verticalScroll(rememberScrollState()).padding(18.dp)) {
        Text("编辑凭据", fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(14.dp))
        // Every field here is singleLine and filled in from its holder's current value, so the
        // caller decides the starting text before the dialog opens.
        OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(),
            label = { Text("凭据名称") }, shape = RoundedCornerShape(10.dp), singleLine = true)
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(district.value, { district.value = it }, Modifier.fillMaxWidth(),
            label = { Text("行政区（Jira 报工行政区）") }, shape = RoundedCornerShape(10.dp), singleLine = true)
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(account.value, { account.value = it }, Modifier.fillMaxWidth(),
            label = { Text("登录账号") }, shape = RoundedCornerShape(10.dp), singleLine = true)
        Spacer(Modifier.height(10.dp))
        // The transformation only masks what is shown, and password.value still holds the plain
        // text that Save encodes.
        OutlinedTextField(
            password.value, { password.value = it }, Modifier.fillMaxWidth(),
            label = { Text("登录密码") }, visualTransformation = PasswordVisualTransformation(),
            shape = RoundedCornerShape(10.dp), singleLine = true
        )
        Spacer(Modifier.height(10.dp))
        Text("品牌门户", fontSize = 13.sp, color = Color(0xFF8A8378))
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // There is one chip per (key, label) pair, and a chip shows as selected when
            // brand.value equals its key. A click stores the key, never the label.
            brands.forEach { (key, label) ->
                FilterChip(selected = brand.value == key, onClick = { brand.value = key }, label = { Text(label) })
            }
        }
        Spacer(Modifier.height(16.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onClose) { Text("取消") }
            Spacer(Modifier.width(8.dp))
            // Name is trimmed and falls back to the old name when blank, so "  " keeps
            // credential.name. Account and district are trimmed, but the password is not. Its
            // bytes are Base64-encoded with NO_WRAP, so no line breaks are added. Fields not named
            // in copy keep their existing values.
            Button(onClick = {
                vm.updateCredential(
                    credential.copy(
                        name = name.value.trim().ifBlank { credential.name },
                        account = account.value.trim(),
                        credentialB64 = android.util.Base64.encodeToString(password.value.toByteArray(), android.util.Base64.NO_WRAP),
                        district = district.value.trim(),
                        brand = brand.value
                    )
                )
                onClose()
            }) { Text("保存") }
        }
    }
}
