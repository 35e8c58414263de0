/*
 * Hides the prompt locally and also notifies the view model through dismissUnmatchedPrompt, unlike
 * UnmatchedPromptConfirm, which only flips UI flags.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class UnmatchedPromptDismiss(
    private val vm: AppViewModel,
    private val showUnmatchedPrompt: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showUnmatchedPrompt.value = false
        vm.dismissUnmatchedPrompt()
    }
}
