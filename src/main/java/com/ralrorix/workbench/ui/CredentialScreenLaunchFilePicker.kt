/*
 * Callback that opens the document picker through the given launcher, with the all-types filter so
 * any file can be chosen.
 */
package com.ralrorix.workbench.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class CredentialScreenLaunchFilePicker(
    private val launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : () -> Unit {
    override fun invoke() {
        launcher.launch(arrayOf("*/*"))
    }
}
