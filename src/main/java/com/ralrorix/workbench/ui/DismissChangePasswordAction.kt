/*
 * Closes the change-password dialog without clearing any of its typed password fields.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class DismissChangePasswordAction(private val showChangePwd: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
    showChangePwd.value = false
  }
}
