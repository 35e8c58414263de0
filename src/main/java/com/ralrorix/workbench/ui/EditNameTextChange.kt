package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

/**
 * Copies each keystroke, as typed, into the state that ConfirmNameAction later reads; trimming
 * happens only on save.
 */
internal class EditNameTextChange(private val editNameText: MutableState<String>) : (String) -> Unit {
  override fun invoke(text: String) {
    editNameText.value = text
  }
}
