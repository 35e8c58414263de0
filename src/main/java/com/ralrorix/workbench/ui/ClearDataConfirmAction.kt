/*
 * Clear-data confirm callback: asks the view model to clear data, then hides the confirmation
 * dialog.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class ClearDataConfirmAction(
    private val vm: AppViewModel,
    private val showClearConfirmState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        vm.clearData()
        showClearConfirmState.value = false
    }
}
