/*
 * A callback that closes the edit dialog by setting its shared visibility flag to false.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

private class SeriesScreenHideEditDialog(
    private val showEditDialog: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showEditDialog.value = false
    }
}
