/*
 * Starts the app: it initializes Repo before any screen reads it, runs Backup.autoImport on an IO
 * thread, and hosts Compose navigation between the list, chat, settings and vocab screens. AppNav
 * opens on the list and, once on entry, jumps to the last open conversation if it still loads.
 */
package com.alsavia.yappyjappy

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.alsavia.yappyjappy.data.Backup
import com.alsavia.yappyjappy.data.Repo
import com.alsavia.yappyjappy.ui.ChatScreen
import com.alsavia.yappyjappy.ui.ConversationListScreen
import com.alsavia.yappyjappy.ui.SettingsScreen
import com.alsavia.yappyjappy.ui.VocabScreen
import com.alsavia.yappyjappy.ui.theme.YappyTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Repo.init(applicationContext)
        // Launched after Repo.init and not awaited, so the import runs alongside the first screens
        // being drawn.
        lifecycleScope.launch(Dispatchers.IO) { Backup.autoImport(applicationContext) }
        enableEdgeToEdge()
        setContent {
            YappyTheme {
                AppNav()
            }
        }
    }
}

@Composable
fun AppNav() {
    val nav = rememberNavController()
    // With a Unit key this runs once when AppNav enters composition, not on each recomposition.
    LaunchedEffect(Unit) {
        // Reopen the last open conversation on launch, if one is set and it still exists.
        val lastId = Repo.settings.lastOpenConversationId
        if (!lastId.isNullOrBlank() && Repo.conversations.load(lastId) != null) {
            // Pushes the chat above the list, so going back lands on the list; an id "abc" gives
            // the route "chat/abc".
            nav.navigate("chat/$lastId")
        }
    }
    NavHost(navController = nav, startDestination = "list") {
        composable("list") { ConversationListScreen(nav) }
        composable("chat/{id}") { backStack ->
            val id = backStack.arguments?.getString("id") ?: return@composable
            ChatScreen(nav, id)
        }
        composable("settings") { SettingsScreen(nav) }
        composable("vocab") { VocabScreen(nav) }
    }
}
