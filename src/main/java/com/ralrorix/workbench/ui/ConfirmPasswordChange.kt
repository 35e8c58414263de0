/*
 * Stores each edit of the confirm field as typed, for ChangePasswordAction to compare.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class ConfirmPasswordChange(private val confirmPwd: MutableState<String>) : (String) -> Unit {
  override fun invoke(text: String) {
    confirmPwd.value = text
  }
}
