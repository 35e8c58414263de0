/*
 * Callback that opens the document picker from the list, behaving identically to the other picker
 * callback with the all-types filter.
 */
package com.ralrorix.workbench.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

private class CredentialScreenLaunchFilePickerFromList(
    private val launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : () -> Unit {
    override fun invoke() {
        launcher.launch(arrayOf("*/*"))
    }
}
