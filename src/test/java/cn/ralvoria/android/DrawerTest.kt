/*
 * Runs MainActivity on a 360 by 1000dp screen and drives the navigation drawer through its tabs,
 * lists, tree and settings. The drawer stays composed while closed, so checks on it use displayed
 * state or node counts. The tests check what each tab shows, how choosing an entry from a list or
 * the tree moves the workspace, and the settings toggle that has to last through recreating the
 * activity.
 */
package cn.ralvoria.android

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1000dp")
class DrawerTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * waitForIdle lets the opening animation and recomposition finish before the drawer's nodes
     * are queried.
     */
    private fun openDrawer() { rule.onNodeWithContentDescription("打开导航").performClick(); rule.waitForIdle() }

    /**
     * The common tab is shown first and starts empty. "✕" closes the sheet, whose nodes then still
     * exist but are not displayed.
     */
    @Test fun opensClosesAndSwitchesTabs() {
        openDrawer()
        rule.drawer("暂无常用项目").onFirst().assertIsDisplayed()
        rule.tap("最近", inTheDrawer = true)
        rule.drawer("暂无最近访问").assertCountEquals(1)
        rule.tap("登录", inTheDrawer = true)
        rule.drawer("用户名").assertCountEquals(1)
        rule.tap("设置", inTheDrawer = true)
        rule.drawer("显示条目树").assertCountEquals(1)
        rule.tap("✕", inTheDrawer = true)
        rule.drawer("显示条目树").onFirst().assertIsNotDisplayed()
    }

    /**
     * Marks "资料入口" as common from the workspace first. Picking it from the common list, the recent
     * list or the expanded tree closes the drawer, shows its level with the parent numbered 1, and
     * fills the 分类 field.
     */
    @Test fun locatesFromTheListsAndTheTree() {
        rule.tap("我的工作"); rule.tap("资料入口"); rule.tap("常用"); rule.tap("<<")
        openDrawer()
        rule.tap("资料入口", inTheDrawer = true)
        rule.drawer("分类树").onFirst().assertIsNotDisplayed()
        rule.workspace("1", "我的工作").assertCountEquals(1)
        rule.field("分类").assertTextContains("资料入口")
        rule.tap("<<")
        openDrawer()
        rule.tap("最近", inTheDrawer = true)
        rule.tap("资料入口", inTheDrawer = true)
        rule.field("分类").assertTextContains("资料入口")
        openDrawer()
        rule.onAllNodesWithContentDescription("展开").onFirst().performClick()
        rule.drawer("当前项目").assertCountEquals(1)
        rule.onNodeWithContentDescription("收起").performClick()
        rule.drawer("当前项目").assertCountEquals(0)
        rule.onAllNodesWithContentDescription("展开").onFirst().performClick()
        rule.tap("当前项目", inTheDrawer = true)
        rule.field("分类").assertTextContains("当前项目")
    }

    /**
     * Turning off the tree in settings removes the "分类树" panel from the workspace and keeps it
     * removed after the activity is recreated. Tapping the site text must start an ACTION_VIEW
     * intent for the same https address.
     */
    @Test fun settingsHideTheTreeAcrossRestartsAndOpenTheWebSite() {
        rule.drawer("分类树").assertCountEquals(1)
        openDrawer()
        rule.tap("设置", inTheDrawer = true)
        rule.onNode(isToggleable()).performClick()
        rule.tap("常用", inTheDrawer = true)
        rule.drawer("分类树").assertCountEquals(0)
        rule.activityRule.scenario.recreate()
        rule.drawer("分类树").assertCountEquals(0)
        openDrawer()
        rule.tap("设置", inTheDrawer = true)
        rule.onNodeWithText("www.sample-app.example").performScrollTo().performClick()
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://www.sample-app.example", started.dataString)
    }
}
