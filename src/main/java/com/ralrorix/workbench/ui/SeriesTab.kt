/*
 * Shows product series as a grouped list of materials. Blank series names fall into "未分类", and
 * each group gets a header with its count followed by one row per material. The grouping is
 * remembered against the series list, so it is recomputed only when a different list is passed in.
 * Header taps go to onEditSeries only when it is supplied, while row taps always go to
 * onEditMaterial.
 */
package com.ralrorix.workbench.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrorix.workbench.data.ProductSeries
import com.ralrorix.workbench.ui.theme.IosColors

/**
 * 按产品系列分组展示物料；系列为空的归入「未分类」。点物料交给 onEditMaterial，
 * 是否进入编辑由调用方决定；editMode 时每行显示 ✎ 提示。
 */
@Composable
fun SeriesTab(
    series: List<ProductSeries>,
    onEditSeries: ((String) -> Unit)? = null,
    editMode: Boolean,
    onEditMaterial: (ProductSeries) -> Unit,
) {
    // groupBy keeps the order in which each series first appears.
    val groups = remember(series) { series.groupBy { it.series.ifBlank { "未分类" } } }

    LazyColumn(Modifier.fillMaxSize().background(IosColors.groupBg)) {
        // The placeholder appears only for an empty series list, since every entry lands in some
        // group.
        if (groups.isEmpty()) {
            item {
                Text(
                    "暂无产品系列",
                    modifier = Modifier.fillMaxWidth().padding(32.dp),
                    color = IosColors.labelTertiary,
                    fontSize = 13.sp,
                )
            }
        }
        // Each group adds one header item, then one item per material; two series with 3 and 1
        // materials give 2 + 4 = 6 items.
        groups.forEach { (name, materials) ->
            // 分组标题：系列名 · 物料数
            item {
                // The header passes the display name, so a group of blank series reports "未分类" to
                // onEditSeries.
                Text(
                    "$name · ${materials.size}",
                    modifier = Modifier.fillMaxWidth()
                        .clickable(enabled = onEditSeries != null) { onEditSeries?.invoke(name) }
                        .padding(start = 16.dp, end = 16.dp, top = 18.dp, bottom = 6.dp),
                    color = IosColors.labelSecondary,
                    fontSize = 13.sp,
                )
            }
            items(materials) { ps ->
                Row(
                    Modifier.fillMaxWidth().background(Color.White).clickable { onEditMaterial(ps) }
                        .padding(horizontal = 16.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) lets the material name fill the row and pushes the ✎ mark to the
                    // right edge.
                    Text(ps.material, Modifier.weight(1f), fontSize = 14.sp, color = IosColors.labelPrimary)
                    if (editMode) Text("✎", fontSize = 14.sp, color = IosColors.blue)
                }
                // One inset divider follows every material row, including the last in a group.
                HorizontalDivider(Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = IosColors.separator)
            }
        }
    }
}
