package com.ralrorix.workbench.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp


/**
 * This renders one horizontally scrollable block for a lazy list: a row for each group, then each
 * of its series, then each of that series' materials, followed by a grand-total row. Its column
 * widths are 80, 90, 350, 70, 70, 100 and 100 dp.
 */
@Composable
internal fun LazyItemScope.CategoryGroupsItem(
    tableHScroll: ScrollState,
    groups: List<CategoryGroup>,
    currentMaterial: MutableState<String>,
    showMatchDialog: MutableState<Boolean>,
    totalRev: Double,
    totalQty: Double
) {
    // The scroll position comes from the caller's state rather than being created here.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.horizontalScroll(tableHScroll)
    ) {
        for (group in groups) {
            val isUnknown = group.name == "未分类"
            Row(
                modifier = Modifier
                    .background(if (isUnknown) Color(0xFFC44536) else Color(0xFF1B4FA8))
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text(group.name, modifier = Modifier.width(80.dp), color = Color.White, fontWeight = FontWeight.Bold, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // This spacer spans the series (90) and material (350) columns, so the group
                // totals line up under the numeric columns.
                Spacer(Modifier.width(90.dp + 350.dp))
                Text(WAN.format(group.revenueWan), modifier = Modifier.width(70.dp), color = Color.White, fontWeight = FontWeight.Bold, fontSize = 11.sp, textAlign = TextAlign.End)
                // The second revenue column is always the first times 1.13. For example, 10.00 is
                // shown as 11.30.
                Text(WAN.format(group.revenueWan * 1.13), modifier = Modifier.width(70.dp), color = Color.White, fontWeight = FontWeight.Bold, fontSize = 11.sp, textAlign = TextAlign.End)
                Text(INT.format(group.sales), modifier = Modifier.width(100.dp), color = Color.White, fontWeight = FontWeight.Bold, fontSize = 11.sp, textAlign = TextAlign.End)
                Text(INT.format(group.giftQty), modifier = Modifier.width(100.dp), color = Color.White, fontWeight = FontWeight.Bold, fontSize = 11.sp, textAlign = TextAlign.End)
            }
            for (series in group.seriesList) {
                // When the group is "未分类", every series under it counts as unclassified, whatever
                // the series is named.
                val seriesIsUnclassified = series.name == "未分类" || isUnknown
                Row(
                    modifier = Modifier
                        .background(if (seriesIsUnclassified) Color(0xFFFFEBEE) else Color(0xFFF8FAFC))
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Spacer(Modifier.width(80.dp))
                    Text(series.name, modifier = Modifier.width(90.dp), color = if (seriesIsUnclassified) Color(0xFFC62828) else Color(0xFF334155), fontWeight = FontWeight.Bold, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.width(350.dp))
                    Text(WAN.format(series.revenueWan), modifier = Modifier.width(70.dp), color = Color(0xFF334155), fontWeight = FontWeight.Bold, fontSize = 10.sp, textAlign = TextAlign.End)
                    Text(WAN.format(series.revenueWan * 1.13), modifier = Modifier.width(70.dp), color = Color(0xFF334155), fontWeight = FontWeight.Bold, fontSize = 10.sp, textAlign = TextAlign.End)
                    Text(INT.format(series.sales), modifier = Modifier.width(100.dp), color = Color(0xFF334155), fontWeight = FontWeight.Bold, fontSize = 10.sp, textAlign = TextAlign.End)
                    Text(INT.format(series.giftQty), modifier = Modifier.width(100.dp), color = Color(0xFF334155), fontWeight = FontWeight.Bold, fontSize = 10.sp, textAlign = TextAlign.End)
                }
                // Materials are listed with the highest net revenue first. The list is re-sorted
                // on every composition.
                for (row in series.materials.sortedByDescending { it.netRevenue }) {
                    // Opens the match dialog for the clicked material
                    val onClick = remember(row) {
                        {
                            currentMaterial.value = row.materialName
                            showMatchDialog.value = true
                        }
                    }
                    // Only rows under an unclassified series or group are clickable. The other
                    // rows draw on a transparent background and ignore taps.
                    Row(
                        modifier = Modifier
                            .background(if (seriesIsUnclassified) Color(0xFFFFF5F5) else Color.Transparent)
                            .clickable(onClick = onClick, enabled = seriesIsUnclassified)
                            .padding(horizontal = 8.dp, vertical = 5.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Spacer(Modifier.width(80.dp))
                        Spacer(Modifier.width(90.dp))
                        Text(row.materialName, modifier = Modifier.width(350.dp), color = Color(0xFF64748B), fontSize = 10.sp, softWrap = false, maxLines = 1, overflow = TextOverflow.Visible)
                        // Net revenue is divided by 10000 to match the unit of the group and
                        // series revenueWan values. For example, 123456.0 becomes 12.3456 before
                        // formatting.
                        Text(WAN.format(row.netRevenue / 10000.0), modifier = Modifier.width(70.dp), color = Color(0xFF64748B), fontSize = 10.sp, textAlign = TextAlign.End)
                        Text(WAN.format(row.netRevenue / 10000.0 * 1.13), modifier = Modifier.width(70.dp), color = Color(0xFF64748B), fontSize = 10.sp, textAlign = TextAlign.End)
                        Text(INT.format(row.qtyEA), modifier = Modifier.width(100.dp), color = Color(0xFF64748B), fontSize = 10.sp, textAlign = TextAlign.End)
                        Text(INT.format(row.qtyGiftEA), modifier = Modifier.width(100.dp), color = Color(0xFF64748B), fontSize = 10.sp, textAlign = TextAlign.End)
                    }
                }
            }
        }
        // 总计行
        Row(
            modifier = Modifier
                .background(Color(0xFFF8FAFC))
                .padding(horizontal = 8.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The label spans the three text columns (80 + 90 + 350) so the totals align with the
            // numeric columns above. There is no gift-quantity column in this row.
            Text("总计", modifier = Modifier.width(80.dp + 90.dp + 350.dp), color = Color(0xFF334155), fontWeight = FontWeight.Bold, fontSize = 13.sp)
            Text(WAN.format(totalRev), modifier = Modifier.width(70.dp), color = Color(0xFF334155), fontWeight = FontWeight.Bold, fontSize = 12.sp, textAlign = TextAlign.End)
            Text(WAN.format(totalRev * 1.13), modifier = Modifier.width(70.dp), color = Color(0xFF334155), fontWeight = FontWeight.Bold, fontSize = 12.sp, textAlign = TextAlign.End)
            Text(INT.format(totalQty), modifier = Modifier.width(100.dp), color = Color(0xFF334155), fontWeight = FontWeight.Bold, fontSize = 12.sp, textAlign = TextAlign.End)
        }
    }
}
