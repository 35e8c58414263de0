/*
 * Writes each new port text into the shared state unchanged, with no number check or range check.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

/**
 * 局域网同步对话框：对端端口输入框的 onValueChange，把输入写回 port 状态。
 */
internal class LanSyncPortChange(
    private val port: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        port.value = text
    }
}
