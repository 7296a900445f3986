package cn.ralvoria.android

/**
 * A row of the category table on the main screen; tapping it calls onClick.
 */
data class CategoryRow(
    val number: String,
    val name: String,
    val content: String,
    val level: Int = 0,
    val hasBranch: Boolean = false,
    val onClick: () -> Unit = {}
)
