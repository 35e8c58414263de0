/*
 * Syncs product series from the server and hands them to a callback that replaces the local copy,
 * updates the model's count and list, refreshes the view and records today's date.
 */
package com.ralrorix.workbench.ui

import com.ralrorix.workbench.data.AuthApi
import com.ralrorix.workbench.data.AuthInfo

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

suspend fun AppViewModel.fetchSeriesFromServer(authInfo: AuthInfo) {
    AuthApi.syncProductSeries(authInfo) { series ->
        db.replaceSeries(series)
        seriesCount.value = series.size
        seriesList.value  = series
        refreshView()
        // 记录更新日期
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        store.lastSeriesFetchDate = today
    }
}
