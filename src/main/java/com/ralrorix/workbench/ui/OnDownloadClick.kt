/*
 * Opens the Windows download page by passing an ACTION_VIEW intent with a fixed URL to the system.
 */
package com.ralrorix.workbench.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

/** 在浏览器中打开 Windows 工作台的下载页。 */
internal fun onDownloadClick(context: Context) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.workbench.example/download/windows")))
}
