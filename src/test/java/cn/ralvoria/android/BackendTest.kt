package cn.ralvoria.android

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BackendTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val preferences = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("ralvoria", Context.MODE_PRIVATE)
    private fun pending() = JSONArray(preferences.getString("pendingStartEvents", "[]")).length()

    @Test fun startUpReportIsSent() {
        rule.onNodeWithText("东西放哪儿").assertExists()
        rule.waitUntil(15_000) { preferences.contains("pendingStartEvents") && pending() == 0 }
    }
}
