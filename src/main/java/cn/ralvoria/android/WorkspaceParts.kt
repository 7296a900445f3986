/*
 * Builds the workspace's Compose pieces: a brand header, small icons and texts with fixed tints
 * and content descriptions, and three table panels. CategoryPanel and DetailEditor each draw a
 * toolbar row of CategoryActionButton entries, a divider, a HeaderRow, and then one clickable row
 * per list entry with a divider under each. DetailPanel draws only the header and the rows.
 * Nothing is stored here, because each row carries its own onClick and taps go straight back to
 * whoever built the list. Everything uses the package's shared colors Ink, Muted, HereBlue and
 * Line.
 */
package cn.ralvoria.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.RowScope

/**
 * Places the 25dp mark, the name and the tagline in one vertically centred row, with a 7dp gap
 * before each text.
 */
@Composable
fun BrandRow() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(
            painter = painterResource(R.drawable.ralvoria_mark),
            contentDescription = "在这图标",
            modifier = Modifier.size(25.dp),
        )
        Spacer(Modifier.width(7.dp))
        Text("在这", color = Ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(7.dp))
        Text("日常及业务助手", color = Muted, fontSize = 13.sp)
    }
}

/**
 * The tests open the drawer by clicking the node with this content description, so changing it
 * breaks them.
 */
@Composable
fun MenuIcon() {
    Icon(Icons.Outlined.Menu, contentDescription = "打开导航", tint = Ink)
}

/**
 * Same icon, tint and description as UndoIconSmall; the tests click "取消" by content description to
 * drop unsaved edits.
 */
@Composable
fun UndoIcon() {
    Icon(Icons.Outlined.Undo, contentDescription = "取消", tint = Muted)
}

/**
 * The "上移" and "下移" descriptions are what the move test clicks. CategoryPanel drops these two
 * icons from its toolbar by comparing icon values.
 */
@Composable
fun MoveUpIcon() {
    Icon(Icons.Outlined.ArrowUpward, contentDescription = "上移", tint = Muted)
}

@Composable
fun MoveDownIcon() {
    Icon(Icons.Outlined.ArrowDownward, contentDescription = "下移", tint = Muted)
}

/**
 * Same as SaveIconSmall. The tests click "保存" by description to write the store to the database.
 */
@Composable
fun SaveIconBlue() {
    Icon(Icons.Outlined.Save, contentDescription = "保存", tint = HereBlue)
}

/**
 * Declared on LazyItemScope, so it can only be called inside a lazy list item, where it adds a
 * 12dp vertical gap.
 */
@Composable
fun LazyItemScope.ItemSpacer() {
    Spacer(Modifier.height(12.dp))
}

/**
 * The tests find the back control by its visible "<<" text rather than by a content description.
 */
@Composable
fun BackText() {
    Text("<<", color = HereBlue, fontSize = 14.sp, fontWeight = FontWeight.Medium)
}

/**
 * Same as BackTextLargeSaved except in name. Both use 16sp, against 14sp for BackText.
 */
@Composable
fun BackTextLarge() {
    Text("<<", color = HereBlue, fontSize = 16.sp, fontWeight = FontWeight.Medium)
}

@Composable
fun UndoIconSmall() {
    Icon(Icons.Outlined.Undo, contentDescription = "取消", tint = Muted)
}

@Composable
fun SaveIconSmall() {
    Icon(Icons.Outlined.Save, contentDescription = "保存", tint = HereBlue)
}

@Composable
fun BackTextLargeSaved() {
    Text("<<", color = HereBlue, fontSize = 16.sp, fontWeight = FontWeight.Medium)
}

/**
 * Uses the default text style. The tests tap it by this exact text to open the add-material
 * choices.
 */
@Composable
fun AddMaterialText() {
    Text("添加资料")
}

/**
 * Declared on RowScope, so it can only be placed inside a Row, such as a button's content.
 */
@Composable
fun RowScope.CancelText() {
    Text("取消")
}

/**
 * Takes every row's text, depth, branch flag and click handler from categories. It changes neither
 * list.
 */
@Composable
fun CategoryPanel(categoryActions: List<ActionItem>, categories: List<CategoryRow>) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, top = 7.dp, end = 6.dp, bottom = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            // The fixed 52dp title width leaves the rest of the toolbar row to the action buttons.
            Text("分类树", modifier = Modifier.width(52.dp), color = Ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // The tree toolbar leaves out the move up/down actions
            categoryActions.filterNot {
                // Filtering goes by icon equality alone. For example, five actions that include up
                // and down leave three buttons, while an action with any other icon always stays.
                it.icon == Icons.Outlined.ArrowUpward || it.icon == Icons.Outlined.ArrowDownward
            }.forEach { CategoryActionButton(it) }
        }
        Divider(color = Line)
        // The three labels sit above the number, name and content columns of the rows below.
        HeaderRow("序号", "分类", "业务内容")
        // Modifier order matters here. Background comes first, then clickable, then padding, so
        // the padding area is painted white and also takes taps.
        categories.forEach { row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .clickable(onClick = row.onClick)
                    .padding(horizontal = 12.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The fixed width keeps numbers of different lengths in one straight column across
                // rows.
                Text(row.number, modifier = Modifier.width(42.dp), color = Muted, fontSize = 13.sp)
                // After the fixed 42dp number column, the name and content columns split the
                // remaining width 1.05 to 1.15, about 48% to 52%.
                Row(modifier = Modifier.weight(1.05f), verticalAlignment = Alignment.CenterVertically) {
                    // Indents each row by its tree depth, 18dp per level: level 0 gets no indent
                    // and level 2 gets 36dp.
                    Spacer(Modifier.width((row.level * 18).dp))
                    // Rows with a branch show a larger chevron at 22sp; leaf rows show a 14sp
                    // bullet.
                    Text(if (row.hasBranch) "›" else "•", color = HereBlue, fontSize = if (row.hasBranch) 22.sp else 14.sp)
                    Spacer(Modifier.width(5.dp))
                    // Single line with ellipsis, so long names never make one row taller than the
                    // rest.
                    Text(row.name, color = Ink, fontSize = 15.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
                // The content column takes weight 1.15 and is cut to one line, the same way as the
                // name.
                Text(row.content, modifier = Modifier.weight(1.15f), color = Muted, fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            // A divider follows every row, the last one included, so the table always ends with a
            // line.
            Divider(color = Line)
        }
    }
}

/**
 * Draws the item table for the given rows. Each row's onClick receives that row's taps.
 */
@Composable
fun DetailPanel(details: List<DetailRow>) {
    // There is no wrapping Column here, so the header and rows are placed by whatever layout the
    // caller supplies.
    HeaderRow("序号", "事项", "类型")
    // The vertical padding is 12dp, against 11dp in CategoryPanel, so item rows stand slightly
    // taller than category rows.
    details.forEach { row ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .clickable(onClick = row.onClick)
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Uses the same 42dp number column as CategoryPanel so the two tables' numbers line
            // up.
            Text(row.number, modifier = Modifier.width(42.dp), color = Muted, fontSize = 13.sp)
            // Title and description share the width after the number column 1.0 to 0.72, about 58%
            // to 42%.
            Text(row.title, modifier = Modifier.weight(1.0f), color = Ink, fontSize = 15.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Text(row.description, modifier = Modifier.weight(0.72f), color = Muted, fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        Divider(color = Line)
    }
}

/**
 * Adds a titled toolbar above the same header and rows that DetailPanel draws, all inside a
 * full-width top-aligned Column. The row code is repeated here, so a change to DetailPanel's rows
 * must be made here too.
 */
@Composable
fun DetailEditor(actions: List<ActionItem>, details: List<DetailRow>) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The paddings and 1dp spacing match CategoryPanel's toolbar, which keeps the two titles
        // and button rows aligned.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, top = 7.dp, end = 6.dp, bottom = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            Text("事项表", modifier = Modifier.width(52.dp), color = Ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // Unlike the tree toolbar, this one shows every entry of actions unfiltered.
            actions.forEach { CategoryActionButton(it) }
        }
        Divider(color = Line)
        HeaderRow("序号", "事项", "类型")
        // Each row is built the same way as in DetailPanel: a 42dp number, then title and
        // description at weights 1.0 to 0.72.
        details.forEach { row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .clickable(onClick = row.onClick)
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(row.number, modifier = Modifier.width(42.dp), color = Muted, fontSize = 13.sp)
                Text(row.title, modifier = Modifier.weight(1.0f), color = Ink, fontSize = 15.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Text(row.description, modifier = Modifier.weight(0.72f), color = Muted, fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            // A divider under every row, the last included.
            Divider(color = Line)
        }
    }
}
