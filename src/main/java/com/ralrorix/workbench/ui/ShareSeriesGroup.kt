/*
 * Holds a series name, its totals and its SaleRow items.
 */
package com.ralrorix.workbench.ui

data class ShareSeriesGroup(
    val name: String,
    val revenueWan: Double,
    val sales: Double,
    val giftQty: Double,
    val materials: List<com.ralrorix.workbench.data.SaleRow>
)
