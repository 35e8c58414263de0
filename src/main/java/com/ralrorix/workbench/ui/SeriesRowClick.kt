/*
 * Function object that runs the optional series callback, or does nothing if null.
 */
package com.ralrorix.workbench.ui

internal class SeriesRowClick(
    private val onOpenSeries: (() -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        onOpenSeries?.invoke()
    }
}
