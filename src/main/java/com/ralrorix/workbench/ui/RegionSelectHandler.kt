/*
 * Callback taking a flag; each call passes the full regions list to onSelect.
 */
package com.ralrorix.workbench.ui

internal class RegionSelectHandler(
    private val onSelect: (List<String>) -> Unit,
    private val regions: List<String>,
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        onSelect(regions)
    }
}
