/*
 * Stores each new-password edit as typed; length and match checks happen on submit.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class NewPasswordChange(private val newPwd: MutableState<String>) : (String) -> Unit {
  override fun invoke(text: String) {
    newPwd.value = text
  }
}
