/*
 * Callback object that opens the delete dialog by setting its shared flag to true.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class CredentialCardShowDeleteDialog(
    private val showDeleteDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteDialog.value = true
    }
}
