/*
 * Builds one lazy-list row for each series name, so the user can pick a series for the selected
 * material. Each row reads the selected material from shared state. The material's current series
 * is shown in blue with a check mark. Tapping a row asks the view model to move the material and
 * then hides the dialog.
 */
package com.ralrorix.workbench.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrorix.workbench.data.ProductSeries
import com.ralrorix.workbench.ui.theme.IosColors

private class SeriesScreenSeriesItems(
    private val allSeries: List<String>,
    private val vm: AppViewModel,
    private val seriesList: State<List<ProductSeries>>,
    private val selectedMaterial: MutableState<ProductSeries?>,
    private val showEditDialog: MutableState<Boolean>
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        // Rows are indexed into allSeries, so that list's order sets the display order.
        scope.items(allSeries.size) { index ->
            val s = allSeries[index]
            // Tapping a row moves the selected material into that series and closes the dialog
            Row(modifier = Modifier.fillMaxWidth().clickable {
                // Takes l1 from the first ProductSeries whose name matches; if no name matches, an
                // empty string is used.
                val l1 = seriesList.value.firstOrNull { it.series == s }?.l1 ?: ""
                // selectedMaterial must be non-null here and during composition, or the !! throws.
                vm.updateMaterialSeries(selectedMaterial.value!!.material, s, l1)
                showEditDialog.value = false
            }.padding(vertical = 8.dp), horizontalArrangement = Arrangement.Start) {
                Text(s, color = if (s == selectedMaterial.value!!.series) IosColors.blue else Color(0xFF333333), fontSize = 14.sp)
                if (s == selectedMaterial.value!!.series) {
                    // The weighted spacer pushes the check mark to the row's right edge.
                    Spacer(modifier = Modifier.weight(1f))
                    Text("✓", color = IosColors.blue, fontSize = 14.sp)
                }
            }
        }
    }
}
