/*
 * Builds the app's root layout: a two-tab bottom bar (home and profile) and a second, private
 * screen for assigning materials to product series. MainScreen keeps the selected tab and an
 * optional profile sub-page key in local state. It reads and clears the view model's
 * customer-detail flag. Together these pick the visible screen, decide whether the tab bar shows,
 * and set how far each system back press unwinds. SeriesScreen renders the view model's series
 * list through SeriesTab and adds an edit mode. In edit mode, tapping a material opens a dialog
 * that reassigns it through assignSeriesForMaterial.
 */
package com.ralrorix.workbench.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrorix.workbench.data.ProductSeries
import com.ralrorix.workbench.ui.theme.IosColors

/** iOS UITabBar 底栏：半透明白色背景 + 顶部细分隔线 + 图标 + 文字标签 */
@Composable
private fun IosTabBar(tab: Int, onTab: (Int) -> Unit) {
    // List order fixes each tab's index, so position 0 must stay home and position 1 profile to
    // match the values MainScreen switches on.
    val items = listOf(Icons.Filled.Storefront to "首页", Icons.Filled.Person to "我的")
    Column {
        // 顶部 0.5pt 分隔线
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(IosColors.separator))
        // The background comes before the navigation-bar inset padding, so the translucent white
        // also fills the inset area while the icons sit above the system bar.
        Row(
            Modifier.fillMaxWidth()
                .background(Color(0xF2FFFFFF))
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(horizontal = 0.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // Each item gets weight 1, so the tabs share the width equally, and a tap reports the
            // item's list index back through onTab.
            items.forEachIndexed { index, (icon, label) ->
                val selected = tab == index
                // The click modifier comes before the vertical padding, so the padded area is part
                // of the tap target.
                Column(
                    modifier = Modifier.weight(1f).clickable { onTab(index) }
                        .padding(horizontal = 0.dp, vertical = 2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The icon gets no content description because the text label below it already
                    // names the tab.
                    Icon(
                        icon, null, modifier = Modifier.size(25.dp),
                        tint = if (selected) IosColors.blue else IosColors.labelTertiary,
                    )
                    Text(
                        label,
                        fontSize = 10.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        color = if (selected) IosColors.blue else IosColors.labelTertiary,
                    )
                }
            }
        }
    }
}

/**
 * Screen routing depends on three pieces of state: tab, profileSub, and the view model's
 * detailOpen. The bottom bar appears only when no detail or sub-page is open.
 */
@Composable
fun MainScreen(vm: AppViewModel) {
    // 底栏只负责首页/我的。维护页面 (凭证) 是「我的」下推入的二级页，
    // 无底栏，左上角返回键，系统返回键也先回到「我的」。
    val tab = remember { mutableStateOf(0) } // 0 首页 1 我的
    // Only the exact strings matched in the when below open a sub-page. Any other non-null value
    // still shows ProfileScreen, but the tab bar stays hidden.
    val profileSub = remember { mutableStateOf<String?>(null) } // null/credential/series/profile-detail

    // 系统返回键：有层就先回一层，不直接退出应用。详情页 > 二级页 > 其余 tab 回首页
    BackHandler {
        // Branch order sets how far one press unwinds. For example, with the series page open on
        // the profile tab, the first press closes it, the second returns to home, and the third
        // does nothing.
        when {
            vm.detailOpen.value -> vm.detailOpen.value = false // 关闭客户详情
            profileSub.value != null -> profileSub.value = null
            tab.value != 0 -> tab.value = 0
            else -> { /* 已在首页根层，禁止返回，不退出应用 */ }
        }
    }

    // The weighted Box takes all height left over after the optional tab bar, which keeps the bar
    // pinned to the bottom.
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f)) {
            // Every tab value other than 0 goes to the profile branch. profileSub is consulted
            // only there, so it has no effect on the home tab.
            when (tab.value) {
                0 -> CustomerScreen(vm)
                else -> when (profileSub.value) {
                    "credential" -> CredentialScreen(vm) { profileSub.value = null }
                    "series" -> SeriesScreen(vm) { profileSub.value = null }
                    "profile-detail" -> ProfileDetailScreen(vm) { profileSub.value = null }
                    else -> ProfileScreen(
                        vm,
                        onOpenCredential = { profileSub.value = "credential" },
                        onOpenSeries = { profileSub.value = "series" },
                        onOpenSettings = {},
                        onOpenProfileDetail = { profileSub.value = "profile-detail" },
                    )
                }
            }
        }
        // 二级页 (凭证/系列/个人信息) 与客户详情时隐藏底栏
        if (!vm.detailOpen.value && profileSub.value == null) {
            // Any tab switch also clears profileSub, so reopening the profile tab always lands on
            // its root page.
            IosTabBar(tab.value) { idx ->
                tab.value = idx
                profileSub.value = null
            }
        }
    }
}

/**
 * 【产品系列与物料归属】视图
 * 按产品系列分组展示物料，支持编辑归属关系
 */
@Composable
private fun SeriesScreen(model: AppViewModel, onBack: () -> Unit) {
    // Collecting the flow as state recomposes this screen, and recomputes allSeries, whenever the
    // view model publishes a new list.
    val seriesList by model.seriesList.collectAsState()
    val editMode = remember { mutableStateOf(false) }
    val showEditDialog = remember { mutableStateOf(false) }
    // Holds the row being edited. Only its material field is used, as the key passed to
    // assignSeriesForMaterial.
    val selectedMaterial = remember { mutableStateOf<ProductSeries?>(null) }
    // Keyed on seriesList, so this is rebuilt only when the list changes. Rows with series "A",
    // "A", "" and "B" produce the choices ["A", "B"], in first-seen order.
    val allSeries = remember(seriesList) {
        seriesList.map { it.series }.distinct().filter { it.isNotBlank() }
    }

    Column(Modifier.fillMaxSize().background(IosColors.groupBg)) {
        // 顶部导航栏
        Row(
            Modifier
                .fillMaxWidth()
                .background(IosColors.groupBg)
                .padding(horizontal = 12.dp)
                .padding(top = 8.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                "返回",
                modifier = Modifier.size(24.dp).clickable { onBack() },
                tint = IosColors.blue,
            )
            Spacer(Modifier.width(4.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    "产品系列",
                    color = IosColors.labelPrimary,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    "产品系列与物料归属",
                    color = IosColors.labelSecondary,
                    fontSize = 11.sp,
                )
            }
            // Edit mode gates only material taps. Turning it off leaves an already open dialog in
            // place.
            TextButton(onClick = { editMode.value = !editMode.value }) {
                Text(
                    if (editMode.value) "完成" else "编辑",
                    color = IosColors.blue,
                    fontSize = 15.sp,
                )
            }
        }

        // 系列列表内容
        SeriesTab(
            series = seriesList,
            onEditSeries = null,
            editMode = editMode.value,
            onEditMaterial = { material ->
                if (editMode.value) {
                    // Both values are set together, because the dialog below requires the flag and
                    // a non-null selection.
                    selectedMaterial.value = material
                    showEditDialog.value = true
                }
            },
        )
    }

    // 编辑物料系列对话框
    if (showEditDialog.value && selectedMaterial.value != null) {
        // Dismissing by tapping outside clears only the flag. The stale selection is harmless,
        // since the next edit-mode tap overwrites it before the dialog reopens.
        AlertDialog(
            onDismissRequest = { showEditDialog.value = false },
            title = { Text("编辑产品系列", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    Text(
                        "物料：${selectedMaterial.value!!.material}",
                        color = Color(0xFF666666),
                        fontSize = 13.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    Text("选择新的产品系列：", color = Color(0xFF333333), fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                    // The fixed 200dp height makes a long series list scroll inside the dialog
                    // instead of growing it.
                    LazyColumn(modifier = Modifier.height(200.dp)) {
                        items(allSeries) { seriesName ->
                            Text(
                                seriesName,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // The non-null assertion depends on the dialog being
                                        // composed only while selectedMaterial is set. The state
                                        // is cleared only after the call has read it.
                                        model.assignSeriesForMaterial(
                                            selectedMaterial.value!!.material,
                                            seriesName,
                                        )
                                        showEditDialog.value = false
                                        selectedMaterial.value = null
                                    }
                                    .padding(horizontal = 8.dp, vertical = 12.dp),
                                color = Color(0xFF2D5BFF),
                                fontSize = 14.sp,
                            )
                        }
                        // 添加新系列选项
                        item {
                            Text(
                                "+ 新建系列",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // The name comes from the last four digits of the current
                                        // millisecond time. For example, a time ending in 123456
                                        // gives "系列 3456". The name is assigned directly, with no
                                        // further input.
                                        val newSeries = "系列 ${System.currentTimeMillis() % 10000}"
                                        model.assignSeriesForMaterial(
                                            selectedMaterial.value!!.material,
                                            newSeries,
                                        )
                                        showEditDialog.value = false
                                        selectedMaterial.value = null
                                    }
                                    .padding(horizontal = 8.dp, vertical = 12.dp),
                                color = Color(0xFF10B981),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showEditDialog.value = false }) {
                    // Cancel closes the dialog without calling the view model, so the material
                    // keeps its current series.
                    Text("取消")
                }
            },
        )
    }
}
