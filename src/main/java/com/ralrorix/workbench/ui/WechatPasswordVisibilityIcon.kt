/*
 * Draws a 20 dp grey eye icon for a password field, picking the icon from the shown-or-hidden flag
 * given at construction.
 */
package com.ralrorix.workbench.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class WechatPasswordVisibilityIcon(private val showPwd: Boolean) : (@Composable () -> Unit) {



@Composable override operator fun  invoke() {
    // A shown password gets the crossed-out eye, otherwise the open eye; the null description
    // leaves screen readers without a label.
    androidx.compose.material3.Icon(
        if (showPwd) androidx.compose.material.icons.Icons.Filled.VisibilityOff
        else androidx.compose.material.icons.Icons.Filled.Visibility,
        null,
        Modifier.size(20.dp),
        tint = Color(0xFFB2B2B2)
    )
}
}
