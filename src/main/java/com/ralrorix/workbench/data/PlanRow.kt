package com.ralrorix.workbench.data

// 各产品目标 row · 期间/客户/任务/目标
data class PlanRow(
    val period: String,
    val customer: String,
    val task: String,
    val target: Double
)
