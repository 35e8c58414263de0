/*
 * Runs a background fetch that only does work in the first 15 minutes after 07:00, 18:00 and 21:00
 * local time, and records at most one successful fetch per day. schedule enqueues one unique
 * periodic request that repeats every 15 minutes and needs a connected network. Each doWork run
 * checks, in order, the time window, Store's last fetch date and its auto-fetch switch, then runs
 * Crawler.runFetch with the saved credentials. On success it stores today's date and posts a
 * notification through NotificationHelper; a failed result or any exception returns retry instead.
 */
package com.ralrorix.workbench.data

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.coroutineScope

/**
 * 定时抓取 Worker。
 * - 在每日 07:00 / 18:00 / 21:00 后的15分钟内尝试抓取，每天最多成功一次
 * - 抓取完成后发送系统通知
 * - 使用 WorkManager 周期调度
 */
class FetchWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * Outside the window this returns success rather than retry, so the run simply ends and the
     * next periodic wake-up checks again.
     */
    override suspend fun doWork(): Result = coroutineScope {
        // 检查当前小时是否为允许的触发时间
        if (!isFetchTime()) return@coroutineScope Result.success()

        val store = Store(applicationContext)
        // Today's date is formatted as yyyy-MM-dd and compared with lastFetchDate by plain string
        // equality, so one successful fetch blocks all later windows until the date string
        // changes.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())

        // 今天已经抓取过就跳过
        if (store.lastFetchDate == today) return@coroutineScope Result.success()

        // 累销报表自动抓取开关
        if (!store.autoFetch) return@coroutineScope Result.success()

        // 执行抓取
        try {
            val db = AppDb(applicationContext)
            val accounts = db.queryCredentials()
            // Progress callbacks from the crawler are ignored here.
            val result = Crawler.runFetch(db, store, accounts, true) { _, _, _ -> }

            // Only a result whose ok is true marks the day as done; a failed Result or ok == false
            // leaves lastFetchDate unchanged, so a later run inside a window can try again.
            if (result.getOrNull()?.ok == true) {
                store.lastFetchDate = today
                val msg = result.getOrNull()?.message ?: "抓取完成"
                NotificationHelper.showFetchSuccess("数据抓取完成", msg)
                Result.success()
            } else {
                Result.retry()
            }
        } catch (e: Exception) {
            Result.retry()
        }
    }

    companion object {
        const val TAG = "ralrorix_fetch_worker"

        /**
         * 注册定时任务，每15分钟唤醒一次，在指定时间触发抓取
         */
        fun schedule(context: Context) {
            val wm = WorkManager.getInstance(context)

            // 取消旧任务
            wm.cancelAllWorkByTag(TAG)

            // 计算距离下一个 07:00/18:00/21:00 的毫秒数（结果未使用）
            getDelayToNextFetch()

            // 约束：需要网络
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // 每15分钟唤醒一次检查，在允许时间内载执行
            val request = PeriodicWorkRequestBuilder<FetchWorker>(15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .addTag(TAG)
                .build()

            // KEEP would leave an unfinished request with this name in place, but the tag was
            // cancelled just above, so this call enqueues the request built here.
            wm.enqueueUniquePeriodicWork(
                TAG,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        /** 计算距离最近的下一个可抓取时间（07:00/18:00/21:00），返回毫秒 */
        private fun getDelayToNextFetch(): Long {
            val now = Calendar.getInstance()
            val candidates = listOf(7, 18, 21) // 小时
            var nextDelay = Long.MAX_VALUE
            // Each candidate is today's date set to that hour; at 19:30 only 21:00 lies ahead,
            // giving a delay of 90 minutes, or 5,400,000 ms.
            for (hour in candidates) {
                val cal = Calendar.getInstance()
                cal.set(Calendar.HOUR_OF_DAY, hour)
                cal.set(Calendar.MINUTE, 0)
                cal.set(Calendar.SECOND, 0)
                if (cal.after(now)) {
                    val delay = cal.timeInMillis - now.timeInMillis
                    if (delay < nextDelay) nextDelay = delay
                }
            }
            // 如果都过了今天，取明天 07:00
            if (nextDelay == Long.MAX_VALUE) {
                val tomorrow = Calendar.getInstance()
                tomorrow.add(Calendar.DAY_OF_MONTH, 1)
                tomorrow.set(Calendar.HOUR_OF_DAY, 7)
                tomorrow.set(Calendar.MINUTE, 0)
                tomorrow.set(Calendar.SECOND, 0)
                nextDelay = tomorrow.timeInMillis - now.timeInMillis
            }
            return nextDelay
        }

        /** 检查当前时间是否在抓取窗口内（每小时开始的15分钟内，与唤醒周期一致，且小时为7/18/21） */
        private fun isFetchTime(): Boolean {
            // The device's default time zone decides the hour, and the 15-minute window matches
            // the repeat interval set in schedule.
            val cal = Calendar.getInstance()
            val hour = cal.get(Calendar.HOUR_OF_DAY)
            val minute = cal.get(Calendar.MINUTE)
            // Minutes 0 to 14 count: 18:14 passes, 18:15 does not.
            return (hour == 7 || hour == 18 || hour == 21) && minute < 15
        }
    }
}
