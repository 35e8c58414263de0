package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

/**
 * Callback object that shows the add form by setting its flag to true.
 */
internal class CredentialScreenShowAdd(
    private val showAdd: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAdd.value = true
    }
}
