/*
 * Stores the old-password field as typed; it is sent only on submit.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class OldPasswordChange(private val oldPwd: MutableState<String>) : (String) -> Unit {
  override fun invoke(text: String) {
    oldPwd.value = text
  }
}
