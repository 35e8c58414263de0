/*
 * Fills a button's row with a label that depends on fetching: a small white spinner and
 * in-progress text while true, and a refresh icon with re-fetch text otherwise. Both branches use
 * a 15 dp glyph, a 6 dp gap and 13 sp text, so the content keeps the same shape when the state
 * flips. The RowScope receiver means it must be called inside a Row, such as a Button's content.
 */
package com.ralrorix.workbench.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.FetchButtonLabel(fetching: Boolean) {
    if (fetching) {
        CircularProgressIndicator(
            modifier    = Modifier.size(15.dp),
            color       = Color.White,
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(6.dp))
        Text("抓取中...", fontSize = 13.sp)
    } else {
        Icon(Icons.Filled.Refresh, null, Modifier.size(15.dp))
        Spacer(Modifier.width(6.dp))
        Text("重新抓取最新数据", fontSize = 13.sp)
    }
}
