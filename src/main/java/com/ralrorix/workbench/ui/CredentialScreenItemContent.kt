/*
 * Draws a white rounded card with a notice and buttons for entering credentials: opening WeChat,
 * importing clipboard text through the view model, or picking a file with the launcher. The
 * composable keeps no state of its own. Every action goes to the callback, clipboard, view model
 * or launcher passed to the constructor, so the caller owns them and decides when this item
 * appears.
 */
package com.ralrorix.workbench.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp

// Content of the list item that offers the ways to enter credentials.
internal class CredentialScreenItemContent(
    private val openWeChat: () -> Unit,
    private val clipboard: ClipboardManager,
    private val vm: AppViewModel,
    private val fileLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    /**
     * Composable entry point, called with the lazy item scope of the enclosing list.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White)
                    ) {
                        // 12dp inner padding, with 10dp gaps between the stacked notice, buttons
                        // and hint texts.
                        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                // Nothing here checks how many credentials exist, so this red
                                // notice is always drawn with the card.
                                Text("当前没有凭证，请先录入。", color = Color(0xFFC62828))
                                Button(onClick = openWeChat, modifier = Modifier.fillMaxWidth()) { Text("一键打开微信") }
                                // Same logic as the clipboard paste callback: missing or blank
                                // clipboard text sets the view model's message instead of starting
                                // an import.
                                OutlinedButton(onClick = {
                                    val text = clipboard.getText()?.text.orEmpty()
                                    if (text.isNotBlank()) vm.importCredentialsFromText(text)
                                    else vm.message.value = "剪贴板为空，请先在微信中复制凭证内容"
                                }, modifier = Modifier.fillMaxWidth()) { Text("一键粘贴录入（剪贴板）") }
                                OutlinedButton(onClick = { fileLauncher.launch(arrayOf("*/*")) }, modifier = Modifier.fillMaxWidth()) { Text("一键读取文件录入(.json/.txt)") }
                                Text("推荐：先在微信中打开[云犀工作台-app首发]专属对话窗口并复制内容，再点上面‘一键粘贴录入’。", color = Color(0xFF607D8B))
                            Text("支持手动录入，也支持剪贴板、JSON/TXT文件和二维码导入。", color = Color(0xFF607D8B))
                        }
                    }
    }
}
