/*
 * Renders the home customer-data screen from the view model's flows. Either the detail screen for
 * one tapped customer is shown, or a pull-to-refresh list with period and region filters, the
 * fetch button and progress, import entries, the period total and customers grouped by region. The
 * region filter is local state applied to the current view's groups. The selected customer is held
 * in detail, and detail is cleared both by the detail screen's back callback and when
 * vm.detailOpen turns false. After the main content, dialogs are composed for the no-credential
 * guide, import preview confirmation, and the unmatched-material flow. That flow runs prompt, then
 * list, then SeriesMatchDialog, linked by shared flags and currentMaterial.
 */
package com.ralrorix.workbench.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrorix.workbench.data.CustomerStat
import com.ralrorix.workbench.ui.theme.IosColors
import kotlinx.coroutines.launch

/** 首页「客户数据」：抓取 / 导入入口 + 月份与区域筛选 + 按区域分组的客户开票汇总 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun CustomerScreen(vm: AppViewModel) {
    val context = LocalContext.current
    // Used only by pull-to-refresh, to launch the refresh job outside composition.
    val scope = rememberCoroutineScope()

    // 组件按 State 取值，这里保留 State 对象而不用 by
    val fetchTotal = vm.fetchTotal.collectAsState()
    val fetchCur = vm.fetchCur.collectAsState()
    val fetching = vm.fetching.collectAsState()
    val fetchProgress = vm.fetchProgress.collectAsState()
    // These are read as plain values once per composition. Any change in the underlying flow still
    // recomposes this screen.
    val view = vm.view.collectAsState().value
    val periods = vm.periods.collectAsState().value
    val currentPeriod = vm.currentPeriod.collectAsState().value
    val credentials = vm.credentials.collectAsState().value
    val importPreview = vm.importPreview.collectAsState().value
    val unmatchedCount = vm.unmatchedCount.collectAsState().value
    val message = vm.message.collectAsState().value

    val showNoCredDialog = remember { mutableStateOf(false) }
    val expanded = remember { mutableStateOf(false) }          // 区域筛选菜单
    val periodExpanded = remember { mutableStateOf(false) }    // 月份菜单
    val selectedRegions = remember { mutableStateOf<List<String>>(emptyList()) } // 空 = 全部区域
    // A counter handed to the refresh job; it is also a key for the unmatched-material list below,
    // so any change to it recomputes that list.
    val refreshKey = remember { mutableStateOf(0) }
    // Set true by the pull gesture and passed to the refresh job with the key, which controls when
    // the indicator stops.
    val refreshing = remember { mutableStateOf(false) }
    val showUnmatchedPrompt = remember { mutableStateOf(false) }
    val showUnmatchedList = remember { mutableStateOf(false) }
    val showMatchDialog = remember { mutableStateOf(false) }
    val currentMaterial = remember { mutableStateOf("") }
    // Non-null replaces the whole list with CustomerDetailScreen for that region and customer.
    val detail = remember { mutableStateOf<Pair<String, CustomerStat>?>(null) } // 区域 + 客户
    // Remembered above the detail switch, so the list's scroll position survives opening and
    // closing a customer.
    val listState = rememberLazyListState()

    // 选择表格文件：凭证表直接合并，其余表格进入导入预览
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.handleExternalFile(uri, context.contentResolver)
    }
    val pickFile: () -> Unit = { fileLauncher.launch(arrayOf("*/*")) }

    // refreshing is set true before the job launches, so the indicator appears at once.
    val pullRefreshState = rememberPullRefreshState(
        refreshing.value,
        onRefresh = {
            refreshing.value = true
            scope.launch(block = PullRefreshJob(vm, refreshKey, refreshing))
        }
    )

    // 主界面返回键只清 detailOpen，这里跟着关闭详情
    LaunchedEffect(vm.detailOpen.value) {
        // Keyed on the flag's value, so this reruns on every change and clears detail only when
        // the flag is false.
        if (!vm.detailOpen.value) detail.value = null
    }
    // 出现未匹配物料时提示一次
    LaunchedEffect(unmatchedCount > 0) {
        // Keyed on a boolean, so it fires when the count crosses zero, not on every change. Going
        // from 0 to 2 prompts, but going from 3 to 5 does not. It also fires on first composition
        // if the count is already positive.
        if (unmatchedCount > 0) showUnmatchedPrompt.value = true
    }

    // Region order follows the groups in the view; with no view the list is empty and the region
    // button is disabled.
    val regions = view?.groups?.map { it.region } ?: emptyList()
    val onSelect: (List<String>) -> Unit = { selectedRegions.value = it }
    // With an empty selection every group is shown. Selecting only "A" keeps just the group whose
    // region is "A", and a selected region missing from a new view simply matches nothing.
    val shownGroups = view?.groups?.filter { selectedRegions.value.isEmpty() || it.region in selectedRegions.value } ?: emptyList()

    val opened = detail.value
    // The detail screen's back callback clears detail, which brings the list back.
    if (opened != null) {
        CustomerDetailScreen(opened.first, opened.second, vm) { detail.value = null }
    } else Box(Modifier.fillMaxSize().pullRefresh(pullRefreshState)) {
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize().background(IosColors.background)) {
            // 标题 + 月份 / 区域筛选
            item {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 12.dp, bottom = 4.dp)) {
                    Text("客户数据", color = IosColors.labelPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box {
                            TextButton(onClick = { periodExpanded.value = true }) {
                                // A null current period is shown as "—".
                                Text("📅 ${currentPeriod ?: "—"} ▾", color = IosColors.blue, fontSize = 14.sp)
                            }
                            DropdownMenu(expanded = periodExpanded.value, onDismissRequest = { periodExpanded.value = false }) {
                                // The current period is bold. Picking any period closes the menu
                                // first and then asks the view model to switch.
                                periods.forEach { p ->
                                    DropdownMenuItem(
                                        text = { Text(p, fontWeight = if (p == currentPeriod) FontWeight.Bold else FontWeight.Normal) },
                                        onClick = { periodExpanded.value = false; vm.selectPeriod(p) },
                                    )
                                }
                            }
                        }
                        Box {
                            // Snapshot of the selection for this composition, handed to every
                            // toggle and select-all helper below.
                            val sel = selectedRegions.value
                            TextButton(onClick = { expanded.value = true }, enabled = regions.isNotEmpty()) {
                                Text(
                                    if (sel.isEmpty() || sel.size == regions.size) "📍 全部区域 ▾" else "📍 ${sel.size} 个区域 ▾",
                                    color = IosColors.blue, fontSize = 14.sp,
                                )
                            }
                            DropdownMenu(expanded = expanded.value, onDismissRequest = RegionMenuCloseAction(expanded)) {
                                DropdownMenuItem(
                                    text = { Text("全部区域") },
                                    onClick = RegionSelectAllAction(sel, regions, onSelect),
                                    leadingIcon = {
                                        Checkbox(
                                            checked = sel.isEmpty() || sel.size == regions.size,
                                            onCheckedChange = RegionSelectHandler(onSelect, regions),
                                        )
                                    },
                                )
                                // Both the row click and its checkbox toggle region r. Each helper
                                // receives the snapshot, the region list and the setter.
                                regions.forEach { r ->
                                    DropdownMenuItem(
                                        text = { Text(r) },
                                        onClick = RegionToggleAction(sel, r, onSelect, regions),
                                        leadingIcon = {
                                            Checkbox(checked = r in sel, onCheckedChange = RegionToggleHandler(sel, r, onSelect, regions))
                                        },
                                    )
                                }
                                HorizontalDivider(color = IosColors.separator)
                                // The menu stays open while regions are toggled; this item is the
                                // explicit way to close it.
                                DropdownMenuItem(
                                    text = { Text("完成", color = IosColors.blue) },
                                    onClick = RegionMenuCollapseAction(expanded),
                                )
                            }
                        }
                    }
                }
            }

            // 抓取按钮：无凭证时先弹出引导
            item {
                Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
                    // With no credentials the guide dialog opens instead. Otherwise RefetchAction
                    // builds the action and it is invoked immediately.
                    Button(
                        onClick = { if (credentials.isEmpty()) showNoCredDialog.value = true else RefetchAction(vm)() },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0E6E63), contentColor = Color.White),
                    ) { FetchButtonLabel(fetching.value) }
                    // The thin progress bar is composed only while fetching, with its fraction
                    // supplied by FetchProgressFraction.
                    if (fetching.value) {
                        Spacer(Modifier.height(6.dp))
                        LinearProgressIndicator(
                            progress = FetchProgressFraction(vm),
                            modifier = Modifier.fillMaxWidth().height(3.dp),
                            color = Color(0xFF0E6E63), trackColor = Color(0xFFD1FAE5),
                        )
                    }
                }
            }
            // The detail card receives the State objects themselves, so it reads current values
            // when it composes.
            if (fetching.value) {
                item {
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
                    ) { CustomerScreenCardContent(fetchTotal, fetchCur, fetching, fetchProgress) }
                }
            }

            // 提示消息，点一下清除
            if (message != null) item { MessageLine(vm) }

            // 还没有凭证：微信导入入口 + 步骤说明
            if (credentials.isEmpty()) {
                // The WeChat import button and step card are shown only before any credential
                // exists.
                item {
                    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
                        Button(
                            onClick = OpenWeChatOrPick(context, pickFile),
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160)),
                        ) { Text("从微信导入", fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                        Spacer(Modifier.height(6.dp))
                        Box(Modifier.fillMaxWidth().background(Color(0xFFF1F5F9), RoundedCornerShape(10.dp))) {
                            CustomerScreenSlots.wechatImportSteps()
                        }
                    }
                }
            }
            // The local table import entry stays visible whether or not credentials exist.
            item {
                TextButton(
                    onClick = pickFile,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    content = CustomerScreenSlots.importTableButtonContent,
                )
            }

            // 汇总 + 按区域分组的客户列表
            if (view == null) {
                // With no view there is only a placeholder, and none of the total or group items
                // are added.
                item {
                    Text(
                        "暂无数据，请先抓取或导入",
                        modifier = Modifier.fillMaxWidth().padding(24.dp),
                        color = IosColors.labelTertiary, fontSize = 13.sp,
                    )
                }
            } else {
                item {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)
                            .background(Color.White, RoundedCornerShape(14.dp)).padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("${view.period} 开票合计", color = IosColors.labelSecondary, fontSize = 12.sp)
                            // The period total comes from view.meta, formatted with WAN, next to
                            // the customer count.
                            Text("${WAN.format(view.meta.revenueWan)} 万", color = Color(0xFF0E6E63), fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        }
                        Text("${view.meta.customerCount} 个客户", color = IosColors.labelTertiary, fontSize = 12.sp)
                    }
                }
                // Items are keyed by region name, and Compose rejects duplicate keys in one list,
                // so each region may appear in only one group.
                items(shownGroups, key = { it.region }) { g ->
                    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
                        // 分组标题：区域 · 开票额 · 环比 / 同比
                        Row(Modifier.padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(g.region, color = IosColors.labelSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            Text("${WAN.format(g.revenueWan)} 万", color = IosColors.labelSecondary, fontSize = 13.sp)
                            Spacer(Modifier.width(8.dp))
                            PctText("环比", g.mom)
                            Spacer(Modifier.width(6.dp))
                            PctText("同比", g.yoy)
                        }
                        Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp))) {
                            // A divider goes before every row except the first, so none sits above
                            // the top row.
                            g.customers.forEachIndexed { i, c ->
                                if (i > 0) HorizontalDivider(Modifier.padding(start = 16.dp), 0.5.dp, IosColors.separator)
                                // Tapping a row stores its region together with the customer,
                                // which switches to the detail screen.
                                Row(
                                    Modifier.fillMaxWidth().clickable { detail.value = g.region to c }
                                        .padding(horizontal = 16.dp, vertical = 11.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Column(Modifier.weight(1f)) {
                                        Text(c.name, color = IosColors.labelPrimary, fontSize = 15.sp)
                                        Row {
                                            PctText("环比", c.momPct)
                                            Spacer(Modifier.width(6.dp))
                                            PctText("同比", c.yoyPct)
                                        }
                                    }
                                    Text("${WAN.format(c.revenueWan)} 万", color = IosColors.labelPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(20.dp), tint = IosColors.labelTertiary)
                                }
                            }
                        }
                    }
                }
            }
            // Trailing gap, added as the last lazy item.
            item(content = CustomerScreenSlots.listEndGap)
        }
        // Drawn in the Box over the list at top centre, and driven by the same refreshing flag and
        // state as the gesture.
        PullRefreshIndicator(
            refreshing = refreshing.value,
            state = pullRefreshState,
            modifier = Modifier.align(Alignment.TopCenter).size(40.dp),
            backgroundColor = Color.White,
            contentColor = Color(0xFF0E6E63),
            scale = true,
        )
    }

    // 无凭证引导
    if (showNoCredDialog.value) {
        // Has no confirm button. The body gets the flag and the file picker, so its own controls
        // can close the guide or start an import.
        AlertDialog(
            onDismissRequest = NoCredDialogDismiss(showNoCredDialog),
            title = { Text("尚未录入客户凭证", fontWeight = FontWeight.Bold) },
            text = { CustomerDataTabContent(showNoCredDialog, pickFile) },
            confirmButton = {},
        )
    }

    // 导入预览确认
    if (importPreview != null) {
        // Composed while a preview exists. Dismissing outside the dialog and the cancel button
        // both call cancelImport.
        AlertDialog(
            onDismissRequest = { vm.cancelImport() },
            title = CustomerScreenSlots.confirmImportTitle,
            text = {
                Column {
                    Text("识别为「${importPreview.mode}」数据，共 ${importPreview.totalRows} 行", fontSize = 14.sp)
                    // The extra message line appears only when the preview message is not blank.
                    if (importPreview.message.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(importPreview.message, color = IosColors.labelSecondary, fontSize = 12.sp)
                    }
                }
            },
            confirmButton = { TextButton(onClick = { vm.confirmImport() }, content = CustomerScreenSlots.confirmImportLabel) },
            dismissButton = { TextButton(onClick = { vm.cancelImport() }, content = CustomerScreenSlots.cancelLabel) },
        )
    }

    // 未匹配物料：提示 → 列表 → 选择系列
    if (showUnmatchedPrompt.value && unmatchedCount > 0 && opened == null) {
        // All three conditions must hold. The prompt waits while a customer detail is open and
        // appears after returning, because the flag stays set.
        AlertDialog(
            onDismissRequest = UnmatchedPromptDismiss(vm, showUnmatchedPrompt),
            title = { Text("未匹配产品", fontWeight = FontWeight.Bold) },
            text = { Text("有 $unmatchedCount 个物料未匹配到产品系列，可逐个指定所属系列。", fontSize = 13.sp) },
            confirmButton = { TextButton(onClick = UnmatchedPromptConfirm(showUnmatchedPrompt, showUnmatchedList)) { Text("去匹配") } },
            dismissButton = { TextButton(onClick = UnmatchedPromptDismiss(vm, showUnmatchedPrompt), content = CustomerScreenSlots.laterLabel) },
        )
    }
    if (showUnmatchedList.value) {
        // Keyed on the count and the refresh counter, so the list is fetched again only when one
        // of them changes.
        val materials = remember(unmatchedCount, refreshKey.value) { vm.unmatchedMaterials() }
        AlertDialog(
            onDismissRequest = UnmatchedListDismiss(showUnmatchedList),
            title = { Text("未匹配物料", fontWeight = FontWeight.Bold) },
            text = {
                LazyColumn(Modifier.height(300.dp)) {
                    // Tapping a material hands it to MaterialMatchSelect together with the
                    // current-material state and both dialog flags.
                    items(materials) { mat ->
                        Text(
                            mat,
                            modifier = Modifier.fillMaxWidth()
                                .clickable(onClick = MaterialMatchSelect(mat, currentMaterial, showUnmatchedList, showMatchDialog))
                                .padding(horizontal = 8.dp, vertical = 12.dp),
                            color = Color(0xFF2D5BFF), fontSize = 14.sp,
                        )
                    }
                }
            },
            confirmButton = { TextButton(onClick = UnmatchedListDismiss(showUnmatchedList), content = CustomerScreenSlots.closeLabel) },
        )
    }
    // Called on every composition with the shared material and flag; whether anything is drawn is
    // decided inside it.
    SeriesMatchDialog(vm, currentMaterial, showMatchDialog)
}

/** 「环比 +3.2%」：涨红跌绿，无对比数据显示 — */
@Composable
private fun PctText(label: String, v: Double?) {
    // A null value shows the label with a dash in tertiary colour. Otherwise the formatted string
    // decides both the text and its colour through pctColor.
    if (v == null) Text("$label —", color = IosColors.labelTertiary, fontSize = 11.sp)
    else pctText(v).let { Text("$label $it%", color = pctColor(it), fontSize = 11.sp) }
}
