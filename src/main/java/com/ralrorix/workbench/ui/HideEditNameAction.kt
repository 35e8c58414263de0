/*
 * Callback that hides the name editor by setting its shared flag to false.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

private class HideEditNameAction(
    private val showEditNameState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showEditNameState.value = false
    }
}
