/*
 * Wraps the scan start as a no-argument function object, so it can be passed directly as a click
 * handler. StartScanAction keeps the context and both launchers. Each invoke rechecks the camera
 * permission, so a grant made after construction counts on the next call.
 */
package com.ralrorix.workbench.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

// Opens the scanner when the camera permission is granted, otherwise asks for it first.
private fun startScan(ctx: Context, scanLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>, cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>) {
    // The permission is checked at call time rather than cached.
    if (ctx.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        // The scanner's result comes back through scanLauncher's registered callback.
        scanLauncher.launch(Intent(ctx, ScanActivity::class.java))
    } else {
        // This branch only requests the permission and does not open the scanner itself.
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }
}

internal class StartScanAction(
    private val context: Context,
    private val scanLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) : () -> Unit {
    /**
     * Each click delegates to startScan with the stored context and launchers.
     */
    override fun invoke() {
        startScan(context, scanLauncher, cameraPermissionLauncher)
    }
}
