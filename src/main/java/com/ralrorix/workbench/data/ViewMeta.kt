package com.ralrorix.workbench.data

/** 视图汇总指标 */
data class ViewMeta(
    val customerCount: Int,
    val seriesCount: Int,
    val rowCount: Int,
    val revenueWan: Double,
    val sales: Double,
)
