/*
 * Confirms a refresh: hides the confirmation, has the view model count one more refresh today,
 * then starts a fetch.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class RefreshConfirmAction(
    private val vm: AppViewModel,
    private val showRefreshConfirmState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showRefreshConfirmState.value = false
        vm.incrementTodayRefreshCount()
        vm.runFetch()
    }
}
