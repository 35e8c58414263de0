/*
 * Holds fixed pieces of import-related UI as composable lambdas for callers to pass into slots.
 * They include a four-step guide for importing credentials from WeChat, the icon-and-label content
 * of a local-table import button, short button labels and a dialog title, and a trailing list gap.
 * Lambdas with a RowScope receiver fit row-laid content such as button bodies, and the
 * LazyItemScope one fits a lazy-list item.
 */
package com.ralrorix.workbench.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrorix.workbench.ui.theme.IosColors

/**
 * Each val is set once, when the object is first used, so every caller passes the same lambda
 * instance.
 */
internal object CustomerScreenSlots {
val wechatImportSteps: @Composable () -> Unit = {
            Column(
                modifier = Modifier.padding(8.dp),
            ) {
              // The heading is bold and 1sp larger than the steps below it, and darker than their
              // slate colour, so it stands out.
              Text(
                  text = "📱 微信导入步骤：",
                  color = Color(0xFF1E293B),
                  fontSize = 10.sp,
                  fontWeight = FontWeight.Bold,
              )
              Spacer(Modifier.height(4.dp))
              // The steps are fixed text in order; renumber them all when adding or removing one.
              Text("1. 点击上方「从微信导入」按钮", color = Color(0xFF475569), fontSize = 9.sp)
              Text("2. 在微信聊天记录中找到凭证文件", color = Color(0xFF475569), fontSize = 9.sp)
              Text("3. 长按文件 → 选择「用其他应用打开」", color = Color(0xFF475569), fontSize = 9.sp)
              Text("4. 选择「云曦」，自动导入凭证", color = Color(0xFF475569), fontSize = 9.sp)
            }
        }

/**
 * The RowScope receiver lets the 15dp icon, the 6dp spacer and the label sit side by side; the
 * icon has no content description because the text beside it names the action.
 */
val importTableButtonContent: @Composable RowScope.() -> Unit = {
            Icon(
                imageVector = Icons.Filled.FileOpen,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = IosColors.labelSecondary,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = "导入本地表格",
                color = IosColors.labelSecondary,
                fontSize = 13.sp,
            )
        }

val laterLabel: @Composable RowScope.() -> Unit = {
            Text(text = "稍后再说")
        }

/**
 * Unlike the other labels here, this one has its own teal colour and does not take the slot's
 * default content colour.
 */
val confirmImportLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "确认导入",
                color = Color(0xFF0E6E63),
            )
        }

val cancelLabel: @Composable RowScope.() -> Unit = {
            Text(text = "取消")
        }

val confirmImportTitle: @Composable () -> Unit = {
            Text(text = "确认导入", fontWeight = FontWeight.Bold)
        }

val closeLabel: @Composable RowScope.() -> Unit = {
            Text(text = "关闭")
        }

/**
 * The LazyItemScope receiver means this is passed as a list item's content, adding 12dp of space
 * after the last entry.
 */
val listEndGap: @Composable LazyItemScope.() -> Unit = {
            Spacer(Modifier.height(12.dp))
        }
}
