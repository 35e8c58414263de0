/*
 * Moves from settings to the clear-data confirmation by writing false to the settings flag, then
 * true to the confirmation flag.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class ShowClearConfirmFromSettings(
    private val showSettingsState: MutableState<Boolean>,
    private val showClearConfirmState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSettingsState.value = false
        showClearConfirmState.value = true
    }
}
