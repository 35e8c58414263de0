/*
 * Closes the no-credential dialog first and then calls onPickFile, so the picker opens with the
 * dialog already dismissed.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class NoCredDialogConfirm(
    private val onPickFile: () -> Unit,
    private val showNoCredDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showNoCredDialog.value = false; onPickFile()
    }
}
