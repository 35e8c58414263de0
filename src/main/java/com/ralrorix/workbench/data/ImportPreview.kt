package com.ralrorix.workbench.data

// ── 导入预览 ──

data class ImportPreview(
    val mode: String,
    val rows: List<SaleRow>,
    val plans: List<PlanRow>,
    val totalRows: Int,
    val message: String,
)
