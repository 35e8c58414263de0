/*
 * Closes the edit-name dialog without touching the edited text state.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class DismissEditNameAction(private val showEditName: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
    showEditName.value = false
  }
}
