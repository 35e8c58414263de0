package com.ralrorix.workbench.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons_CustomerScreenKt_16 {
/**
 * Close label for a Row-scoped button slot; its color comes from the button.
 */
val `lambda_16`: @Composable RowScope.() -> Unit = {
            Text(text = "关闭")
        }
}
