package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

/**
 * Callback object that shows the QR import chooser by setting its shared flag to true.
 */
internal class CredentialScreenShowQrChooser(
    private val showQrChooser: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showQrChooser.value = true
    }
}
