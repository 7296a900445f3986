package cn.ralvoria.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built with the application context so the store does not hold this activity.
        val categoryTree = CategoryTreeStore(applicationContext)
        setContent { RalvoRiaWorkspace(categoryTree) }
    }
}
