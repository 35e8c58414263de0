/*
 * Acts as a series-list function: each call passes the list to replaceSeries, then sets the
 * model's count and list.
 */
package com.ralrorix.workbench.ui

import com.ralrorix.workbench.data.ProductSeries

/** 保存系列卡片，并刷新系列数量与列表。 */
class LoginWithTokenSeriesCallback(private val model: AppViewModel) : (List<ProductSeries>) -> Unit {
    override fun invoke(series: List<ProductSeries>) {
        model.db.replaceSeries(series)
        model.seriesCount.value = series.size
        model.seriesList.value = series
    }
}
