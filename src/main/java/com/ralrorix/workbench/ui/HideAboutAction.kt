/*
 * Callback that closes the about view by setting its shared flag to false.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class HideAboutAction(
    private val showAboutState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAboutState.value = false
    }
}
