package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

/**
 * Callback object that shows the sync view by setting its flag to true.
 */
internal class CredentialScreenShowSync(
    private val showSync: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSync.value = true
    }
}
