/*
 * Writes each new host text into the shared state unchanged, so the field shows exactly what was
 * typed.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

/**
 * 局域网同步对话框：对端地址输入框的 onValueChange，把输入写回 host 状态。
 */
internal class LanSyncHostChange(
    private val host: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        host.value = text
    }
}
