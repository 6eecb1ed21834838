package com.alsavia.yappyjappy

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import com.alsavia.yappyjappy.data.Backup
import com.alsavia.yappyjappy.data.Repo
import com.alsavia.yappyjappy.ui.theme.YappyTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs first so Repo is ready before the import or any view model reads it.
        Repo.init(applicationContext)
        // Import runs off the main thread and is not awaited before the UI appears.
        lifecycleScope.launch(Dispatchers.IO) { Backup.autoImport(applicationContext) }
        enableEdgeToEdge()
        setContent {
            YappyTheme {
                AppNav()
            }
        }
    }
}
