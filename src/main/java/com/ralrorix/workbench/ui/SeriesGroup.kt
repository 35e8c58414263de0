package com.ralrorix.workbench.ui

/**
 * One named group of SaleRow items with its totals.
 */
internal data class SeriesGroup(
    val name: String,
    val revenueWan: Double,
    val sales: Double,
    val giftQty: Double,
    val materials: List<com.ralrorix.workbench.data.SaleRow>
)
