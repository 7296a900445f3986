/*
 * Holds one item filed under a category, with its position, kind and text.
 */
package cn.ralvoria.android

data class ItemEntry(
    val id: Long,
    val categoryId: Long,
    val sortOrder: Int,
    val title: String,
    val kind: String,
    val source: String = "",
    val body: String = "",
)
