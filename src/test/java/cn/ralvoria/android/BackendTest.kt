/*
 * Drives the whole MainActivity under Robolectric on a 360 by 1000dp screen against a running
 * backend. It checks the messages the drawer shows and the state the app keeps in the "ralvoria"
 * SharedPreferences. openPage opens the drawer with the menu icon and taps a tab. input and submit
 * only match nodes inside the drawer, and every wait polls the tree until its condition holds or
 * the 10 or 20 second limit runs out. The start-up report tests call app.onCreate again to re-run
 * the report, then watch the "pendingStartEvents" queue empty.
 */
package cn.ralvoria.android

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** Runs against the backend stub (stubs/backend.py), which the test command starts. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1000dp")
class BackendTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so every use fetches the current application and the preferences it owns.
     */
    private val app get() = ApplicationProvider.getApplicationContext<RalvoriaApplication>()
    private val preferences get() = app.getSharedPreferences("ralvoria", Context.MODE_PRIVATE)
    private fun pending() = JSONArray(preferences.getString("pendingStartEvents", "[]"))
    /**
     * The key has to exist, and not merely be empty, because pending() reads a missing key as
     * "[]". For example, a missing key keeps the wait going, while a stored "[]" ends it.
     */
    private fun reportSent() = rule.waitUntil(20_000) { preferences.contains("pendingStartEvents") && pending().length() == 0 }
    private fun showsMessage(text: String) = rule.waitUntil(10_000) { rule.drawer(text).fetchSemanticsNodes().isNotEmpty() }
    private fun openPage(tab: String) {
        rule.onNodeWithContentDescription("打开导航").performClick()
        rule.tap(tab, inTheDrawer = true)
    }
    private fun input(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label) and inDrawer).performTextInput(text)
    /**
     * Clicks the last match because a label can appear more than once in the drawer. "登录" names
     * both the tab and the button, and the button is the later node.
     */
    private fun submit(label: String) { rule.onAllNodes(hasText(label) and inDrawer).onLast().performClick() }

    /**
     * The first text repeats only 好, the space, a and b, which are four distinct characters, so
     * the send is refused. The replacement has more than ten distinct characters, goes through,
     * and leaves the field empty.
     */
    @Test fun feedbackNeedsTenDistinctCharactersAndIsSent() {
        openPage("设置")
        val field = rule.onNode(hasSetTextAction() and inDrawer)
        field.performTextInput("好好好 好好 aaaa bbbb")
        submit("发送")
        showsMessage("发送失败。")
        field.performTextReplacement("导出功能很需要，谢谢开发者")
        submit("发送")
        showsMessage("发送成功，谢谢！")
        rule.onNode(hasSetTextAction() and hasText("导出功能", substring = true)).assertDoesNotExist()
    }

    /**
     * Registers a random name, then gets 409 on the second attempt with the same name. It removes
     * the stored token so that the login must fetch a new one. The server's echo of the user in
     * the last reply shows that the token went out as a bearer header.
     */
    @Test fun registersAndLogsInAndSendsTheTokenAsBearer() {
        val name = "user-" + UUID.randomUUID()
        openPage("登录")
        submit("登录")
        showsMessage("请填写完整信息")
        rule.tap("注册", inTheDrawer = true)
        input("用户名", name); input("密码", "secret 1"); input("显示名称", "小王")
        submit("注册")
        showsMessage("注册成功：小王")
        rule.tap("注册", inTheDrawer = true)
        submit("注册")
        showsMessage("注册失败：HTTP 409")
        // commit writes synchronously, so the token is gone before the login starts.
        preferences.edit().remove("accessToken").commit()
        submit("登录") // the 登录 switch: the button still says 注册
        submit("登录")
        showsMessage("登录成功：小王")
        val reply = runBlocking { SidebarApi(app).post("feedback", JSONObject().put("content", "带令牌的反馈")) }
        assertEquals(name, reply.getString("user"))
    }

    /**
     * A 401 reply has to show its message and leave "accessToken" unset.
     */
    @Test fun aRefusedLoginIsShownAndNoTokenSaved() {
        openPage("登录")
        input("用户名", "nobody-" + UUID.randomUUID()); input("密码", "wrong")
        submit("登录")
        showsMessage("登录失败：HTTP 401")
        assertNull(preferences.getString("accessToken", null))
    }

    /**
     * Sends the event directly first, so the server already knows its eventId. Then it queues the
     * same event and re-runs onCreate. reportSent only passes if that duplicate counts as
     * confirmed and leaves the queue.
     */
    @Test fun startUpReportIsSentAndDuplicatesCountAsConfirmed() {
        reportSent()
        val event = JSONObject().put("eventId", UUID.randomUUID().toString()).put("eventName", "app_start")
        runBlocking { SidebarApi(app).post("telemetry/events", JSONObject().put("events", JSONArray().put(event))) }
        preferences.edit().putString("pendingStartEvents", JSONArray().put(event).toString()).commit()
        app.onCreate()
        reportSent()
    }

    @Test fun startUpReportIsKeptWhileTheServerIsDown() {
        reportSent()
        // An unreachable port makes the report fail. The test then waits for the
        // "RalvoriaTelemetry" log line and checks that the event is still queued.
        val base = System.getProperty("ralvoria.apiBase")
        System.setProperty("ralvoria.apiBase", "https://localhost:1")
        try {
            app.onCreate()
            rule.waitUntil(10_000) { ShadowLog.getLogsForTag("RalvoriaTelemetry").isNotEmpty() }
            assertEquals("app_start", pending().getJSONObject(0).getString("eventName"))
        } finally {
            System.setProperty("ralvoria.apiBase", base)
        }
        reportSent()
    }
}
