package com.ralrorix.workbench.data

/** 单条系列聚合结果：名称 + 流水(万) + 库销(瓶) + 赠送(瓶) */
data class SeriesStat(
    val name: String,        // 系列名
    val revenueWan: Double,  // 该系列流水（万元）
    val sales: Double,       // 该系列库销（瓶）
    val giftQty: Double = 0.0, // 该系列赠送（瓶）
)
