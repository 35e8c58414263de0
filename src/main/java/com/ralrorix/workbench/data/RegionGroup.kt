package com.ralrorix.workbench.data

// 区域聚合
data class RegionGroup(
    val region: String,
    val revenueWan: Double,
    val customers: List<CustomerStat>,
    // 客户维度扩展聚合（销量/赠品 + 上期 同期 环比 同比）
    val sales: Double = 0.0,
    val giftQty: Double = 0.0,
    val lastPeriod: Double? = null,      // 上期
    val samePeriod: Double? = null,      // 去年同期
    val mom: Double? = null,             // 环比
    val yoy: Double? = null              // 同比
)
