package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

/**
 * Stores every keystroke as typed; trimming happens only on save.
 */
private class EditNameTextChange(
    private val editNameTextState: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        editNameTextState.value = it
    }
}
