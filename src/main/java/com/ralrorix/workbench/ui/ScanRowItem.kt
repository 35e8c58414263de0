/*
 * Draws a tappable list row with a scanner icon, a label and an arrow, followed by an inset
 * divider. A tap either opens the scanning activity or asks for the camera permission. The caller
 * supplies both launchers, and their results go to whatever callbacks those launchers were
 * registered with: an ActivityResult from the scanner and a Boolean grant result from the
 * permission request. The permission is checked at tap time, not during composition, so a grant
 * made while the screen is open takes effect on the next tap.
 */
package com.ralrorix.workbench.ui

import android.content.Context
import android.content.Intent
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
import androidx.compose.material.icons.filled.QrCodeScanner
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
internal fun ScanRowItem(
    context: Context,
    scanLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
    cameraPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
) {
    // scanClickHandler builds a new lambda on every recomposition, and the permission check inside
    // it runs only when the row is clicked.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clickable(onClick = scanClickHandler(context, scanLauncher, cameraPermissionLauncher))
            .padding(horizontal = 16.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Default.QrCodeScanner, contentDescription = null,
            modifier = Modifier.size(20.dp), tint = Color(0xFF0E6E63)
        )
        Spacer(Modifier.width(12.dp))
        Text("扫一扫同步电脑端", modifier = Modifier.weight(1f), fontSize = 14.sp, color = Color(0xFF3D3730))
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null, modifier = Modifier.size(20.dp), tint = Color(0xFFD4CDC0)
        )
    }
    HorizontalDivider(
        modifier = Modifier.padding(start = 56.dp),
        thickness = 0.5.dp, color = Color(0xFFE8E4DC)
    )
}

// Opens the scanner when the camera permission is granted, otherwise asks for it first.
private fun scanClickHandler(
    context: Context,
    scanLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
    cameraPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
): () -> Unit = {
    if (androidx.core.content.ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.CAMERA
        )
        == android.content.pm.PackageManager.PERMISSION_GRANTED
    ) {
        // Starts ScanActivity explicitly by class, and its ActivityResult is delivered to the
        // callback registered with scanLauncher.
        scanLauncher.launch(
            Intent(context, ScanActivity::class.java)
        )
    } else {
        // Without the permission the scanner is not started on this tap. Only the system
        // permission request is launched, and its Boolean result goes to the permission launcher's
        // callback.
        cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA)
    }
}
