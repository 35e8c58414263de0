/*
 * Callback object that shows the detail view by setting its shared flag to true.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class CredentialCardShowDetail(
    private val showDetail: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDetail.value = true
    }
}
