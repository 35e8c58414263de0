/*
 * Closes the no-credential dialog and does nothing else, so no file is picked.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class NoCredDialogDismiss(
    private val showNoCredDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showNoCredDialog.value = false
    }
}
