/*
 * Logout from settings: closes the settings view first, then asks the view model to log out.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class LogoutFromSettings(
    private val vm: AppViewModel,
    private val showSettingsState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSettingsState.value = false
        vm.logout()
    }
}
