/*
 * Draws the profile detail page: a back title bar, the shared message line, and a lazy list of
 * white label/value rows, with the nickname dialog composed after the column so it overlays the
 * whole page. ProfileDetailScreen owns the dialog flags and field texts as remembered MutableState
 * holders. It hands those holders by reference to the action objects and to PwdChangeItem, so they
 * can read and flip them without extra callbacks. Nickname and account come from the collected
 * auth state, so any change the view model makes to auth recomposes these rows.
 */
package com.ralrorix.workbench.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrorix.workbench.ui.theme.IosColors

/**
 * 「个人信息」二级页：昵称（可改）、账号、修改密码、退出登录。
 */
@Composable
fun ProfileDetailScreen(vm: AppViewModel, onBack: () -> Unit) {
    // Collected once here so every row and the nickname dialog read the same current value; when
    // auth is null each row shows an empty string instead of failing.
    val auth = vm.auth.collectAsState()
    // Kept apart from the stored username so typing in the dialog changes nothing until
    // ConfirmNameAction runs with this holder.
    val editNameText = remember { mutableStateOf("") }
    val showEditName = remember { mutableStateOf(false) }
    val showChangePwd = remember { mutableStateOf(false) }
    // The three password texts are held by the screen rather than inside the lazy item, which the
    // list may dispose when it scrolls out of view.
    val oldPwd = remember { mutableStateOf("") }
    val newPwd = remember { mutableStateOf("") }
    val confirmPwd = remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize().background(IosColors.groupBg)) {
        BackTitleBar("个人信息", onBack)
        // Placed above the LazyColumn so a message stays fixed while the list scrolls.
        MessageLine(vm)

        LazyColumn(Modifier.fillMaxSize()) {
            item { Spacer(Modifier.height(16.dp)) }
            item {
                // 打开时以当前昵称为初始文字
                ProfileDetailRow("昵称", auth.value?.username ?: "") {
                    editNameText.value = auth.value?.username ?: ""
                    showEditName.value = true
                }
            }
            // Passing null as onClick leaves the account row read-only and hides its arrow, as
            // ProfileDetailRow decides.
            item { ProfileDetailRow("账号", auth.value?.account ?: "", null) }
            item {
                ProfileDetailRow("修改密码", "") { showChangePwd.value = true }
            }
            // 修改密码对话框，只在 showChangePwd 为 true 时出现
            item { PwdChangeItem(showChangePwd, vm, newPwd, confirmPwd, auth, oldPwd)(this) }
            item { Spacer(Modifier.height(20.dp)) }
            // Logout calls vm.logout directly on tap, with no confirmation step on this page.
            item {
                Text(
                    "退出登录",
                    modifier = Modifier.fillMaxWidth().background(Color.White).clickable { vm.logout() }
                        .padding(vertical = 12.dp),
                    color = Color(0xFFC62828),
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }

    // 修改昵称
    if (showEditName.value) {
        // Tapping outside and the cancel button both use DismissEditNameAction with only the flag;
        // only the confirm action receives vm and the edited text.
        AlertDialog(
            onDismissRequest = DismissEditNameAction(showEditName),
            title = { Text("修改昵称") },
            text = {
                OutlinedTextField(
                    value = editNameText.value,
                    onValueChange = EditNameTextChange(editNameText),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("昵称") },
                    singleLine = true,
                )
            },
            confirmButton = { TextButton(onClick = ConfirmNameAction(vm, editNameText, showEditName)) { Text("确定") } },
            dismissButton = { TextButton(onClick = DismissEditNameAction(showEditName)) { Text("取消") } },
        )
    }
}

/** 白底一行：左标签、右值；有 onClick 时显示箭头并可点击 */
@Composable
private fun ProfileDetailRow(label: String, value: String, onClick: (() -> Unit)?) {
    // The clickable is disabled when onClick is null, so read-only rows get no ripple or click
    // semantics; the safe call in the lambda is a second guard.
    Row(
        Modifier.fillMaxWidth().background(Color.White)
            .clickable(enabled = onClick != null) { onClick?.invoke() }
            .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all leftover width, which pins the value and arrow to the
        // right edge.
        Text(label, Modifier.weight(1f), fontSize = 14.sp, color = Color(0xFF3D3730))
        Text(value, fontSize = 13.sp, color = Color(0xFFB8B0A4))
        if (onClick != null) {
            Spacer(Modifier.width(6.dp))
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(20.dp), tint = Color(0xFFD4CDC0))
        }
    }
    // Emitted after every row, inset 16dp to line up with the row text.
    HorizontalDivider(Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = Color(0xFFE8E4DC))
}
