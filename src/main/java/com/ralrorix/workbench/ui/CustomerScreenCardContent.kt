/*
 * Renders the body of a progress card for a per-customer data fetch, driven entirely by four State
 * holders that the caller owns and updates. The current and total counts feed both an integer
 * percent label and a fractional bar, a coroutine ticks an elapsed-seconds counter while the
 * fetching flag is true, and an optional status message is shown last.
 */
package com.ralrorix.workbench.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun ColumnScope.CustomerScreenCardContent(
    fetchTotal: State<Int>,
    fetchCur: State<Int>,
    fetching: State<Boolean>,
    fetchProgress: State<String?>
) {
    Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("正在抓取数据", color = Color(0xFF0E6E63), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(20.dp))
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(modifier = Modifier.size(32.dp), color = Color(0xFF0E6E63), strokeWidth = 3.dp)
            Spacer(Modifier.width(16.dp))
            // Division happens in float, then toInt truncates: 3 of 8 gives 37.5, shown as 37%. A
            // total of zero or less shows 0% instead of dividing by zero.
            val pct = if (fetchTotal.value > 0) (fetchCur.value * 100f / fetchTotal.value).toInt() else 0
            Text("$pct%", color = Color(0xFF0E6E63), fontSize = 28.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(16.dp))
        // Progress lambda re-created only when the state holders change
        val pctVal = remember(fetchTotal, fetchCur) { { if (fetchTotal.value > 0) fetchCur.value.toFloat() / fetchTotal.value else 0f } }
        LinearProgressIndicator(progress = pctVal, modifier = Modifier.fillMaxWidth().height(8.dp), color = Color(0xFF0E6E63), trackColor = Color(0xFFD1FAE5))
        Spacer(Modifier.height(16.dp))
        Text("已完成 ${fetchCur.value}/${fetchTotal.value} 个客户", color = Color(0xFF374151), fontSize = 14.sp)
        Spacer(Modifier.height(8.dp))
        Text("正在抓取：销售报表数据", color = Color(0xFF6B7280), fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        Text("含：本期、上期、同期", color = Color(0xFF9CA3AF), fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        // Kept across recompositions, so the last count stays on screen after fetching stops.
        val elapsedSec = remember { mutableStateOf(0) }
        // Keyed on the flag, so the effect restarts whenever it flips. When it turns true, startMs
        // resets and the count starts again from 0. When it turns false, the loop never runs.
        LaunchedEffect(fetching.value) {
            val startMs = System.currentTimeMillis()
            while (fetching.value) {
                // Derived from the wall clock rather than incremented, so delay drift does not add
                // up; 2.4 s elapsed shows 2.
                elapsedSec.value = ((System.currentTimeMillis() - startMs) / 1000).toInt()
                delay(1000L)
            }
        }
        Text("已运行 ${elapsedSec.value} 秒", color = Color(0xFF0E6E63), fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(12.dp))
        // The message line is left out entirely while the holder is null.
        if (fetchProgress.value != null) {
            val prog = fetchProgress.value!!
            Text(prog, modifier = Modifier.fillMaxWidth(), color = Color(0xFF6B7280), fontSize = 12.sp, textAlign = TextAlign.Center)
        }
    }
}
