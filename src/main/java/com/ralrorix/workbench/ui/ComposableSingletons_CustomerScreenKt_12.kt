package com.ralrorix.workbench.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons_CustomerScreenKt_12 {
/**
 * Dismiss label; font and color come from the enclosing button.
 */
val `lambda_12`: @Composable RowScope.() -> Unit = {
            Text(text = "稍后再说")
        }
}
