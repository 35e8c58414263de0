/*
 * Draws a full-width white, tappable row with a refresh icon and label, followed by an inset
 * divider, for use inside a lazy list item. Tapping it only raises showRefreshConfirm, so the
 * refresh itself is left to whoever watches that flag. While fetching is true, the row ignores
 * taps and shows a status note.
 */
package com.ralrorix.workbench.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.ProfileRefreshItem(fetching: State<Boolean>, showRefreshConfirm: MutableState<Boolean>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clickable(onClick = remember { ProfileRefreshClick(showRefreshConfirm) }, enabled = !fetching.value)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(
            Icons.Filled.Refresh,
            null,
            Modifier.size(20.dp),
            tint = Color(0xFF3D8B40)
        )
        Spacer(Modifier.width(12.dp))
        // A weight of 1 gives the label all spare width, which pushes the optional fetching note
        // to the right end of the row.
        Text(
            "刷新数据",
            modifier = Modifier.weight(1f),
            color = Color(0xFF3D3730),
            fontSize = 14.sp
        )
        // This reads the same fetching state that disables the click, so the note appears exactly
        // while taps are blocked.
        if (fetching.value) Text("抓取中...", color = Color(0xFF8A8378), fontSize = 12.sp)
    }
    HorizontalDivider(
        modifier = Modifier.padding(start = 56.dp),
        color = Color(0xFFE8E4DC),
        thickness = 0.5.dp
    )
}
