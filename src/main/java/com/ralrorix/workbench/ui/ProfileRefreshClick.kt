/*
 * Makes a click handler that sets the confirm flag rather than refreshing.
 */
package com.ralrorix.workbench.ui

import androidx.compose.runtime.MutableState

fun ProfileRefreshClick(showRefreshConfirm: MutableState<Boolean>): () -> Unit {
    return { showRefreshConfirm.value = true }
}
