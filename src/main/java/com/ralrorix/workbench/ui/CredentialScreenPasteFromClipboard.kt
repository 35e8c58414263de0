/*
 * Callback that imports credentials from clipboard text via the view model; a missing or blank
 * clip sets an empty-clipboard message instead.
 */
package com.ralrorix.workbench.ui

import androidx.compose.ui.platform.ClipboardManager

private class CredentialScreenPasteFromClipboard(
    private val clipboard: ClipboardManager,
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        val text = clipboard.getText()?.text.orEmpty()
        if (text.isNotBlank()) vm.importCredentialsFromText(text)
        else vm.message.value = "剪贴板为空，请先在微信中复制凭证内容"
    }
}
