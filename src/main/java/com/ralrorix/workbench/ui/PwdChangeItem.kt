/*
 * Shows a password-change dialog inside a lazy list item, driven entirely by state the caller
 * owns. When the visibility flag is true, an AlertDialog renders three text fields bound to the
 * caller's password states. Confirm hands those same states to ChangePasswordAction. Cancel and
 * outside dismissal both go through DismissChangePasswordAction with the flag. Typed text lives in
 * the caller's states, so it survives recomposition, and nothing here resets it between openings.
 */
package com.ralrorix.workbench.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrorix.workbench.data.AuthInfo

/**
 * Holds no state of its own. The visibility flag and the three password texts belong to the
 * caller, and ChangePasswordAction receives those same states.
 */
internal class PwdChangeItem(
    private val showChangePwd: MutableState<Boolean>,
    private val vm: AppViewModel,
    private val newPwd: MutableState<String>,
    private val confirmPwd: MutableState<String>,
    private val auth: State<AuthInfo?>,
    private val oldPwd: MutableState<String>,
) {
    /**
     * Called as an operator from a list item block; when the flag is false it composes nothing.
     */
    @Composable
    @Suppress("LongMethod")
    operator fun invoke(itemScope: LazyItemScope) {
        // Reading the flag's value during composition subscribes this item, so flipping it
        // elsewhere recomposes and adds or removes the dialog.
        if (showChangePwd.value) {
            // onDismissRequest and the cancel button each get their own
            // DismissChangePasswordAction built on the same flag, so back press, outside tap and
            // cancel are handled the same way.
            AlertDialog(
                onDismissRequest = DismissChangePasswordAction(showChangePwd),
                confirmButton = { TextButton(onClick = ChangePasswordAction(vm, newPwd, confirmPwd, auth, showChangePwd, oldPwd)) { Text("确定") } },
                dismissButton = {
                    TextButton(
                        onClick = DismissChangePasswordAction(showChangePwd),
                    ) { Text("取消") }
                },
                title = { Text("修改密码") },
                text = {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Each field is controlled: onValueChange stores the typed text in the
                        // caller's state and the field redraws from that value, so without the
                        // write the text would not change.
                        OutlinedTextField(
                            value = oldPwd.value,
                            onValueChange = { oldPwd.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("原密码") },
                        )
                        // An 8 dp gap separates the old-password field from the new-password
                        // field.
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(
                            value = newPwd.value,
                            onValueChange = { newPwd.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("新密码") },
                        )
                        // The same 8 dp gap keeps the confirm field apart from the new-password
                        // field.
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(
                            value = confirmPwd.value,
                            onValueChange = { confirmPwd.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("确认密码") },
                        )
                    }
                },
            )
        }
    }
}
