/*
 * Holds a category name, its totals and its series groups.
 */
package com.ralrorix.workbench.ui

data class ShareCategoryGroup(
    val name: String,
    val revenueWan: Double,
    val sales: Double,
    val giftQty: Double,
    val seriesList: List<ShareSeriesGroup>
)
