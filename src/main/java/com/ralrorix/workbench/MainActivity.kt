package com.ralrorix.workbench

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider
import com.ralrorix.workbench.data.AppDb
import com.ralrorix.workbench.data.FetchWorker
import com.ralrorix.workbench.data.NotificationHelper
import com.ralrorix.workbench.data.Store
import com.ralrorix.workbench.ui.AppViewModel
import com.ralrorix.workbench.ui.theme.RalrorixTheme

class MainActivity : ComponentActivity() {
    /**
     * The factory passes the application rather than the activity, so the model, Store and AppDb
     * do not hold a destroyed activity.
     */
    private val vm: AppViewModel by viewModels {
        val app = application
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T =
                AppViewModel(app, Store(app), AppDb(app)) as T
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationHelper.init(this)
        // Notification permission is requested at runtime only on API 33 and up.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 100)
        }
        FetchWorker.schedule(this)
        // This handles the launch intent; later VIEW intents to a reused activity arrive through
        // onNewIntent.
        handleExternalOpen(intent)
        setContent {
            RalrorixTheme { AppRoot(vm) }
        }
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        handleExternalOpen(intent)
    }

    override fun onStop() {
        super.onStop()
    }

    /** 处理其他应用外开的 VIEW intent。 */
    private fun handleExternalOpen(intent: android.content.Intent?) {
        // A null intent, another action or a missing data URI is ignored.
        if (intent?.action != android.content.Intent.ACTION_VIEW) return
        val uri = intent.data ?: return
        try {
            vm.handleExternalFile(uri, contentResolver)
        } catch (e: Exception) {
            // A failure is shown as a message instead of crashing.
            vm.message.value = "打开文件失败：${e.message}"
        }
    }
}
