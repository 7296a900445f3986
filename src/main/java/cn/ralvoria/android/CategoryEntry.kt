/*
 * Holds one category row: its parent link, sort position, texts and flags.
 */
package cn.ralvoria.android

data class CategoryEntry(
    val id: Long,
    val parentId: Long?,
    val sortOrder: Int,
    val name: String,
    val content: String,
    val remark: String = "",
    val common: Boolean = false,
    val depth: Int = 0
)
