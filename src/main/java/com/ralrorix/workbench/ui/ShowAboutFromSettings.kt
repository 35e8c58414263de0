/*
 * Moves from settings to the about view by writing false to the settings flag, then true to the
 * about flag.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class ShowAboutFromSettings(
    private val showSettingsState: MutableState<Boolean>,
    private val showAboutState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSettingsState.value = false
        showAboutState.value = true
    }
}
