/*
 * A shared callback that does nothing when it is invoked.
 */
package com.ralrorix.workbench.ui

internal object MainScreenEmptyAction : () -> Unit {
    override fun invoke() {}
}
