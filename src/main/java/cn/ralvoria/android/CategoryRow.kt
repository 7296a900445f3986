package cn.ralvoria.android

/**
 * Private at file level, so only code in this file can use it.
 */
private data class CategoryRow(
    val number: String,
    val name: String,
    val content: String,
    val level: Int = 0,
    val hasBranch: Boolean = false
)
