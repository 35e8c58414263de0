/*
 * On selection, it stores mat as currentMaterial, then hides the unmatched list and opens the
 * match dialog, swapping one view for the other.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class MaterialMatchSelect(
    private val mat: String,
    private val currentMaterial: MutableState<String>,
    private val showUnmatchedList: MutableState<Boolean>,
    private val showMatchDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        currentMaterial.value = mat
        showUnmatchedList.value = false
        showMatchDialog.value = true
    }
}
