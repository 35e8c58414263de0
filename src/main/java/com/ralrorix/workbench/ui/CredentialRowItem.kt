/*
 * Draws a white list row with a key icon, a label, credential and series counts and a trailing
 * arrow, followed by an inset divider. Tapping the row runs the optional callback through
 * CredentialRowClick. When the callback is null the row is not clickable at all. Both counts are
 * read from State objects during composition, so the row recomposes whenever either one changes.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrorix.workbench.data.Credential

@Composable
internal fun CredentialRowItem(
    onOpenCredential: (() -> Unit)?,
    creds: State<List<Credential>>,
    seriesCount: State<Int>,
) {
    // A null callback disables the clickable modifier, so the row shows no ripple and ignores
    // taps.
    val clickable = onOpenCredential != null
    // Keyed on the callback, so the same wrapper instance is reused across recompositions until a
    // different callback is passed.
    val onClick = remember(onOpenCredential) { CredentialRowClick(onOpenCredential) }
    val modifier = Modifier
        .fillMaxWidth()
        .background(Color.White)
        .clickable(enabled = clickable, onClick = onClick)
        .padding(horizontal = 16.dp, vertical = 11.dp)
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Default.Key,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color(0xFF3D8B40),
        )
        Spacer(Modifier.width(12.dp))
        Text("客户凭证", modifier = Modifier.weight(1f), fontSize = 14.sp, color = Color(0xFF3D3730))
        // The credential count is the list size, and the series count is shown as it is: 3
        // credentials and 5 series give "3 个 · 5 条系列".
        val text: String = creds.value.size.toString() + " 个 · " +
            seriesCount.value + " 条系列"
        Text(text, fontSize = 13.sp, color = Color(0xFFB8B0A4))
        Spacer(Modifier.width(6.dp))
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color(0xFFD4CDC0),
        )
    }
    HorizontalDivider(
        modifier = Modifier.padding(start = 56.dp),
        thickness = 0.5.dp,
        color = Color(0xFFE8E4DC),
    )
}
