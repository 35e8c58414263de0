/*
 * Keeps the application context in a singleton so that background code such as FetchWorker can
 * post notifications without a Context of its own. init must run before any notification is shown:
 * it stores the context and creates a high-importance channel on Android 8.0 and later. Until init
 * has run, showFetchSuccess returns without doing anything.
 */
package com.ralrorix.workbench.data

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * 通知辅助工具类。
 * 抓取完成后发送系统通知，提示用户数据已更新。
 */
object NotificationHelper {

    private const val CHANNEL_ID = "ralrorix_fetch"
    private const val CHANNEL_NAME = "数据抓取通知"
    /**
     * Every notification uses this one ID, so a new one replaces the previous one if that is still
     * shown.
     */
    private const val NOTIF_ID = 1001

    /**
     * init stores the application context, not the caller's context, so this static field does not
     * hold an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private var context: Context? = null

    /** 初始化：保存应用上下文并创建通知渠道 */
    fun init(ctx: Context) {
        // This must be set before createChannel, which reads the field to get the
        // NotificationManager.
        context = ctx.applicationContext
        createChannel()
    }

    /** 创建通知渠道（Android 8.0+） */
    private fun createChannel() {
        // Channels exist only from API 26 onward; on older versions the priority set on the
        // builder takes their place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "云曦工作台数据抓取完成通知"
            }
            val manager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    /** 发送抓取完成通知 */
    fun showFetchSuccess(title: String, content: String) {
        // Returns silently when init has not run.
        val ctx = context ?: return
        val builder = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_info_details)
            .setContentTitle(title)
            .setContentText(content)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
        val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIF_ID, builder.build())
    }
}
