/*
 * Function object that runs the optional credential callback, or does nothing if null.
 */
package com.ralrorix.workbench.ui

internal class CredentialRowClick(
    private val onOpenCredential: (() -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        onOpenCredential?.invoke()
    }
}
