/*
 * Callback object that shows the detail view by setting its shared flag to true.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

private class CredentialCardShowDetail(
    private val showDetail: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDetail.value = true
    }
}
