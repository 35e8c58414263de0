/*
 * Flips one region's membership in the selection on each call and reports the new list through
 * onSelect; the Boolean argument is not read.
 */
package com.ralrorix.workbench.ui

internal class RegionToggleHandler(
    private val selectedRegions: List<String>,
    private val region: String,
    private val onSelect: (List<String>) -> Unit,
    private val regions: List<String>,
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        // Minus drops only the first match, so a region listed twice stays selected once; with [A]
        // selected, toggling A sends all regions.
        val nextSelection = if (selectedRegions.contains(region)) {
            selectedRegions - region
        } else {
            selectedRegions + region
        }
        // An empty selection falls back to all regions.
        onSelect(if (nextSelection.isEmpty()) regions else nextSelection)
    }
}
