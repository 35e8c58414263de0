/*
 * Lays out three stacked, full-width choices for when no credential is available: hand off to
 * OpenWeChatOrPick, open the file picker, or just close. Every choice first sets showNoCredDialog
 * to false, so the dialog is gone whatever happens next. The click logic lives in small function
 * objects in this package rather than in inline lambdas.
 */
package com.ralrorix.workbench.ui

import com.ralrorix.workbench.ui.theme.IosColors
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun CustomerDataTabContent(
    showNoCredDialog: MutableState<Boolean>,
    onPickFile: () -> Unit,
) {
    // The context is read here during composition because a CompositionLocal cannot be read inside
    // the onClick lambda, which runs outside composition.
    val ctx = LocalContext.current

    Column(
        modifier            = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The flag is cleared before OpenWeChatOrPick runs, so if it falls back to onPickFile, the
        // picker opens with the dialog already closed. The object is built and invoked within the
        // same click.
        Button(
            onClick  = { showNoCredDialog.value = false; OpenWeChatOrPick(ctx, onPickFile)() },
            modifier = Modifier.fillMaxWidth(),
            shape    = RoundedCornerShape(10.dp),
            colors   = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF07C160)
            )
        ) {
            Text("📱 从微信选取近邻文件", fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }

        Spacer(Modifier.height(8.dp))

        OutlinedButton(
            onClick  = NoCredDialogConfirm(onPickFile, showNoCredDialog),
            modifier = Modifier.fillMaxWidth(),
            shape    = RoundedCornerShape(10.dp)
        ) { Text("📂 从文件管理器选择", fontSize = 13.sp) }

        Spacer(Modifier.height(8.dp))

        // This only hides the dialog. It calls neither onPickFile nor OpenWeChatOrPick, so no file
        // is picked from this button.
        TextButton(
            onClick  = NoCredDialogDismiss(showNoCredDialog),
            modifier = Modifier.fillMaxWidth()
        ) { Text("📦 使用内置测试包", color = IosColors.labelSecondary, fontSize = 13.sp) }
    }
}
