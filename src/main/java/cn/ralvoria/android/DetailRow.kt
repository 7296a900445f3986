package cn.ralvoria.android

/**
 * Private at file level, so only code in this file can use it.
 */
private data class DetailRow(
    val number: String,
    val title: String,
    val description: String
)
