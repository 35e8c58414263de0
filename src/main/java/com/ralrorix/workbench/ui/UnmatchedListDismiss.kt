/*
 * Hides the unmatched list by clearing its flag and leaves the view model untouched.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class UnmatchedListDismiss(
    private val showUnmatchedList: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showUnmatchedList.value = false
    }
}
