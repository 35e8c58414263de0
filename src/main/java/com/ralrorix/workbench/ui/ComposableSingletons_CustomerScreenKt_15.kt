package com.ralrorix.workbench.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletons_CustomerScreenKt_15 {
/**
 * Plain composable slot with no RowScope receiver; bold confirm title.
 */
val `lambda_15`: @Composable () -> Unit = {
            Text(text = "确认导入", fontWeight = FontWeight.Bold)
        }
}
