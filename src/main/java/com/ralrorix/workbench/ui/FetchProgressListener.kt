/*
 * Serves as a fetch progress callback that copies each (current, total, name) report into the
 * model's observable fetch fields.
 */
package com.ralrorix.workbench.ui

class FetchProgressListener(private val model: AppViewModel) : (Int, Int, String) -> Unit {



// 抓取进度监听器
    override fun invoke(
        current: Int,
        total: Int,
        name: String
    ) {
        with(model) {
            fetchCur.value      = current
            fetchTotal.value    = total
            fetchProgress.value = "正在抓取 $current/$total：$name"
        }
    }
}
