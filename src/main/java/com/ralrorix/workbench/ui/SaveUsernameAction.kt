/*
 * Callback that passes the edited name to the view model trimmed, then closes the editor.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

private class SaveUsernameAction(
    private val vm: AppViewModel,
    private val editNameTextState: MutableState<String>,
    private val showEditNameState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Blank or whitespace-only text, e.g. "  ", is ignored and leaves the editor open.
        if (!editNameTextState.value.isBlank()) {
            vm.updateUsername(editNameTextState.value.trim())
            showEditNameState.value = false
        }
    }
}
