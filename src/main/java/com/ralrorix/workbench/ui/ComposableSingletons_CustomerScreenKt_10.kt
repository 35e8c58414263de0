package com.ralrorix.workbench.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletons_CustomerScreenKt_10 {
/**
 * Static help card with four steps, shown in the order the user performs them: tap the import
 * button, find the file in the chat, open it with another app, pick this app.
 */
val lambda_10: @Composable () -> Unit = {
            Column(
                modifier = Modifier.padding(8.dp),
            ) {
              Text(
                  text = "📱 微信导入步骤：",
                  color = Color(4280166715),
                  fontSize = 10.sp,
                  fontWeight = FontWeight.Bold,
              )
              Spacer(Modifier.height(4.dp))
              // All steps share one color and 9sp, so they read as a list under the bold 10sp
              // heading.
              Text("1. 点击上方「从微信导入」按钮", color = Color(4282865001), fontSize = 9.sp)
              Text("2. 在微信聊天记录中找到凭证文件", color = Color(4282865001), fontSize = 9.sp)
              Text("3. 长按文件 → 选择「用其他应用打开」", color = Color(4282865001), fontSize = 9.sp)
              Text("4. 选择「云曦」，自动导入凭证", color = Color(4282865001), fontSize = 9.sp)
            }
        }
}
