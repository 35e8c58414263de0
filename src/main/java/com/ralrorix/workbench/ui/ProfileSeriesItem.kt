/*
 * Draws a full-width white row with a category icon, a label and a trailing chevron, for use
 * inside a lazy list item. Tapping it calls onOpenSeries. When that callback is null, the row
 * looks the same but is not clickable.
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
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Category
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.ProfileSeriesItem(onOpenSeries: (() -> Unit)?) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clickable(enabled = onOpenSeries != null, onClick = { onOpenSeries?.invoke() })
            .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(
            Icons.Filled.Category,
            null,
            Modifier.size(20.dp),
            tint = Color(0xFF9C6B1C)
        )
        Spacer(Modifier.width(12.dp))
        // A weight of 1 fills the space between icon and chevron, keeping the chevron pinned to
        // the right edge.
        Text(
            "产品系列",
            modifier = Modifier.weight(1f),
            color = Color(0xFF3D3730),
            fontSize = 14.sp
        )
        // The chevron is decorative (null content description) and stays visible even when clicks
        // are disabled.
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            null,
            Modifier.size(20.dp),
            tint = Color(0xFFD4CDC0)
        )
    }
}
