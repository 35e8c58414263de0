/*
 * Applies a confirmed import preview according to its mode, refreshes the affected model state and
 * reports counts, then clears the preview so it is dismissed in every branch.
 */
package com.ralrorix.workbench.ui

import com.ralrorix.workbench.data.ImportPreview

/** 按预览的模式写入任务计划或销售数据，其余情况只显示预览的提示。 */
fun confirmImport(model: AppViewModel, preview: ImportPreview) {
    if (preview.mode == "任务计划") {
        // Rows are grouped by period so that each period's plans are replaced once, with all of
        // that period's rows.
        preview.plans.groupBy { it.period }.forEach { (period, rows) ->
            model.db.replacePlansByPeriod(period, rows)   // 按周期覆盖
        }
        model.plans.value = model.db.queryPlans()
        model.message.value = "已导入任务计划 ${preview.plans.size} 条，新建任务模块（不覆盖已有任务）"
    } else if (preview.mode == "销售数据") {
        model.db.replaceSales(preview.rows)
        model.store.setFetchMeta("表格导入", model.nowStr())
        model.refreshView()
        model.message.value = "已导入销售数据 ${preview.rows.size} 行，可在下方期间切换查看"
    } else {
        model.message.value = preview.message
    }
    model.importPreview.value = null
}
