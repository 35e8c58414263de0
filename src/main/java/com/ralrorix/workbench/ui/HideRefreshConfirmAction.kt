/*
 * Dismisses the refresh confirmation by writing false to its shared flag, without starting a
 * fetch.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class HideRefreshConfirmAction(
    private val showRefreshConfirmState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showRefreshConfirmState.value = false
    }
}
