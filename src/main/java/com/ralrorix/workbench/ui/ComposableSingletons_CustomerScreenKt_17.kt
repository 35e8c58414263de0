package com.ralrorix.workbench.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletons_CustomerScreenKt_17 {
/**
 * Fixed 12dp gap added as its own lazy list item, so it scrolls with the rows around it.
 */
val `lambda_17`: @Composable LazyItemScope.() -> Unit = {
            Spacer(Modifier.height(12.dp))
        }
}
