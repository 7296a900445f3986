package cn.ralvoria.android

/**
 * A row of the items table on the main screen; tapping it calls onClick.
 */
data class DetailRow(
    val number: String,
    val title: String,
    val description: String,
    val onClick: () -> Unit = {}
)
