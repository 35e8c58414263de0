/*
 * Closes a menu by setting the shared expanded state to false.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class RegionMenuCloseAction(
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expanded.value = false
    }
}
