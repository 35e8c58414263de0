/*
 * A no-argument callback that opens the manual web page through a view intent started from the
 * held context.
 */
package com.ralrorix.workbench.ui

import android.content.Context

class OpenManualAction(private val context: Context) : (() -> Unit) {



override fun invoke() {
    val intent = android.content.Intent(
        android.content.Intent.ACTION_VIEW,
        android.net.Uri.parse("https://manual.example/manual")
    )
    context.startActivity(intent)
}
}
