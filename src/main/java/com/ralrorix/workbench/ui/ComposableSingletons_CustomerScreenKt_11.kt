package com.ralrorix.workbench.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrorix.workbench.ui.theme.IosColors

internal object ComposableSingletons_CustomerScreenKt_11 {
/**
 * Row-scoped content for the local-spreadsheet import button. The icon has no content description
 * because the text beside it already labels the action for accessibility.
 */
val `lambda_11`: @Composable RowScope.() -> Unit = {
            Icon(
                imageVector = Icons.Filled.FileOpen,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = IosColors.labelSecondary,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = "导入本地表格",
                color = IosColors.labelSecondary,
                fontSize = 13.sp,
            )
        }
}
