/*
 * Validates the change-password dialog's fields and, if they pass, asks the view model to reset
 * the password, then closes the dialog and clears all three fields.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ralrorix.workbench.data.AuthInfo

internal class ChangePasswordAction(
  private val vm: AppViewModel,
  private val newPwd: MutableState<String>,
  private val confirmPwd: MutableState<String>,
  private val auth: State<AuthInfo?>,
  private val showChangePwd: MutableState<Boolean>,
  private val oldPwd: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    // Checks run in order, so a mismatch is reported before a length problem.
    if (newPwd.value != confirmPwd.value) {
      vm.message.value = "两次密码不一致"
    } else if (newPwd.value.length < 6) {
      vm.message.value = "新密码至少6位"
    } else {
      // With no auth info nothing is sent, but the dialog still closes and the fields clear.
      auth.value?.let { vm.resetPassword(System.getProperty("ralrorix.auth.server", "https://server.example"), it.account, newPwd.value, oldPwd.value) }
      showChangePwd.value = false
      oldPwd.value = ""
      newPwd.value = ""
      confirmPwd.value = ""
    }
  }
}
