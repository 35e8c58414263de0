/*
 * Toggles one region in or out of the current selection and reports the resulting list through
 * onSelect.
 */
package com.ralrorix.workbench.ui

internal class RegionToggleAction(
    private val selectedRegions: List<String>,
    private val region: String,
    private val onSelect: (List<String>) -> Unit,
    private val regions: List<String>,
) : () -> Unit {
    override fun invoke() {
        // Example: with [A, B] selected, toggling B yields [A], while toggling C yields [A, B, C],
        // appended at the end.
        val nextSelection = if (selectedRegions.contains(region)) {
            selectedRegions - region
        } else {
            selectedRegions + region
        }
        // An empty selection falls back to all regions.
        onSelect(if (nextSelection.isEmpty()) regions else nextSelection)
    }
}
