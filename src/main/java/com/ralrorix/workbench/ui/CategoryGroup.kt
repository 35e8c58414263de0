package com.ralrorix.workbench.ui

/** 品类汇总：营收（万）、销量、赠品数量及其下属系列 */
internal data class CategoryGroup(
    val name: String,
    val revenueWan: Double,
    val sales: Double,
    val giftQty: Double,
    val seriesList: List<SeriesGroup>
)
