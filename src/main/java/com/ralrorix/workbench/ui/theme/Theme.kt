/*
 * Holds fixed iOS-style colours in IosColors and wraps content in a light Material 3 theme whose
 * only override is the primary colour.
 */
package com.ralrorix.workbench.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** iOS 风格的系统色 */
object IosColors {
    val separator = Color(0xFFC6C6C8)
    val blue = Color(0xFF007AFF)
    val labelPrimary = Color(0xFF000000)
    val labelSecondary = Color(0xFF6C6C70)
    val labelTertiary = Color(0xFF8E8E93)
    val groupBg = Color(0xFFF2F2F7)
    /**
     * Holds the same value as groupBg.
     */
    val background = Color(0xFFF2F2F7)
}

/**
 * Passes content straight through to MaterialTheme with lightColorScheme, so every unset role
 * keeps its Material default.
 */
@Composable
fun RalrorixTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = lightColorScheme(primary = Color(0xFF1B4FA8)), content = content)
}
