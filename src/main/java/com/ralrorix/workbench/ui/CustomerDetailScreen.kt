/*
 * Shows one customer's detail screen for a region. Detail rows, invoices and sales are read from
 * the view model, and the invoice and sales data are compared with the previous month and the same
 * month a year earlier. The detail rows are grouped into a tree of category, then series, and the
 * screen renders metric cards and a product structure table inside a pull-to-refresh list. A
 * refresh bumps a counter key, and every remember keyed on it queries the view model again. While
 * the screen is composed, vm.detailOpen stays true, and the table shares two MutableState objects
 * with SeriesMatchDialog so that a material can be assigned a series.
 */
package com.ralrorix.workbench.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrorix.workbench.data.CustomerStat
import com.ralrorix.workbench.data.InvoiceRow
import com.ralrorix.workbench.data.ProductSeries
import com.ralrorix.workbench.data.SaleRow
import com.ralrorix.workbench.ui.theme.IosColors
import java.text.DecimalFormat
import kotlinx.coroutines.launch

/**
 * Groups thousands and keeps two decimals, so 12345.6 formats as "12,345.60"; used for amounts
 * already divided into 万 units.
 */
internal val WAN = DecimalFormat("#,##0.00")
/**
 * Whole-number formatter with grouping, so 1234.6 formats as "1,235"; used for quantities.
 */
internal val INT = DecimalFormat("#,##0")

/**
 * The opt-ins cover the pull-refresh API from the older material package and the Material 3
 * TopAppBar.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterialApi::class)
@Composable
fun CustomerDetailScreen(
    region: String,
    cust: CustomerStat,
    vm: AppViewModel,
    onBack: () -> Unit,
) {
    // Used both for the clipboard service in the copy action and by TopBarActions.
    val context = LocalContext.current

    // ---- 下拉刷新状态 ----
    var isRefreshing by remember { mutableStateOf(false) }
    // A refresh counter: each pull increments it, which invalidates every remember below that
    // lists it as a key.
    var pullRefreshKey by remember { mutableStateOf(0) }
    var busy by remember { mutableStateOf(false) }

    // VM 相关
    val detailRows = remember(cust.name, pullRefreshKey) {
        // Re-queried only when the customer name or the refresh key changes; other recompositions
        // reuse the cached rows.
        vm.queryCustomerDetail(cust.name)
    }
    // Read once at first composition because this remember has no key; a null period becomes "",
    // which switches off all period comparisons below.
    val periodLabel = remember { vm.currentPeriod.value ?: "" }

    // 开票流水与本客户销售明细（下拉刷新时重算）
    val invoices: List<InvoiceRow> = remember(pullRefreshKey) { vm.queryInvoice() }
    // The sales list is narrowed by exact customer-name match, so the comparison sums below see
    // only this customer.
    val salesDetails: List<SaleRow> = remember(cust.name, pullRefreshKey) { vm.querySales().filter { it.customer == cust.name } }
    val count = invoices.size  // 开票批次总数
    val custCount = invoices.count { it.customer == cust.name }  // 本客户开票笔数

    // ---- 上期与去年同期 ----
    val lastMonth = if (periodLabel.isNotEmpty()) {
        // The label is expected as year-month joined by '-'; a non-numeric part makes toInt throw,
        // and a missing '-' makes parts[1] throw. With month 1 this rolls to month 12 of year
        // minus one; any other month keeps the year and zero-pads month minus one, so 5 becomes
        // "04".
        val parts = periodLabel.split('-')
        val y = parts[0].toInt(); val m = parts[1].toInt()
        if (m == 1) "${y-1}-12" else "$y-${(m-1).toString().padStart(2,'0')}"
    } else ""
    // Keeps the month, re-padded to two digits, and subtracts one from the year.
    val lastYear = if (periodLabel.isNotEmpty()) {
        val parts = periodLabel.split('-')
        "${parts[0].toInt()-1}-${parts[1].toInt().toString().padStart(2,'0')}"
    } else ""
    // Periods match as exact strings, so the zero-padding above must agree with how
    // InvoiceRow.period is written.
    val lastMonthCount = invoices.count { it.customer == cust.name && it.period == lastMonth }
    val lastYearCount = invoices.count { it.customer == cust.name && it.period == lastYear }
    val lastMonthReceivable = invoices.filter { it.customer == cust.name && it.period == lastMonth }.sumOf { it.receivable }
    val lastYearReceivable = invoices.filter { it.customer == cust.name && it.period == lastYear }.sumOf { it.receivable }
    // 单据日期（取第一笔开票流水日期）
    val cycleRow = invoices.firstOrNull()
    // firstOrNull runs over all invoices, not just this customer's; with no invoices the date is
    // "".
    val billDate = cycleRow?.billDate ?: ""

    // Coroutines launched here are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // onRefresh shows the indicator, then in a coroutine bumps the key and clears the flag; the
    // key change makes the keyed remembers re-query on the next composition.
    val pullRefreshState = rememberPullRefreshState(
        isRefreshing,
        onRefresh = {
            isRefreshing = true
            scope.launch {
                pullRefreshKey++
                isRefreshing = false
            }
        }
    )

    // Sums this customer's net revenue for the previous period and divides by 10000 into 万,
    // matching cust.revenueWan; for example, 250000 becomes 25.0. It is keyed on salesDetails, so
    // a refresh recomputes it, and an empty period gives 0.0.
    val momSales = remember(cust.name, salesDetails) {
        if (periodLabel.isEmpty()) 0.0 else {
            val py = periodLabel.split('-'); val y = py[0].toInt(); val m = py[1].toInt()
            val lmPeriod = if (m == 1) "${y-1}-12" else "$y-${(m-1).toString().padStart(2,'0')}"
            salesDetails.filter { it.period == lmPeriod }.sumOf { it.netRevenue } / 10000.0
        }
    }
    // Same as momSales, but for the same month one year earlier.
    val yoySales = remember(cust.name, salesDetails) {
        if (periodLabel.isEmpty()) 0.0 else {
            val py = periodLabel.split('-')
            val lyPeriod = "${py[0].toInt()-1}-${py[1].toInt().toString().padStart(2,'0')}"
            salesDetails.filter { it.period == lyPeriod }.sumOf { it.netRevenue } / 10000.0
        }
    }
    // Gives the percent change against the baseline, or null when the baseline is not positive,
    // which also avoids dividing by zero. Current 30 against a baseline of 25 gives (30-25)/25*100
    // = 20.0.
    val momRate: Double? = if (momSales > 0) (cust.revenueWan - momSales) / momSales * 100 else null
    val yoyRate: Double? = if (yoySales > 0) (cust.revenueWan - yoySales) / yoySales * 100 else null

    var showUnmatchedDialog by remember { mutableStateOf(false) }
    // Held as MutableState objects rather than delegated vars so they can be passed to
    // CategoryGroupsItem and SeriesMatchDialog, which read and write the same instances.
    val showMatchDialog = remember { mutableStateOf(false) }
    val currentMaterial = remember { mutableStateOf("") }

    LaunchedEffect(cust.name) {
        // Marks the detail view as open in the view model; a change of customer relaunches this
        // effect.
        vm.detailOpen.value = true
    }
    DisposableEffect(cust.name) {
        onDispose {
            // Runs when the screen leaves composition or before the effect restarts for a new
            // customer name, so the flag only stays true while a detail screen is showing.
            vm.detailOpen.value = false
        }
    }

    // Builds a two-level tree in which blank category or series names both fall into "未分类". Each
    // series sums its rows' net revenue divided by 10000, plus quantity and gift quantity. Series
    // are sorted by revenue, descending, inside each category; for example, rows of 60000 and
    // 40000 in one series give 10.0.
    val groups = remember(detailRows) {
        detailRows.groupBy { if (it.productCategory.isBlank()) "未分类" else it.productCategory }
            .map { (catName, catItems) ->
                val series = catItems.groupBy { if (it.productSeries.isBlank()) "未分类" else it.productSeries }
                    .map { (sName, sItems) ->
                        SeriesGroup(
                            name = sName,
                            revenueWan = sItems.sumOf { it.netRevenue } / 10000.0,
                            sales = sItems.sumOf { it.qtyEA },
                            giftQty = sItems.sumOf { it.qtyGiftEA },
                            materials = sItems,
                        )
                    }.sortedByDescending { it.revenueWan }
                // Category totals are the sums of their series totals, and categories are then
                // sorted by revenue, descending.
                CategoryGroup(
                    name = catName,
                    revenueWan = series.sumOf { it.revenueWan },
                    sales = series.sumOf { it.sales },
                    giftQty = series.sumOf { it.giftQty },
                    seriesList = series,
                )
            }.sortedByDescending { it.revenueWan }
    }

    // Re-checked whenever the tree is rebuilt; only category names are tested, so a blank series
    // under a named category does not open the warning.
    LaunchedEffect(groups) {
        if (groups.any { g -> g.name == "未分类" }) {
            showUnmatchedDialog = true
        }
    }

    // These grand totals sum the sorted tree, so they match what the table rows show.
    val totalRev = groups.sumOf { it.revenueWan }
    val totalQty = groups.sumOf { it.sales }
    val totalGift = groups.sumOf { it.giftQty }
    // Created at screen level and passed into the table item, so the horizontal offset survives
    // recomposition of that list item.
    val tableHScroll = rememberScrollState()

    // Unmatched material warning dialog
    if (showUnmatchedDialog) {
        // Either dismissal path clears the flag; it is set again only when the grouping effect
        // fires after the tree changes.
        AlertDialog(
            onDismissRequest = { showUnmatchedDialog = false },
            icon = { Icon(Icons.Default.Warning, null, tint = Color(0xFFF9A825)) },
            title = { Text("调试层 · 未匹配产品") },
            text = { Text("部分 SKU 编码未在产品表中匹配到系列名，详情见调试面板「未匹配产品」。") },
            confirmButton = {
                TextButton(onClick = { showUnmatchedDialog = false }) { Text("知道了") }
            },
        )
    }

    // Series selection dialog
    SeriesMatchDialog(vm, currentMaterial, showMatchDialog)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(cust.name, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.White,
                    titleContentColor = Color(0xFF334155),
                ),
                actions = {
                    // 一键复制本客户产品结构到剪贴板
                    IconButton(onClick = {
                        val sb = StringBuilder()
                        sb.append("$region\t${cust.name}\n")
                        groups.forEach { g ->
                            g.seriesList.forEach { s ->
                                sb.append("${g.name}\t${s.name}\t${WAN.format(s.revenueWan)}\t${INT.format(s.sales)}\n")
                            }
                        }
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText(cust.name, sb.toString()))
                    }) {
                        // Icon for the copy action above. Its onClick builds tab-separated text: a
                        // first line of region and customer, then one line per series with
                        // category, series, revenue in WAN format and sales in INT format. The
                        // text goes onto the clipboard as a plain-text clip labelled with the
                        // customer name.
                        Icon(Icons.Default.Edit, null, tint = Color(0xFF7B2FBF))
                    }
                    TopBarActions(groups, context, region, cust)
                },
            )
        },
        containerColor = IosColors.background,
    ) { padding ->
        Box(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .pullRefresh(pullRefreshState)
        ) {
            // The list holds three items: the metric card, the table title, and the table,
            // followed by a bottom spacer.
            LazyColumn(
                modifier = Modifier.fillMaxSize().background(IosColors.background),
            ) {
                // 核心指标卡（合并样式）
                item {
                    // The first row shows absolute amounts in 万 and the second shows percentage
                    // changes; only the second row passes isPct, so only those values are colored
                    // by sign.
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            Row(modifier = Modifier.fillMaxWidth()) {
                                // The current amount comes from the CustomerStat passed in, not
                                // from salesDetails, so it is not recomputed on refresh.
                                DetailMetricCard("本期开票额", "${WAN.format(cust.revenueWan)}万", Modifier.weight(1f))
                                Spacer(Modifier.width(6.dp))
                                DetailMetricCard("上期开票额", "${WAN.format(momSales)}万", Modifier.weight(1f))
                                Spacer(Modifier.width(6.dp))
                                DetailMetricCard("去年同期", "${WAN.format(yoySales)}万", Modifier.weight(1f))
                            }
                            Spacer(Modifier.height(6.dp))
                            Row(modifier = Modifier.fillMaxWidth()) {
                                // When the rate is null, pctText returns "", so the card shows
                                // just "%".
                                DetailMetricCard("同比上期", "${pctText(momRate)}%", Modifier.weight(1f), true)
                                Spacer(Modifier.width(6.dp))
                                DetailMetricCard("同比去年", "${pctText(yoyRate)}%", Modifier.weight(1f), true)
                            }
                        }
                    }
                }

                // Product mix table header
                item {
                    Text(
                        "产品结构明细",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF1D1D1F),
                        modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 6.dp),
                    )
                }
                // Horizontally scrollable table
                item {
                    // Receives currentMaterial and showMatchDialog, the same state objects that
                    // SeriesMatchDialog reads.
                    CategoryGroupsItem(tableHScroll, groups, currentMaterial, showMatchDialog, totalRev, totalQty)
                }

                item { Spacer(Modifier.height(12.dp)) }

            }
            // Declared after the LazyColumn inside the Box, so it draws over the list at top
            // center.
            PullRefreshIndicator(
                refreshing = isRefreshing,
                state = pullRefreshState,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .size(40.dp),
                backgroundColor = Color.White,
                contentColor = Color(0xFF0E6E63),
                scale = true,
            )
        } // Box
    } // Scaffold
}

// ===== 指标小卡 =====

@Composable
private fun DetailMetricCard(
    label: String, value: String,
    modifier: Modifier = Modifier, isPct: Boolean = false,
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(Modifier.padding(horizontal = 10.dp, vertical = 10.dp)) {
            Text(label, color = Color(0xFF8A909A), fontSize = 10.sp)
            Spacer(Modifier.height(4.dp))
            // Color is chosen from the displayed text itself, so the sign produced by pctText
            // decides it.
            Text(value,
                color = if (isPct) pctColor(value) else Color(0xFF334155),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold)
        }
    }
}

/** Picks the series for an unclassified material (currentMaterial) and assigns it. */
@Composable
internal fun SeriesMatchDialog(vm: AppViewModel, currentMaterial: MutableState<String>, showMatchDialog: MutableState<Boolean>) {
    // Nothing is composed while the flag is false, and the series flow is collected only while the
    // dialog is open.
    if (showMatchDialog.value) {
        val allSeries: List<ProductSeries> = vm.seriesList.collectAsState().value
        // Blank names are dropped, and distinct keeps the LazyColumn keys unique, since duplicate
        // item keys are rejected by LazyColumn.
        val seriesOptions = allSeries.map { it.series }.distinct().filter { it.isNotBlank() }
        AlertDialog(
            onDismissRequest = { showMatchDialog.value = false },
            title = { Text("修复未匹配产品") },
            text = {
                Column {
                    Text("为未分类的产品选择所属系列：", fontSize = 13.sp, color = Color(0xFF64748B))
                    Spacer(Modifier.height(12.dp))
                    // The fixed height bounds the scrolling list inside the dialog's Column.
                    LazyColumn(modifier = Modifier.height(250.dp)) {
                        // Each button assigns the material held in currentMaterial to the chosen
                        // series, then closes the dialog.
                        items(seriesOptions, key = { it }) { seriesOption ->
                            Button(
                                onClick = {
                                    vm.assignSeriesForMaterial(currentMaterial.value, seriesOption)
                                    showMatchDialog.value = false
                                },
                                modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp).height(44.dp),
                                shape = RoundedCornerShape(9.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFFF2F3F7),
                                    contentColor = Color(0xFF1D1D1F),
                                ),
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                                    Text(seriesOption, modifier = Modifier.weight(1f))
                                }
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showMatchDialog.value = false }) { Text("关闭") }
            },
        )
    }
}

// ===== 辅助函数 =====

internal fun pctText(v: Double?): String = when (v) {
    // A null rate renders as an empty string rather than a number.
    null -> ""
    else -> {
        // Only positive values get an explicit "+"; negatives keep the "-" from formatting, and
        // zero stays unsigned. So 12.345 gives "+12.3", and -4.0 gives "-4.0".
        val sign = if (v > 0) "+" else ""
        "$sign${"%.1f".format(v)}"
    }
}
/**
 * An empty string gets the neutral text color, text starting with "-" gets one color, and anything
 * else, including zero, gets the other.
 */
internal fun pctColor(s: String): Color = when {
    s == "" -> Color(0xFF334155)
    s.startsWith("-") -> Color(0xFF2E7D32)
    else -> Color(0xFFC62828)
}
