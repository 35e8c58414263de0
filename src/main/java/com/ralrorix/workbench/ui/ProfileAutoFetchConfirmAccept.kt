/*
 * Confirm action for the auto-fetch dialog. It saves the pending choice to the view model, then
 * hides the dialog.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class ProfileAutoFetchConfirmAccept(
    private val vm: AppViewModel,
    private val pendingAutoFetch: MutableState<Boolean>,
    private val showAutoFetchConfirm: MutableState<Boolean>
) : () -> Unit {
    /**
     * pendingAutoFetch is read when the button is tapped, so the value toggled in the dialog is
     * the one saved.
     */
    override fun invoke() { vm.setAutoFetch(pendingAutoFetch.value); showAutoFetchConfirm.value = false }
}
