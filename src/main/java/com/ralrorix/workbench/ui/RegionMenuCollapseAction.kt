/*
 * When invoked, writes false into the shared expanded state, collapsing the menu.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class RegionMenuCollapseAction(
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expanded.value = false
    }
}
