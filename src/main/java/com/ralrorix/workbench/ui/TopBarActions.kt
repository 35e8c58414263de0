/*
 * Puts an overflow icon in a top bar row that opens a menu with two items, share and save image.
 * Each item closes the menu, then passes the context, region, customer stat and the converted
 * groups to the matching share or save routine. The groups are rebuilt fresh on every click, so
 * each call sees the list as it is at that moment.
 */
package com.ralrorix.workbench.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.ralrorix.workbench.data.CustomerStat

@Composable
internal fun RowScope.TopBarActions(
    groups: List<CategoryGroup>,
    context: Context,
    region: String,
    cust: CustomerStat
) {
    // Menu open flag, remembered across recompositions and starting closed.
    val shareMenu = remember { mutableStateOf(false) }
    // Holding the button and the menu in one Box lets the menu position itself against the button.
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { shareMenu.value = true }) {
            Icon(Icons.Default.MoreVert, contentDescription = "菜单")
        }
        DropdownMenu(
            expanded = shareMenu.value,
            onDismissRequest = { shareMenu.value = false }
        ) {
            // The menu flag is reset before the share call, so the menu closes even while the
            // share runs.
            DropdownMenuItem(
                text = { Text("📤 分享") },
                onClick = {
                    shareMenu.value = false
                    shareCustomerImage(context, region, cust, shareGroups(groups))
                }
            )
            DropdownMenuItem(
                text = { Text("🖼️ 保存图片") },
                onClick = {
                    shareMenu.value = false
                    saveCustomerImage(context, region, cust, shareGroups(groups))
                }
            )
        }
    }
}

/** Sharing and saving both draw the groups rebuilt as ShareCategoryGroup and ShareSeriesGroup values. */
private fun shareGroups(groups: List<CategoryGroup>): List<ShareCategoryGroup> = groups.map { catG ->
    ShareCategoryGroup(catG.name, catG.revenueWan, catG.sales, catG.giftQty,
        catG.seriesList.map { s ->
            ShareSeriesGroup(s.name, s.revenueWan, s.sales, s.giftQty, s.materials)
        }
    )
}
