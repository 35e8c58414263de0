/*
 * Label for a row that shows the pending, not yet confirmed auto-fetch choice, not the saved
 * setting.
 */
package com.ralrorix.workbench.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.ProfileAutoFetchLabel(pendingAutoFetch: MutableState<Boolean>) {
    // Reading .value here makes this label recompose whenever the pending flag flips.
    Text(if (pendingAutoFetch.value) "开启（错过自动补抓）" else "关闭")
}
