/*
 * Renders one list row for the auto-fetch setting: an icon, a label, and a switch, followed by an
 * inset divider. The switch shows the current value from autoFetch. Toggling it only stores the
 * requested value in pendingAutoFetch and sets showAutoFetchConfirm. The displayed position
 * therefore changes only once whatever reads those flags updates autoFetch.
 */
package com.ralrorix.workbench.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Bundles the three states the row needs; autoFetch is only read here, while the two mutable
 * states are written by the switch's handler.
 */
internal class AutoFetchItem(
                val autoFetch: State<Boolean>,
                val pendingAutoFetch: MutableState<Boolean>,
                val showAutoFetchConfirm: MutableState<Boolean>
            )

@Composable
internal operator fun AutoFetchItem.invoke(
                            itemScope: LazyItemScope) {
                            Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Filled.Schedule, null, Modifier.size(20.dp), tint = Color(0xFF3D8B40))
                                Spacer(Modifier.width(12.dp))
                                // The weight gives the label all remaining width, which pushes the
                                // switch to the row's end.
                                Text("自动抓取", Modifier.weight(1f), fontSize = 14.sp, color = Color(0xFF3D3730))
                                // The handler is built once inside remember with no keys, so later
                                // recompositions reuse the first instance and the states it
                                // captured.
                                Switch(checked = autoFetch.value, onCheckedChange = remember {
                                    AutoFetchToggleHandler(
                                        pendingAutoFetch, showAutoFetchConfirm
                                    )
                                })
                            }
                            HorizontalDivider(Modifier.padding(start = 56.dp), thickness = 0.5.dp, color = Color(0xFFE8E4DC))
                        }
