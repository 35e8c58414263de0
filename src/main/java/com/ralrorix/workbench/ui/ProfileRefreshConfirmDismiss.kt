/*
 * Dismiss action for the refresh confirmation. It only hides the dialog and starts nothing.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class ProfileRefreshConfirmDismiss(
    private val showRefreshConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { showRefreshConfirm.value = false }
}
