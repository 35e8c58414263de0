/*
 * Selects every region: invoking it passes the full regions list to onSelect, whatever the current
 * selection holds.
 */
package com.ralrorix.workbench.ui

internal class RegionSelectAllAction(
    private val selectedRegions: List<String>,
    private val regions: List<String>,
    private val onSelect: (List<String>) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (selectedRegions.size == regions.size) {
            onSelect(regions)
        } else {
            onSelect(regions)
        }
    }
}
