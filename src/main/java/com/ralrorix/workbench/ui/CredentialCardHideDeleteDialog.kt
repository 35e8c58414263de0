/*
 * Callback object that closes the delete dialog by setting its shared flag to false.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class CredentialCardHideDeleteDialog(
    private val showDeleteDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteDialog.value = false
    }
}
