/*
 * Draws the check-for-updates row of a lazy profile list, with a thin divider under it. Tapping
 * anywhere on the full-width row calls vm.checkUpdate(). It is an extension on LazyItemScope, so
 * it must be called inside a lazy list item. Its padding, icon size and divider inset are the same
 * as the settings row, so the entries line up.
 */
package com.ralrorix.workbench.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.ProfileCheckUpdateItem(vm: AppViewModel) {
    // Modifier order matters here. background comes before clickable, so the white shows under the
    // ripple. padding comes after clickable, so the padded area is still tappable.
    Row(Modifier.fillMaxWidth().background(Color.White).clickable { vm.checkUpdate() }.padding(horizontal = 16.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon has a null content description, so it is decorative and only the text is
        // announced.
        Icon(Icons.Default.SystemUpdate, null, Modifier.size(20.dp), tint = Color(0xFF0E6E63))
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the label the leftover width and pushes the chevron to the right edge.
        Text("检查更新", fontSize = 14.sp, color = Color(0xFF3D3730), modifier = Modifier.weight(1f))
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(20.dp), tint = Color(0xFFD4CDC0))
    }
    // The divider comes after the Row, so it sits below it. The 56dp inset starts it past the 16dp
    // padding plus the 20dp icon, which is 36dp.
    HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFE8E4DC), modifier = Modifier.padding(start = 56.dp))
}
