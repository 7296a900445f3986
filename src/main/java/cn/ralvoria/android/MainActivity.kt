/*
 * Builds the single Compose screen for browsing and editing a category tree held in
 * CategoryTreeStore. MainActivity creates the store and hands it to RalvoRiaWorkspace, which reads
 * the store's state on every recomposition and sends each click and text edit back into store
 * methods or the save, cancel and leave-branch action objects. A saveable openItemId picks one of
 * two modes: the category list with the selected entry's fields and its items, or a full-screen
 * editor for one item. A modal drawer hosts NavigationPanel, whose locate callback also returns to
 * list mode.
 */
package cn.ralvoria.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountTree
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Ink colours labels and Muted colours header text, as used by the composables below.
 */
val Ink = Color(0xFF1D2939)
val Muted = Color(0xFF667085)
val HereBlue = Color(0xFF1570EF)
val Line = Color(0xFFEAECF0)

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A new store is built each time the activity is created, bound to the application context
        // rather than the activity.
        val categoryTree = CategoryTreeStore(applicationContext)
        setContent { RalvoRiaWorkspace(categoryTree) }
    }
}

@Composable
fun RalvoRiaWorkspace(store: CategoryTreeStore) {
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    var openItemId by rememberSaveable { mutableStateOf<Long?>(null) }
    // Keyed on openItemId, so opening a different item, or closing one, resets the saved marker to
    // false.
    var itemSaved by remember(openItemId) { mutableStateOf(false) }
    // When true, the item section shows the add-text and add-file actions instead of the plain
    // item list.
    var choosing by remember { mutableStateOf(false) }
    // A cancelled pick delivers a null uri, which is ignored; only a chosen document is added to
    // the store as a "file" item.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { store.addPickedItem("file", it) } }
    // Remembered per store, so these action objects survive recomposition and are rebuilt only if
    // a different store is passed in.
    val leaveBranch = remember(store) { LeaveBranchAction(store) }
    val save = remember(store) { SaveCategoryTreeAction(store) }
    val cancel = remember(store) { CancelCategoryTreeAction(store) }
    // Looked up afresh on each recomposition by matching selectedId against the entries; it is
    // null when nothing is selected or no id matches.
    val selected = store.entries.firstOrNull { it.id == store.selectedId.value }
    // Rebuilt on each recomposition so the favourite button's icon follows the selected entry's
    // common flag, filled when true and outlined otherwise.
    val categoryActions = listOf(
        ActionItem("新分类", Icons.Outlined.Add) { store.addAtCurrentLevel() },
        ActionItem("新分支", Icons.Outlined.AccountTree) { store.addBranch() },
        ActionItem("常用", if (selected?.common == true) Icons.Outlined.Star else Icons.Outlined.StarBorder) { store.toggleCommon() },
        ActionItem("删除", Icons.Outlined.Delete) { store.deleteSelection() },
    )
    val actions = listOf(
        ActionItem("文本", Icons.Outlined.TextFields) { store.addItem("text"); choosing = false },
        ActionItem("文件", Icons.Outlined.AttachFile) { picker.launch(arrayOf("*/*")); choosing = false },
    )
    // A row with children is entered; the entered parent (shown first) and leaves are selected.
    val categories = store.getVisibleEntries().mapIndexed { index, entry ->
        val hasBranch = store.hasChildren(entry.id)
        // The shown number is the 1-based position in the visible list, not the entry id.
        CategoryRow("${index + 1}", entry.name, entry.content, entry.depth, hasBranch) {
            if (hasBranch && entry.id != store.currentParentId.value) store.enterBranch(entry.id) else store.select(entry.id)
        }
    }
    // Tapping a row stores its id in openItemId, which on the next recomposition switches the
    // screen to the item editor.
    val details = store.itemEntries.mapIndexed { index, item -> DetailRow("${index + 1}", item.title, item.kind) { openItemId = item.id } }
    // If the store's lookup yields null for the saved id, openItem stays null and the list mode is
    // shown instead of the editor.
    val openItem = openItemId?.let(store::itemById)
    // Opening and closing the drawer run in the composition's coroutine scope, so the click
    // handlers themselves return at once.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            NavigationPanel(
                store,
                onLocate = { store.locate(it); openItemId = null; scope.launch { closeDrawerOnLocate(drawerState) } },
                onClose = { scope.launch { closeDrawerOnClose(drawerState) } },
            )
        },
    ) {
        Column(Modifier.fillMaxSize().background(Color.White)) {
            if (openItem != null) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Going back only clears openItemId; edits already sent to the store are kept,
                    // and the label reflects whether the last step was a save.
                    TextButton(onClick = { openItemId = null }) { if (itemSaved) BackTextLargeSaved() else BackTextLarge() }
                    Spacer(Modifier.weight(1f))
                    // Runs the cancel action, then leaves the editor.
                    IconButton(onClick = { cancel(); openItemId = null }) { UndoIconSmall() }
                    // Marks the item as saved; any later edit to title or body sets the marker
                    // back to false.
                    IconButton(onClick = { save(); itemSaved = true }) { SaveIconSmall() }
                }
                Column(Modifier.padding(horizontal = 14.dp)) {
                    OutlinedTextField(openItem.title, { store.editItemTitle(openItem.id, it); itemSaved = false }, Modifier.fillMaxWidth(), label = { Text("标题") }, singleLine = true)
                    // weight(1f) lets the body field take all height left in the column below the
                    // title.
                    OutlinedTextField(openItem.body, { store.editItemBody(openItem.id, it); itemSaved = false }, Modifier.fillMaxWidth().weight(1f), label = { Text("内容") })
                }
            } else {
                Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { scope.launch { openDrawer(drawerState) } }) { MenuIcon() }
                    BrandRow()
                }
                Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), horizontalArrangement = Arrangement.End) {
                    // cancel is passed as the click handler directly, the same function value that
                    // the item editor invokes as cancel().
                    IconButton(onClick = cancel) { UndoIcon() }
                    // Offsets -1 and 1 ask the store to move the selection one place up or down.
                    IconButton(onClick = { store.moveSelection(-1) }) { MoveUpIcon() }
                    IconButton(onClick = { store.moveSelection(1) }) { MoveDownIcon() }
                    IconButton(onClick = save) { SaveIconBlue() }
                }
                // weight(1f) gives the list all height left below the two header rows.
                LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                    // The back row appears only while inside a branch, that is while
                    // currentParentId is non-null.
                    if (store.currentParentId.value != null) item { TextButton(onClick = leaveBranch) { BackText() } }
                    item { CategoryPanel(categoryActions, categories) }
                    // The entry's text fields and its item section appear only while an entry is
                    // selected.
                    if (selected != null) {
                        item { ItemSpacer() }
                        item {
                            Column(Modifier.padding(horizontal = 14.dp)) {
                                // Each keystroke is written straight into the store by entry id;
                                // the field shows the store's value back on the next
                                // recomposition.
                                OutlinedTextField(selected.name, { store.editName(selected.id, it) }, Modifier.fillMaxWidth(), label = { Text("分类") }, singleLine = true)
                                OutlinedTextField(selected.content, { store.editContent(selected.id, it) }, Modifier.fillMaxWidth(), label = { Text("业务内容") })
                                OutlinedTextField(selected.remark, { store.editRemark(selected.id, it) }, Modifier.fillMaxWidth(), label = { Text("备注") })
                            }
                        }
                        item { ItemSpacer() }
                        item {
                            Column {
                                if (choosing) DetailEditor(actions, details) else DetailPanel(details)
                                // The same button opens and closes the add menu, so its label
                                // flips with choosing.
                                TextButton(onClick = { choosing = !choosing }) { if (choosing) CancelText() else AddMaterialText() }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun RowScope.CategoryActionButton(item: ActionItem) {
    // weight(1f) splits the row width equally among the buttons; clickable sits before padding, so
    // the padded area also responds to taps.
    Column(Modifier.weight(1f).clickable(onClick = item.onClick).padding(vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(item.icon, contentDescription = null, tint = HereBlue, modifier = Modifier.size(20.dp))
        Text(item.label, color = Ink, fontSize = 11.sp)
    }
}

@Composable
fun HeaderRow(number: String, name: String, content: String) {
    // The number column is fixed at 42dp; the name and content columns share the remaining width
    // in the ratio 1.05 to 1.15, about 48% and 52%.
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 7.dp)) {
        Text(number, Modifier.width(42.dp), color = Muted, fontSize = 12.sp)
        Text(name, Modifier.weight(1.05f), color = Muted, fontSize = 12.sp)
        Text(content, Modifier.weight(1.15f), color = Muted, fontSize = 12.sp)
    }
}
