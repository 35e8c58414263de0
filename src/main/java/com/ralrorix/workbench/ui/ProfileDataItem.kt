/*
 * Renders one clickable list row for the data table entry: an icon, a title taking the free width,
 * a smaller hint text at the end, and an inset divider below. Clicks go to a ProfileFilePickClick
 * built from fileLauncher. They are turned off while fetching is true, so the row cannot be tapped
 * during a fetch.
 */
package com.ralrorix.workbench.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the fetching flag that gates clicks, plus the activity result launcher handed to the click
 * handler. The launcher is typed to take an array of strings and return a nullable Uri.
 */
internal class ProfileDataItem(
                val fetching: State<Boolean>,
                val fileLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>
            )

@Composable
internal operator fun ProfileDataItem.invoke(
                            itemScope: LazyItemScope) {
                            /**
                             * clickable is applied before padding, so the whole row including its
                             * padded area responds to taps. The handler object is created anew on
                             * each recomposition.
                             */
                            Row(Modifier.fillMaxWidth().background(Color.White).clickable(enabled = !fetching.value,
                                onClick = ProfileFilePickClick(
                                    fileLauncher
                                )).padding(horizontal = 16.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Filled.FolderOpen, null, Modifier.size(20.dp), tint = Color(0xFF0E6E63))
                                Spacer(Modifier.width(12.dp))
                                Text("数据总表", Modifier.weight(1f), fontSize = 14.sp, color = Color(0xFF3D3730))
                                Text("导入总表/状态表", fontSize = 11.sp, color = Color(0xFFB8B0A4))
                            }
                            HorizontalDivider(Modifier.padding(start = 56.dp), thickness = 0.5.dp, color = Color(0xFFE8E4DC))
                        }
