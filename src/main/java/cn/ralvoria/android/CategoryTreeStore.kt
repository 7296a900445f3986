/*
 * Keeps an editable in-memory copy of a category tree and its items, read from HereDatabase and
 * written back only by save. Every edit changes allEntries or allItems first; rebuildTree then
 * regenerates the flattened, depth-tagged entries list, and reloadItems regenerates itemEntries
 * for the selected category, both as Compose state lists. New rows get negative temporary ids
 * until save replaces all stored data and reloads it. cancel drops unsaved edits by reloading from
 * the database.
 */
package cn.ralvoria.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CategoryTreeStore(context: Context) {
    private val appContext = context.applicationContext
    private val database = HereDatabase(appContext)
    /**
     * allEntries and allItems hold the authoritative working data; entries and itemEntries are
     * derived views rebuilt from them after changes.
     */
    private val allEntries = mutableListOf<CategoryEntry>()
    private val allItems = mutableListOf<ItemEntry>()
    val entries = mutableStateListOf<CategoryEntry>()
    val itemEntries = mutableStateListOf<ItemEntry>()
    /**
     * Most recently selected first, capped at 20 ids.
     */
    val recentIds = mutableStateListOf<Long>()
    val selectedId = mutableStateOf<Long?>(null)
    val currentParentId = mutableStateOf<Long?>(null)

    init {
        reload()
    }

    fun select(id: Long) {
        selectedId.value = id
        reloadItems(id)
        // Removing before inserting at 0 moves a reselected id to the front instead of duplicating
        // it; the loop below then drops the oldest.
        recentIds.remove(id); recentIds.add(0, id)
        while (recentIds.size > 20) recentIds.removeAt(recentIds.lastIndex)
    }
    fun getCommonEntries() = entries.filter { it.common }
    /**
     * Ids whose entry is no longer in entries, such as deleted ones, are skipped.
     */
    fun getRecentEntries() = recentIds.mapNotNull { id -> entries.firstOrNull { it.id == id } }

    /**
     * Sets the shown level to the entry's parent so getVisibleEntries includes it; an unknown id
     * changes nothing.
     */
    fun locate(id: Long) {
        val entry = allEntries.firstOrNull { it.id == id } ?: return
        currentParentId.value = entry.parentId
        select(id)
    }
    fun editName(id: Long, value: String) = update(id) { it.copy(name = value) }
    fun editContent(id: Long, value: String) = update(id) { it.copy(content = value) }
    fun editRemark(id: Long, value: String) = update(id) { it.copy(remark = value) }

    /**
     * Only the working copy changes; itemEntries is refreshed from the selected category so the
     * edit shows there.
     */
    fun editItemTitle(id: Long, value: String) {
        val index = allItems.indexOfFirst { it.id == id }
        if (index < 0) return
        allItems[index] = allItems[index].copy(title = value)
        selectedId.value?.let(::reloadItems)
    }

    fun editItemBody(id: Long, value: String) {
        val index = allItems.indexOfFirst { it.id == id }
        if (index < 0) return
        allItems[index] = allItems[index].copy(body = value)
        selectedId.value?.let(::reloadItems)
    }

    fun itemById(id: Long) = allItems.firstOrNull { it.id == id }

    fun addItem(kind: String) {
        addItem(kind, currentTimeTitle())
    }

    fun addPickedItem(kind: String, uri: Uri) {
        // A failure to persist read access is ignored, and the item is still added.
        runCatching {
            appContext.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val name = displayName(uri)
        // A file named a.pdf gives a title of the timestamp, a space, then a.pdf; a blank name
        // gives the timestamp alone.
        val title = if (name.isBlank()) currentTimeTitle() else "${currentTimeTitle()} $name"
        addItem(kind, title, uri.toString())
    }

    /**
     * Does nothing while no category is selected. If the category's items have sort orders 1 and
     * 3, the new item gets 4; an empty category gives 1.
     */
    private fun addItem(kind: String, title: String, source: String = "") {
        val categoryId = selectedId.value ?: return
        val order = allItems.filter { it.categoryId == categoryId }.maxOfOrNull { it.sortOrder } ?: 0
        allItems += ItemEntry(nextTemporaryItemId(), categoryId, order + 1, title, kind, source)
        reloadItems(categoryId)
    }

    fun getVisibleEntries(): List<CategoryEntry> {
        val parentId = currentParentId.value
        // At root level only top entries are shown; a parent id missing from entries yields an
        // empty list.
        if (parentId == null) return entries.filter { it.parentId == null }
        val parent = entries.firstOrNull { it.id == parentId } ?: return emptyList()
        // The parent itself comes first, followed by its direct children, all with the depths set
        // in rebuildTree.
        return listOf(parent) + entries.filter { it.parentId == parentId }
    }

    fun addAtCurrentLevel() {
        val parentId = currentParentId.value
        val order = allEntries.filter { it.parentId == parentId }.maxOfOrNull { it.sortOrder } ?: 0
        val id = nextTemporaryId()
        allEntries += CategoryEntry(id = id, parentId = parentId, sortOrder = order + 1, name = "新分类", content = "")
        rebuildTree(); select(id)
    }

    fun addBranch() {
        // With nothing selected, the new entry goes at the current level instead of under a
        // selection.
        val parent = selectedId.value ?: return addAtCurrentLevel()
        val order = allEntries.filter { it.parentId == parent }.maxOfOrNull { it.sortOrder } ?: 0
        val id = nextTemporaryId()
        allEntries += CategoryEntry(id = id, parentId = parent, sortOrder = order + 1, name = "新分支", content = "")
        rebuildTree(); select(id)
    }

    fun toggleCommon() { selectedId.value?.let { update(it) { item -> item.copy(common = !item.common) } } }

    /**
     * Removes the selected entry, its whole subtree and every item belonging to any of those
     * categories.
     */
    fun deleteSelection() {
        val id = selectedId.value ?: return
        val deleting = descendantIds(id)
        allEntries.removeAll { it.id in deleting }
        allItems.removeAll { it.categoryId in deleting }
        selectedId.value = null
        itemEntries.clear()
        rebuildTree()
    }

    /**
     * An offset of -1 or 1 swaps sortOrder with the neighbouring sibling in sorted order; past
     * either end nothing moves.
     */
    fun moveSelection(offset: Int) {
        val id = selectedId.value ?: return
        val current = allEntries.firstOrNull { it.id == id } ?: return
        val siblings = allEntries.filter { it.parentId == current.parentId }.sortedBy { it.sortOrder }
        val index = siblings.indexOfFirst { it.id == id }
        val other = siblings.getOrNull(index + offset) ?: return
        replace(current.copy(sortOrder = other.sortOrder)); replace(other.copy(sortOrder = current.sortOrder)); rebuildTree()
    }

    fun save() {
        // Read before reload, which clears the selection; it is restored only if that id exists
        // after reading back.
        val selected = selectedId.value
        database.replaceAll(allEntries, allItems)
        reload(selected)
    }

    fun cancel() = reload()

    fun hasChildren(id: Long) = allEntries.any { it.parentId == id }

    fun enterBranch(id: Long) {
        // Entries with no children cannot be entered.
        if (!hasChildren(id)) return
        currentParentId.value = id
        selectedId.value = null
        itemEntries.clear()
    }

    fun leaveBranch() {
        // Goes up one level; at root it stays null, and a parent missing from allEntries also
        // returns to root.
        currentParentId.value = currentParentId.value?.let { parent ->
            allEntries.firstOrNull { it.id == parent }?.parentId
        }
        selectedId.value = null
        itemEntries.clear()
    }

    private fun reload(select: Long? = null) {
        allEntries.clear()
        allEntries += database.readAll()
        allItems.clear()
        allItems += database.readAllItems()
        itemEntries.clear()
        // Every reload returns navigation to the top level.
        currentParentId.value = null
        rebuildTree()
        if (select != null && allEntries.any { it.id == select }) this.select(select) else selectedId.value = null
    }

    private fun update(id: Long, change: (CategoryEntry) -> CategoryEntry) {
        val index = allEntries.indexOfFirst { it.id == id }
        if (index < 0) return
        allEntries[index] = change(allEntries[index])
        rebuildTree()
    }

    /**
     * Does not rebuild entries; moveSelection calls rebuildTree after both swaps.
     */
    private fun replace(entry: CategoryEntry) {
        val index = allEntries.indexOfFirst { it.id == entry.id }
        if (index >= 0) allEntries[index] = entry
    }

    /**
     * Depth-first, with siblings by sortOrder, so each entry is followed by its subtree; entries
     * whose parentId matches no entry never appear.
     */
    private fun rebuildTree() {
        entries.clear()
        fun add(parent: Long?, depth: Int) {
            allEntries.filter { it.parentId == parent }.sortedBy { it.sortOrder }.forEach {
                entries += it.copy(depth = depth)
                add(it.id, depth + 1)
            }
        }
        add(null, 0)
    }

    /**
     * Repeats passes until none adds an id. For root 5 with child 7 and grandchild 9, passes add 7
     * and 9 and stop once a pass finds nothing new.
     */
    private fun descendantIds(root: Long): Set<Long> {
        val result = mutableSetOf(root)
        var changed = true
        while (changed) {
            changed = false
            allEntries.filter { it.parentId in result && it.id !in result }.forEach { result += it.id; changed = true }
        }
        return result
    }

    // Unsaved entries get negative ids below the smallest id in use.
    private fun nextTemporaryId() = (allEntries.minOfOrNull { it.id } ?: 0L).coerceAtMost(0L) - 1L
    /**
     * For item ids 3 and 8 the minimum is coerced to 0, giving -1; the next call then gives -2.
     */
    private fun nextTemporaryItemId() = (allItems.minOfOrNull { it.id } ?: 0L).coerceAtMost(0L) - 1L
    /**
     * Yields a 14-digit local timestamp, year first down to seconds.
     */
    private fun currentTimeTitle() = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date())
    private fun displayName(uri: Uri): String {
        val cursor = appContext.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        // If the query returns no row or no cursor, the URI's last path segment is used, or an
        // empty string.
        cursor?.use { if (it.moveToFirst()) return it.getString(0).orEmpty() }
        return uri.lastPathSegment ?: ""
    }

    private fun reloadItems(categoryId: Long) {
        itemEntries.clear()
        itemEntries += allItems.filter { it.categoryId == categoryId }.sortedBy { it.sortOrder }
    }
}
