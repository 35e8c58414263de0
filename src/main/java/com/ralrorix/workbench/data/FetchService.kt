/*
 * Hands one background fetch to WorkManager as a single one-time request that runs FetchWorker;
 * nothing here repeats it.
 */
package com.ralrorix.workbench.data

import android.content.Context
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

/** 定时自动抓取的入口：把一次抓取交给 [FetchWorker] 在后台执行。 */
object FetchService {
    fun start(context: Context) {
        WorkManager.getInstance(context).enqueue(OneTimeWorkRequestBuilder<FetchWorker>().build())
    }
}
