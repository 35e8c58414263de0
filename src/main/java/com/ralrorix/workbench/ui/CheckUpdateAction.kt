/*
 * Zero-argument callback that forwards to vm.checkUpdate, passing true on every call.
 */
package com.ralrorix.workbench.ui

internal class CheckUpdateAction(
                private val vm: AppViewModel
            ) : () -> Unit {
                override fun invoke() {
                    vm.checkUpdate(true)
                }
            }
