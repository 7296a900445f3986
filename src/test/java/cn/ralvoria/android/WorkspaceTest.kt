/*
 * Runs MainActivity on a 360 by 1000dp screen and checks the workspace against the seeded data.
 * Rows are matched by number and text, edits go through the 分类, 业务内容, 备注, 标题 and 内容 fields, and
 * after "保存" the test reads the database back. Numbers are positions within the shown level, with
 * the parent shown first as 1 inside a branch.
 */
package cn.ralvoria.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1000dp")
class WorkspaceTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so every read opens a new HereDatabase and sees what was saved rather than the
     * on-screen state.
     */
    private val database get() = HereDatabase(ApplicationProvider.getApplicationContext<Context>())
    private fun click(description: String) { rule.onNodeWithContentDescription(description).performClick(); rule.waitForIdle() }
    /**
     * Enters "我的工作" and then selects its child "当前项目".
     */
    private fun selectCurrentProject() { rule.tap("我的工作"); rule.tap("当前项目") }

    @Test fun startShowsTheSeededRootCategories() {
        rule.workspace("1", "我的工作", "项目、资料与入口").assertCountEquals(1)
        rule.workspace("2", "东西放哪儿").assertCountEquals(1)
        rule.workspace("3", "日常记录").assertCountEquals(1)
        rule.workspace("当前项目").assertCountEquals(0)
    }

    /**
     * Inside the branch the parent is listed first, so the children are numbered from 2. "<<" goes
     * back to the root.
     */
    @Test fun entersABranchParentFirstAndGoesBackUp() {
        rule.tap("我的工作")
        rule.workspace("1", "我的工作").assertCountEquals(1)
        rule.workspace("2", "当前项目").assertCountEquals(1)
        rule.workspace("3", "资料入口").assertCountEquals(1)
        rule.workspace("东西放哪儿").assertCountEquals(0)
        rule.tap("<<")
        rule.workspace("2", "东西放哪儿").assertCountEquals(1)
        rule.workspace("当前项目").assertCountEquals(0)
    }

    /**
     * Selecting fills the fields and the item table and adds the entry to the drawer's recent
     * list.
     */
    @Test fun selectingShowsFieldsAndItemsAndJoinsRecent() {
        selectCurrentProject()
        rule.field("分类").assertTextContains("当前项目")
        rule.field("业务内容").assertTextContains("记录目标、进度和下一步")
        rule.workspace("1", "项目计划", "text").assertCountEquals(1)
        click("打开导航")
        rule.tap("最近", inTheDrawer = true)
        rule.drawer("当前项目").assertCountEquals(1)
    }

    /**
     * A new category at the root becomes row 4 and is selected. Adding a branch gives it the "›"
     * marker, and tapping "4" enters it, listing it first with the branch second.
     */
    @Test fun addsACategoryAtTheLevelAndABranchUnderTheSelection() {
        rule.tap("新分类")
        rule.workspace("4", "新分类").assertCountEquals(1)
        rule.field("分类").assertTextContains("新分类")
        rule.tap("新分支")
        rule.workspace("4", "›", "新分类").assertCountEquals(1)
        rule.tap("4")
        rule.workspace("1", "新分类").assertCountEquals(1)
        rule.workspace("2", "新分支").assertCountEquals(1)
    }

    /**
     * The row follows the fields right away, and after saving, the database holds all three
     * values.
     */
    @Test fun editsNameContentAndRemark() {
        selectCurrentProject()
        rule.field("分类").performTextReplacement("下一个项目")
        rule.field("业务内容").performTextReplacement("周五交付")
        rule.field("备注").performTextReplacement("找老王")
        rule.workspace("2", "下一个项目", "周五交付").assertCountEquals(1)
        click("保存")
        val saved = database.readAll().single { it.id == 2L }
        assertEquals(listOf("下一个项目", "周五交付", "找老王"), listOf(saved.name, saved.content, saved.remark))
    }

    /**
     * "常用" toggles the mark, and the drawer's common list follows each change.
     */
    @Test fun marksAndUnmarksCommon() {
        selectCurrentProject()
        rule.tap("常用")
        rule.drawer("当前项目").assertCountEquals(1)
        rule.tap("常用")
        rule.drawer("暂无常用项目").assertCountEquals(1)
    }

    /**
     * The first tap enters the branch and the second selects its parent row. Deleting and saving
     * removes categories 1 to 3 and leaves items 3 and 4.
     */
    @Test fun deletesTheSelectionWithItsSubtreeAndItems() {
        rule.tap("我的工作"); rule.tap("我的工作")
        rule.tap("删除")
        click("保存")
        rule.workspace("1", "东西放哪儿").assertCountEquals(1)
        assertTrue(database.readAll().none { it.id in 1L..3L })
        assertEquals(listOf(3L, 4L), database.readAllItems().map { it.id })
    }

    /**
     * "重要证件" starts as row 3. Moving it up swaps it with "备用钥匙", and moving it down swaps it back.
     */
    @Test fun movesTheSelectionAmongItsSiblings() {
        rule.tap("东西放哪儿"); rule.tap("重要证件")
        click("上移")
        rule.workspace("2", "重要证件").assertCountEquals(1)
        rule.workspace("3", "备用钥匙").assertCountEquals(1)
        click("下移")
        rule.workspace("3", "重要证件").assertCountEquals(1)
    }

    /**
     * The first new category is saved under id -1. A second unsaved one is row 5, and cancel
     * removes it while row 4 remains.
     */
    @Test fun savesAndCancels() {
        rule.tap("新分类")
        click("保存")
        assertEquals("新分类", database.readAll().single { it.id == -1L }.name)
        rule.tap("新分类")
        rule.workspace("5", "新分类").assertCountEquals(1)
        click("取消")
        rule.workspace("5", "新分类").assertCountEquals(0)
        rule.workspace("4", "新分类").assertCountEquals(1)
    }

    /**
     * Cancelling the choice adds nothing, and "文本" adds item 2. "文件" must launch
     * ACTION_OPEN_DOCUMENT, and the test returns a chosen document through the activity result
     * registry.
     */
    @Test fun addsTextAndPickedFileMaterial() {
        selectCurrentProject()
        rule.tap("添加资料")
        rule.tap("取消")
        rule.workspace("文本").assertCountEquals(0)
        rule.tap("添加资料")
        rule.tap("文本")
        rule.workspace("2", "text").assertCountEquals(1)
        rule.tap("添加资料")
        rule.tap("文件")
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        val uri = Uri.parse("content://cn.ralvoria.test/document/report.pdf")
        // The result is dispatched on the UI thread, where the activity result registry delivers
        // it to the waiting launcher.
        rule.runOnUiThread { rule.activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, Intent().setData(uri)) }
        rule.waitForIdle()
        rule.workspace("3", "file").assertCountEquals(1)
        click("保存")
        val item = database.readItems(2L).last()
        // The saved title is 14 digits, a space, then the file's last path segment, and source
        // keeps the full URI string.
        assertTrue(item.title.matches(Regex("\\d{14} report.pdf")))
        assertEquals(uri.toString(), item.source)
    }

    /**
     * Opens the item and edits both fields. After saving, the body is stored, and after going back
     * the row shows the new title.
     */
    @Test fun opensAnItemAndEditsItsTitleAndBody() {
        selectCurrentProject()
        rule.tap("项目计划")
        rule.field("标题").performTextReplacement("项目计划书")
        rule.field("内容").performTextReplacement("第一阶段")
        click("保存")
        assertEquals("第一阶段", database.readItems(2L).single().body)
        rule.tap("<<")
        rule.workspace("1", "项目计划书").assertCountEquals(1)
    }
}
