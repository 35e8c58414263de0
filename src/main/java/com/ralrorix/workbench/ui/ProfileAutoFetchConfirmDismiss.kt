/*
 * Cancel action for the auto-fetch dialog. It only hides the dialog and never calls setAutoFetch.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class ProfileAutoFetchConfirmDismiss(
    private val showAutoFetchConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { showAutoFetchConfirm.value = false }
}
