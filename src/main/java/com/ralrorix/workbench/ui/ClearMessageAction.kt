/*
 * No-argument callback that asks the view model to clear its message.
 */
package com.ralrorix.workbench.ui

internal class ClearMessageAction(
    private val vm: AppViewModel
) : () -> Unit {
    override fun invoke() {
        vm.clearMessage()
    }
}
