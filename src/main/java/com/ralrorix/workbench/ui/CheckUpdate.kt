/*
 * Fetches release info and routes it: manual checks always report failure, up-to-date or the new
 * info, while automatic checks stay silent.
 */
package com.ralrorix.workbench.ui

import com.ralrorix.workbench.data.UpdateChecker

suspend fun checkUpdate(model: AppViewModel, isManual: Boolean) {
    val info = UpdateChecker.check()
    if (isManual) {
        when {
            info == null || !info.exists ->
                model.message.value = "检查更新失败，请检查网络连接"
            UpdateChecker.atLeast(model.localVersion, info.latest) ->
                model.message.value = "已经是最新版本了"
            else ->
                model.updateInfo.value = info
        }
    } else {
        // The automatic path sets updateInfo only for a newer version that differs from the one
        // already held, so the same version is not posted again.
        if (info != null && info.exists &&
            !UpdateChecker.atLeast(model.localVersion, info.latest) &&
            (model.updateInfo.value == null || info.latest != model.updateInfo.value!!.latest)
        ) {
            model.updateInfo.value = info
        }
    }
}
