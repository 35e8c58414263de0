package com.ralrorix.workbench.data

// 销售 row
data class SaleRow(
    val period: String,            // 期间
    val customer: String,          // 客户
    val region: String = "",       // 归属战区
    val materialCode: String = "",
    val materialName: String = "",
    val qtyEA: Double = 0.0,           // 订单_Qty in EA
    val qtyPieces: Double = 0.0,       // 订单_Qty in PC
    val qtyNetWeight: Double = 0.0,    // 订单_net weight
    val qtyGiftEA: Double = 0.0,
    val qtyGiftPieces: Double = 0.0,
    val qtyGiftNetWeight: Double = 0.0,
    val netSales: Double = 0.0,        // 订单净销售额 Net sales
    val taxableRevenue: Double = 0.0,  // 含税销售额
    val tax: Double = 0.0,
    val netRevenue: Double = 0.0,      // 订单净收入 Net revenue
    val productSeries: String = "",    // 产品系列
    val productCategory: String = ""   // 产品一级分类
)
