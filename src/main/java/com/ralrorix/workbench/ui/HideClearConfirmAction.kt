/*
 * Dismisses the clear-data confirmation by writing false to its shared flag, without clearing any
 * data.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class HideClearConfirmAction(
    private val showClearConfirmState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showClearConfirmState.value = false
    }
}
