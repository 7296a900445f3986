/*
 * Builds the navigation drawer in Compose: a header, a four-tab strip and a content area that
 * shows either entry lists from the CategoryTreeStore, an account form or a settings page. The tab
 * key lives in saveable state. The tree toggle is read from shared preferences and written back to
 * them, and it decides both whether the category tree is drawn below the lists and how the content
 * box is sized. The account and settings pages each launch submitAccount or sendFeedback in a
 * composition-bound coroutine scope. They pass setter lambdas so those suspend functions can
 * report status and clear the busy flag.
 */
package cn.ralvoria.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Secondary grey used for subtitles, inactive tab labels and status text on every page.
 */
private val SidebarMuted = Color(0xFF667085)

@Composable
fun NavigationPanel(store: CategoryTreeStore, onLocate: (Long) -> Unit, onClose: () -> Unit) {
    // Tab key kept as a plain string. Any value other than login or settings falls into the list
    // branch, so common and recent share one code path.
    var page by rememberSaveable { mutableStateOf("common") }
    val context = LocalContext.current
    val preferences = remember { context.getSharedPreferences("ralvoria", Context.MODE_PRIVATE) }
    // Seeded once from preferences, defaulting to true when the key is absent. Later changes
    // update both this state and the stored value through the settings callback.
    var showTree by remember { mutableStateOf(preferences.getBoolean("showTree", true)) }
    ModalDrawerSheet(modifier = Modifier.width(320.dp), drawerContainerColor = Color.White) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.ralvoria_mark), null, Modifier.size(30.dp))
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text("在这", fontSize = 21.sp)
                Text("日常及业务助手", color = SidebarMuted, fontSize = 12.sp)
            }
            TextButton(onClick = onClose) { Text("✕") }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Each tab gets an equal share of the row's width, and the one whose key matches page
            // is tinted with the primary colour.
            listOf("common" to "常用", "recent" to "最近", "login" to "登录", "settings" to "设置").forEach { (key, title) ->
                TextButton(onClick = { page = key }, modifier = Modifier.weight(1f)) {
                    Text(title, color = if (key == page) MaterialTheme.colorScheme.primary else SidebarMuted)
                }
            }
        }
        HorizontalDivider()
        val accountOrSettings = page == "login" || page == "settings"
        // On a full page, or when the tree is hidden, the box takes all remaining height by
        // weight. Otherwise it is fixed at 170 dp so the tree below can weigh in for the rest.
        val contentModifier = if (accountOrSettings || !showTree) Modifier.weight(1f).fillMaxWidth() else Modifier.fillMaxWidth().height(170.dp)
        Box(contentModifier, contentAlignment = Alignment.TopStart) {
            when (page) {
                "login" -> AccountSidebarPage()
                "settings" -> SettingsSidebarPage(showTree) { showTree = it; preferences.edit().putBoolean("showTree", it).apply() }
                else -> {
                    // Called during composition, so the list reflects the store each time this
                    // branch recomposes.
                    val entries = if (page == "common") store.getCommonEntries() else store.getRecentEntries()
                    // An empty list shows a centred placeholder. Otherwise LazyColumn keys items
                    // by entry id, so ids must be unique within a list or Compose rejects the
                    // duplicate key.
                    if (entries.isEmpty()) Text(if (page == "common") "暂无常用项目" else "暂无最近访问", Modifier.align(Alignment.Center), color = SidebarMuted, fontSize = 12.sp)
                    else LazyColumn(Modifier.fillMaxSize()) { items(entries.size, key = { entries[it].id }) { CategoryEntryItem(entries, store, onLocate, it) } }
                }
            }
        }
        // Uses the same condition as contentModifier, so the tree appears only under the
        // fixed-height list and fills the leftover height with its own weight.
        if (!accountOrSettings && showTree) {
            HorizontalDivider()
            Text("分类树", Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = SidebarMuted, fontSize = 13.sp)
            CategoryTreeView(store.entries, store.selectedId.value, onLocate, Modifier.fillMaxWidth().weight(1f))
        }
    }
}

@Composable
private fun AccountSidebarPage() {
    val context = LocalContext.current
    // Each page builds its own SidebarApi, which remember keeps only while this page stays
    // composed.
    val api = remember { SidebarApi(context) }
    val scope = rememberCoroutineScope()
    var register by rememberSaveable { mutableStateOf(false) }
    var username by rememberSaveable { mutableStateOf("") }
    // Password, message and busy use remember rather than rememberSaveable, so they are not put
    // into saved instance state and reset on configuration change.
    var password by remember { mutableStateOf("") }
    var display by rememberSaveable { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Switching mode clears the status message but keeps the typed fields.
            TextButton(onClick = { register = false; message = "" }, modifier = Modifier.weight(1f)) { Text("登录", color = if (!register) MaterialTheme.colorScheme.primary else SidebarMuted) }
            TextButton(onClick = { register = true; message = "" }, modifier = Modifier.weight(1f)) { Text("注册", color = if (register) MaterialTheme.colorScheme.primary else SidebarMuted) }
        }
        OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text("用户名") }, singleLine = true)
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text("密码") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
        // The display name field exists only in register mode. Its value survives while hidden,
        // but submitAccount sends it only when register is true.
        if (register) OutlinedTextField(display, { display = it }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text("显示名称") }, singleLine = true)
        // Username and display name must be non-blank, while the password need only be non-empty,
        // so a password of spaces passes. Busy is set before launching, which disables every field
        // and the button until submitAccount's finally block clears it.
        Button(onClick = {
            if (username.isBlank() || password.isEmpty() || (register && display.isBlank())) message = "请填写完整信息"
            else { busy = true; message = "正在连接后台..."; scope.launch { submitAccount(api, username, password, register, display, { message = it }, { busy = it }) } }
        }, Modifier.fillMaxWidth(), enabled = !busy) { Text(if (register) "注册" else "登录") }
        // Shows the validation error, the progress text or the result reported back through
        // setMessage.
        Text(message, color = SidebarMuted, fontSize = 12.sp)
        Spacer(Modifier.height(20.dp))
        Text("支持在这继续开发", color = SidebarMuted, fontSize = 14.sp)
        Spacer(Modifier.height(10.dp))
        Text("微信", color = SidebarMuted, fontSize = 12.sp)
        // Two fixed 200 dp payment code images follow, each under its own caption.
        Image(painterResource(R.drawable.wechat_pay), "微信收款码", Modifier.size(200.dp))
        Spacer(Modifier.height(20.dp))
        Text("支付宝", color = SidebarMuted, fontSize = 12.sp)
        Image(painterResource(R.drawable.alipay_pay), "支付宝收款码", Modifier.size(200.dp))
        Spacer(Modifier.height(12.dp))
    }
}

@Composable
private fun SettingsSidebarPage(showTree: Boolean, onShowTree: (Boolean) -> Unit) {
    val context = LocalContext.current
    val api = remember { SidebarApi(context) }
    val scope = rememberCoroutineScope()
    var feedback by rememberSaveable { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        Text("界面大小", fontSize = 15.sp)
        Text("跟随 Android 系统显示与字体大小", color = SidebarMuted, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checked state comes from NavigationPanel, and the callback there both updates it
            // and persists it.
            Checkbox(checked = showTree, onCheckedChange = onShowTree)
            Text("显示条目树")
        }
        Spacer(Modifier.height(12.dp))
        Text("意见反馈", fontSize = 15.sp)
        OutlinedTextField(feedback, { feedback = it }, Modifier.fillMaxWidth().heightIn(min = 140.dp), enabled = !busy, placeholder = { Text("请输入意见或问题描述") })
        Text(message, color = SidebarMuted, fontSize = 12.sp)
        // Only the trimmed text is sent. For example, twelve copies of one letter give one
        // distinct character, so the draft is rejected with the failure message and no request is
        // made.
        Button(onClick = {
            val text = feedback.trim()
            // Require at least 10 distinct non-whitespace characters
            if (text.filterNot { it.isWhitespace() }.toSet().size < 10) message = "发送失败。"
            else { busy = true; message = "正在发送..."; scope.launch { sendFeedback(api, text, { feedback = it }, { message = it }, { busy = it }) } }
        }, Modifier.fillMaxWidth(), enabled = !busy) { Text("发送") }
        Spacer(Modifier.height(24.dp))
        Text("在这 V1.0.3\n示例工作室\n2026 版权所有", Modifier.align(Alignment.CenterHorizontally), color = SidebarMuted, fontSize = 12.sp)
        // Opens the site in whatever app handles a VIEW intent for this URI.
        TextButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sample-app.example"))) }, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("www.sample-app.example") }
    }
}

@Composable
private fun CategoryEntryItem(entries: List<CategoryEntry>, store: CategoryTreeStore, onLocate: (Long) -> Unit, index: Int) {
    // Tapping passes the entry id to onLocate. The name is tinted when it equals the store's
    // selected id, and the content shows as one ellipsized line only when it is not blank.
    val entry = entries[index]
    Column(Modifier.fillMaxWidth().clickable { onLocate(entry.id) }.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(entry.name, color = if (entry.id == store.selectedId.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface, fontSize = 15.sp)
        if (entry.content.isNotBlank()) Text(entry.content, color = SidebarMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Sends username and password, plus displayName only when registering, to the register or login
 * path. A missing token makes getString throw before saveToken runs, so the catch reports failure
 * and no token is stored.
 */
private suspend fun submitAccount(api: SidebarApi, username: String, password: String, register: Boolean, display: String, setMessage: (String) -> Unit, setBusy: (Boolean) -> Unit) {
    val action = if (register) "注册" else "登录"
    try {
        val body = JSONObject().put("username", username).put("password", password)
        if (register) body.put("displayName", display)
        val reply = api.post(if (register) "auth/register" else "auth/login", body)
        api.saveToken(reply.getString("token"))
        // Falls back to the typed username when the reply carries no displayName.
        setMessage("${action}成功：${reply.optString("displayName", username)}")
    } catch (failure: Exception) {
        // The exception message is shown as is; a null message prints as the word null.
        setMessage("${action}失败：${failure.message}")
    } finally {
        // Runs after success and failure alike, re-enabling the form through the setter passed in
        // by AccountSidebarPage.
        setBusy(false)
    }
}

/**
 * Posts the text together with api.installId. Only a completed post clears the draft. Any
 * exception keeps the draft for a retry and shows the generic failure text instead of the
 * exception detail.
 */
private suspend fun sendFeedback(api: SidebarApi, text: String, setFeedback: (String) -> Unit, setMessage: (String) -> Unit, setBusy: (Boolean) -> Unit) {
    try {
        api.post("feedback", JSONObject().put("content", text).put("installId", api.installId))
        setFeedback("")
        setMessage("发送成功，谢谢！")
    } catch (failure: Exception) {
        setMessage("发送失败。")
    } finally {
        // Always clears busy, so the button and text field come back whether or not the post
        // succeeded.
        setBusy(false)
    }
}
