/*
 * Adapts vm.runFetch to a () -> Unit so it can serve as a click handler.
 */
package com.ralrorix.workbench.ui

internal class RefetchAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() {
        vm.runFetch()
    }
}
