/*
 * Downloads an APK from the given URL into a fixed cache file on the IO dispatcher. It streams the
 * body in 64 KiB chunks and publishes percentage progress through downloadState. It ends with a
 * completed state, or with a failure state carrying a message.
 */
package com.ralrorix.workbench.ui

import android.content.Context

import com.ralrorix.workbench.data.AuthApi

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

/** 把安装包下载到应用缓存目录，并随下载更新进度。 */
suspend fun downloadUpdate(appContext: Context, model: AppViewModel, url: String) {
    try {
        val file = File(appContext.cacheDir, "ralrorix-update.apk")
        val ok = withContext(Dispatchers.IO) {
            val request = Request.Builder().url(url).build()
            AuthApi.client().newCall(request).execute().use { resp ->
                if (resp.code != 200) return@withContext false
                val body = resp.body ?: return@withContext false
                val total = body.contentLength()
                var done = 0L
                val buf = ByteArray(64 * 1024)
                FileOutputStream(file).use { out ->
                    val ins = body.byteStream()
                    while (true) {
                        val n = ins.read(buf)
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        done += n
                        // contentLength is -1 when the size is unknown, so progress is skipped
                        // then; for example, 32768 of 65536 bytes gives 50%.
                        if (total > 0) {
                            val pct = (done.toFloat() / total * 100f).coerceIn(0f, 100f)
                            model.downloadState.value = AppViewModel.DownloadState(pct)
                        }
                    }
                }
                true
            }
        }
        // An empty file counts as a failure even if the response succeeded.
        if (ok && file.length() > 0) {
            model.downloadState.value = AppViewModel.DownloadState(100f, true)
        } else {
            file.delete()
            model.downloadState.value = AppViewModel.DownloadState(0f, false, "下载失败，请稍后重试")
        }
    } catch (e: Exception) {
        model.downloadState.value = AppViewModel.DownloadState(0f, false, "下载失败：" + e.message)
    }
}
