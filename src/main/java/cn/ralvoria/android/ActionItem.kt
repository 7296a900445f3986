package cn.ralvoria.android

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private at file level, so only code in this file can use it.
 */
private data class ActionItem(
    val label: String,
    val icon: ImageVector
)
