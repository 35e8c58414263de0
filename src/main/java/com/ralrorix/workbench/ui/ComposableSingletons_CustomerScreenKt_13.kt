package com.ralrorix.workbench.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletons_CustomerScreenKt_13 {
/**
 * Confirm-import label; this explicit color overrides the enclosing button's content color.
 */
val `lambda_13`: @Composable RowScope.() -> Unit = {
            Text(
                text = "确认导入",
                color = Color(4279135843),
            )
        }
}
