/*
 * Holds button-content lambdas with fixed labels for downloading, retry, update now and later,
 * typed as RowScope content to fit a Material3 Button slot.
 */
package com.ralrorix.workbench

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object UpdateDialogSlots {
    val downloadingLabel: @Composable RowScope.() -> Unit = {
        Text(text = "下载中…")
    }

    val retryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "重试")
    }

    val updateNowLabel: @Composable RowScope.() -> Unit = {
        Text(text = "立即更新", fontWeight = FontWeight.Bold)
    }

    val laterLabel: @Composable RowScope.() -> Unit = {
        Text(text = "以后再说")
    }
}
