/*
 * Swaps the unmatched prompt for the full unmatched list by clearing the prompt flag and then
 * setting the list flag.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class UnmatchedPromptConfirm(
    private val showUnmatchedPrompt: MutableState<Boolean>,
    private val showUnmatchedList: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showUnmatchedPrompt.value = false
        showUnmatchedList.value = true
    }
}
