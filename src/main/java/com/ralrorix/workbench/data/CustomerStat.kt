package com.ralrorix.workbench.data

/** 客户聚合：流水/含税(万) + 上期/同期(万) + 库销/赠送(瓶) + 占比、环比、同比(%) + 系列明细 */
data class CustomerStat(
    val name: String,
    val revenueWan: Double,
    val taxableRevenueWan: Double,
    val lastPeriod: Double?,
    val samePeriod: Double?,
    val sales: Double,
    val sharePct: Double,
    val giftQty: Double,
    val momPct: Double?,
    val yoyPct: Double?,
    val series: List<SeriesStat>,
)
