package cn.ralvoria.android

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A toolbar action of the main screen; its button calls onClick.
 */
data class ActionItem(
    val label: String,
    val icon: ImageVector,
    val onClick: () -> Unit
)
