package com.ralrorix.workbench.data

/**
 * 单个视图的归一化结果。
 *
 * 字段语义：
 * - [period] 顶层时段字段
 * - [meta] [ViewMeta]，视图元信息
 * - [sourceUrl] 数据来源 URL
 * - [fetchedAt] 抓取时刻
 * - [groups] 归一化的区域分组，详见 [RegionGroup]
 */
data class ViewResult(
    val period: String,
    val meta: ViewMeta,
    val sourceUrl: String,
    val fetchedAt: String,
    val groups: List<RegionGroup>
)
