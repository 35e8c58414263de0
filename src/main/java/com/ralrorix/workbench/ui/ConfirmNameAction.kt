/*
 * Saves a non-blank edited name, trimmed, through the view model and closes the edit dialog; blank
 * input leaves the dialog open.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class ConfirmNameAction(
  private val vm: AppViewModel,
  private val editNameText: MutableState<String>,
  private val showEditName: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    if (!editNameText.value.isBlank()) {
      vm.updateUsername(editNameText.value.trim())
      showEditName.value = false
    }
  }
}
