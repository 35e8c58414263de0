/*
 * Makes a click handler that launches the file launcher with a match-all MIME filter.
 */
package com.ralrorix.workbench.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

fun ProfileFilePickClick(fileLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>): () -> Unit {
    return { fileLauncher.launch(arrayOf("*/*")) }
}
