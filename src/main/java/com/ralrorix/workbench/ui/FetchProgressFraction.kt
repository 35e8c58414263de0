package com.ralrorix.workbench.ui

/**
 * For example, 3 of 12 items fetched gives 0.25.
 */
internal class FetchProgressFraction(private val vm: AppViewModel) : () -> Float {
    // Progress is 0 until the total is known, to avoid dividing by zero.
    override fun invoke(): Float = if (vm.fetchTotal.value > 0)
        vm.fetchCur.value * 1f / vm.fetchTotal.value else 0f
}
