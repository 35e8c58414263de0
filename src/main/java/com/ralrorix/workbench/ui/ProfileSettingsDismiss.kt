/*
 * Clears showSettings, the same flag that ProfileSettingsItem sets to true when tapped.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class ProfileSettingsDismiss(
    private val showSettings: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { showSettings.value = false }
}
