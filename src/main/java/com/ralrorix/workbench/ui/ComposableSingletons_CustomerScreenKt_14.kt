package com.ralrorix.workbench.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons_CustomerScreenKt_14 {
/**
 * Cancel label; no explicit color, so the enclosing button's applies.
 */
val `lambda_14`: @Composable RowScope.() -> Unit = {
            Text(text = "取消")
        }
}
