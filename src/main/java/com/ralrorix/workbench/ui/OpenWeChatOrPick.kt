package com.ralrorix.workbench.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast

// Opens WeChat so the user can share the credential file into this app; falls back to the file picker.
internal class OpenWeChatOrPick(private val ctx: Context, private val onPickFile: () -> Unit) : () -> Unit {
    override fun invoke() {
        // Any exception while launching falls back silently to the file picker.
        try {
            // This is null when WeChat has no launch entry; the user is told and the picker opens
            // instead.
            val launch = ctx.packageManager.getLaunchIntentForPackage("com.tencent.mm")
            if (launch != null) {
                // Required because ctx may not be an Activity, and starting an activity from
                // another context needs a new task.
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(launch)
                Toast.makeText(ctx, "✅ 已打开微信，请在聊天记录中找到凭证文件，点击「用其他应用打开」→ 选择「云曦」", Toast.LENGTH_LONG).show()
            } else { Toast.makeText(ctx, "未检测到微信，请手动选择文件", Toast.LENGTH_SHORT).show(); onPickFile() }
        } catch (e: Exception) { onPickFile() }
    }
}
