package com.ralrorix.workbench.data

/** 开票数据行 */
data class InvoiceRow(
    val period: String,          // 月份
    val customer: String,        // 客户名称
    val billDate: String = "",   // 开票日期
    val receivable: Double = 0.0,// 应收账款余额
    val productSeries: String = "",  // 产品系列
    val productCategory: String = "", // 物料分类
    val materialName: String = "",    // 物料名称
    val materialCode: String = "",    // 物料编码
)
