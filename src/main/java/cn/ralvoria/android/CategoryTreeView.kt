/*
 * Renders a category tree as a lazily scrolled list whose branches can be expanded and collapsed.
 * Entries are grouped by parent id and flattened into entry-and-depth pairs in sortOrder, keeping
 * only children of expanded entries. Expansion state lives in a remembered map keyed by entry id,
 * so toggling it recomposes and rebuilds the visible list. Tapping a row reports its id through
 * onActivate, while the leading icon box toggles expansion.
 */
package cn.ralvoria.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun CategoryTreeView(
    entries: List<CategoryEntry>,
    selectedId: Long?,
    onActivate: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Ids missing from this map count as collapsed, so every branch starts closed.
    val expanded = remember { mutableStateMapOf<Long, Boolean>() }
    // Root entries fall under the null key; an entry whose parentId matches no entry's id is never
    // reached from the root pass and is not shown.
    val children = entries.groupBy { it.parentId }
    val visible = buildList {
        // Flattens the tree depth-first, descending only into expanded entries.
        fun append(parent: Long?, level: Int) {
            children[parent].orEmpty().sortedBy { it.sortOrder }.forEach { entry ->
                add(entry to level)
                if (expanded[entry.id] == true) append(entry.id, level + 1)
            }
        }
        append(null, 0)
    }
    LazyColumn(modifier = modifier) {
        // Keying by entry id keeps each row's identity stable as rows are inserted or removed on
        // expand and collapse.
        items(visible, key = { (entry, _) -> entry.id }) { (entry, level) ->
            val hasChildren = children[entry.id].orEmpty().isNotEmpty()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(entry.id == selectedId, enabled = true) { onActivate(entry.id) }
                    .padding(start = (12 + level * 16).dp, top = 9.dp, end = 12.dp, bottom = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clickable(enabled = hasChildren) { expanded[entry.id] = !(expanded[entry.id] ?: false) },
                    contentAlignment = Alignment.Center,
                ) {
                    when {
                        // Leaves still get the fixed 28dp slot, which keeps their names aligned
                        // with sibling rows that show an icon.
                        !hasChildren -> Box(
                            modifier = Modifier
                                .padding(top = 12.dp),
                        )
                        expanded[entry.id] == true -> {
                            Icon(Icons.Rounded.ExpandMore, stringResource(R.string.tree_collapse), Modifier.size(22.dp))
                        }
                        else -> {
                            Icon(Icons.Rounded.ChevronRight, stringResource(R.string.tree_expand), Modifier.size(22.dp))
                        }
                    }

                }
                Spacer(Modifier.width(6.dp))
                Text(
                    entry.name,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    color = if (entry.id == selectedId) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                )
            }
        }
    }
}
