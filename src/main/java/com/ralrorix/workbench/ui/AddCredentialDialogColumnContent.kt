/*
 * Draws a scrollable form for adding a credential: four single-line text fields, a row of brand
 * chips, a fixed hint and cancel and save buttons. The caller owns every MutableState passed in,
 * and each keystroke or chip click writes straight into it, so the draft lives outside this class
 * across recompositions. Save runs a closure built by addCredentialSubmit, which reads those
 * states at click time, builds a Credential, hands it to the view model and then calls onClose.
 * The label helpers return composable lambdas so that they can be passed directly as slot
 * parameters.
 */
package com.ralrorix.workbench.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Keeps no state of its own, so two instances given the same states show the same draft. Each
 * brands pair is (id, label): the id is what gets stored, and the label is what is shown.
 */
internal class AddCredentialDialogColumnContent(
    private val name: MutableState<String>,
    private val district: MutableState<String>,
    private val account: MutableState<String>,
    private val password: MutableState<String>,
    private val brands: List<Pair<String, String>>,
    private val brand: MutableState<String>,
    private val onClose: () -> Unit,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // verticalScroll lets the form scroll when the fields, chips and buttons are taller than
        // the space the parent gives it.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
        ) {
            Text(
                "手动添加凭证",
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(14.dp))
            OutlinedTextField(
                name.value,
                { name.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = addCredentialNameLabel(),
                shape = RoundedCornerShape(10.dp),
                singleLine = true,
            )
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                district.value,
                { district.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = addCredentialDistrictLabel(),
                shape = RoundedCornerShape(10.dp),
                singleLine = true,
            )
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                account.value,
                { account.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = addCredentialAccountLabel(),
                shape = RoundedCornerShape(10.dp),
                singleLine = true,
            )
            Spacer(Modifier.height(10.dp))
            // The transformation only masks what is displayed; password.value keeps the plain text
            // until submit encodes it.
            OutlinedTextField(
                password.value,
                { password.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = addCredentialPasswordLabel(),
                shape = RoundedCornerShape(10.dp),
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "品牌门户",
                color = Color(0xFF8A8378),
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A chip is selected when its id equals brand.value, and a click writes that id,
                // so choosing one chip deselects the others. If brand.value matches no id, no chip
                // shows as selected.
                for ((bid, label) in brands) {
                    val on = brand.value == bid
                    FilterChip(
                        selected = on,
                        onClick = { brand.value = bid },
                        label = { Text(label) },
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            // Static text that does not depend on the brands list or on the chosen chip.
            Text(
                "当前仅「默认」门户可抓取；其余品牌待适配",
                color = Color(0xFFB0B8C4),
                fontSize = 10.sp,
            )
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel only calls onClose and does not clear the states, so the typed text stays
                // in whatever state objects the caller keeps.
                TextButton(
                    onClick = onClose,
                    content = addCredentialCancelLabel(),
                )
                Spacer(Modifier.width(8.dp))
                // A fresh lambda is built on each composition, but it reads the states only when
                // clicked, so the latest input is saved. Name, district and account are trimmed ("
                // alice " becomes "alice"), while the password is not. No field is checked for
                // emptiness, so blank fields are saved as empty strings.
                Button(
                    onClick = addCredentialSubmit(vm, onClose, name, account, password, district, brand),
                    content = addCredentialSaveLabel(),
                )
            }
        }
    }
}

// Field labels and buttons of the add form; the same texts as the edit form.
private fun addCredentialNameLabel(): @Composable () -> Unit = { Text("凭据名称") }
private fun addCredentialDistrictLabel(): @Composable () -> Unit = { Text("行政区（Jira 报工行政区）") }
private fun addCredentialAccountLabel(): @Composable () -> Unit = { Text("登录账号") }
private fun addCredentialPasswordLabel(): @Composable () -> Unit = { Text("登录密码") }
/**
 * The cancel and save labels are typed as RowScope content because the content slots of TextButton
 * and Button take RowScope lambdas.
 */
private fun addCredentialCancelLabel(): @Composable RowScope.() -> Unit = { Text("取消") }
private fun addCredentialSaveLabel(): @Composable RowScope.() -> Unit = { Text("保存") }

/** Saves the typed values as a new credential (the password Base64-encoded) and closes the form. */
private fun addCredentialSubmit(
    vm: AppViewModel,
    onClose: () -> Unit,
    name: MutableState<String>,
    account: MutableState<String>,
    password: MutableState<String>,
    district: MutableState<String>,
    brand: MutableState<String>,
): () -> Unit = {
    vm.addCredential(
        com.ralrorix.workbench.data.Credential(
            name = name.value.trim(),
            district = district.value.trim(),
            account = account.value.trim(),
            credentialB64 = android.util.Base64.encodeToString(password.value.toByteArray(), android.util.Base64.NO_WRAP),
            brand = brand.value,
        )
    )
    onClose()
}
