/*
 * Closes the delete confirmation dialog by clearing its flag, then runs the supplied delete
 * action.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class CredentialCardDeleteClick(
    private val onDelete: () -> Unit,
    private val showDeleteDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteDialog.value = false
        onDelete()
    }
}
