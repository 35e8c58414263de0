package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

/**
 * Copies each keystroke into the state that ConfirmNameAction later reads.
 */
internal class EditNameTextChange(private val editNameText: MutableState<String>) : (String) -> Unit {
  override fun invoke(it: String) {
    editNameText.value = it
  }
}
