/*
 * Pauses, bumps the refresh key, asks the view model to reload, pauses again, then clears the
 * refreshing flag.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class PullRefreshJob(
    private val vm: AppViewModel,
    private val refreshKey: MutableState<Int>,
    private val refreshing: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(800)
        refreshKey.value++
        vm.refreshView()
        delay(200)
        // Cleared last, so the flag stays set through both delays.
        refreshing.value = false
    }
}
