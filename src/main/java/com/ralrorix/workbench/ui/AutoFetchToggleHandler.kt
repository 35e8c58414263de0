/*
 * Switch callback that defers a toggle: it records the value the user chose and raises the
 * confirmation flag rather than applying the change itself.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

internal class AutoFetchToggleHandler(
                private val pendingAutoFetch: MutableState<Boolean>,
                private val showAutoFetchConfirm: MutableState<Boolean>
            ) : (Boolean) -> Unit {
                override fun invoke(checked: Boolean) {
                    pendingAutoFetch.value = checked
                    showAutoFetchConfirm.value = true
                }
            }
