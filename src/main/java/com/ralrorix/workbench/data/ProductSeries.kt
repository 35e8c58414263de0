package com.ralrorix.workbench.data

// 物料主数据 row · 物料编码 → 产品系列 / 产品一级分类
data class ProductSeries(
    val material: String,
    val series: String = "",
    val l1: String = ""
)
