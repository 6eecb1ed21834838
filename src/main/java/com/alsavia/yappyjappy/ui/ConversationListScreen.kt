/*
 * Lists the stored conversations, with buttons for vocab, settings and a new chat, and lets each
 * one be opened or deleted. The list is a snapshot held in a state list and loaded from
 * Repo.conversations when the screen enters composition. A delete updates both the repository and
 * the snapshot, so the row goes away without a reload. A new chat is only a navigation to chat/
 * with a fresh random UUID; this screen stores nothing for it.
 */
package com.alsavia.yappyjappy.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.alsavia.yappyjappy.data.Conversation
import com.alsavia.yappyjappy.data.Repo
import com.alsavia.yappyjappy.ui.theme.BackgroundGradient
import com.alsavia.yappyjappy.ui.theme.InkSoft
import java.util.UUID

@Composable
fun ConversationListScreen(nav: NavController) {
    // A snapshot state list, so clear, addAll and remove recompose both the cards and the count in
    // the header subtitle.
    val conversations = remember { mutableStateListOf<Conversation>() }
    // Read again each time the screen enters composition, so a chat just written shows on return.
    LaunchedEffect(Unit) { conversations.clear(); conversations.addAll(Repo.conversations.list()) }

    Column(Modifier.fillMaxSize().background(BackgroundGradient)) {
        GradientHeader(title = "ヤッピー · YappyJappy", subtitle = "${conversations.size} conversations") {
            IconButton(onClick = { nav.navigate("vocab") }) { Icon(Icons.AutoMirrored.Filled.MenuBook, "Vocab") }
            IconButton(onClick = { nav.navigate("settings") }) { Icon(Icons.Default.Settings, "Settings") }
            // A new random id per tap, so each tap opens a conversation id no existing chat has.
            IconButton(onClick = { nav.navigate("chat/${UUID.randomUUID()}") }) { AddIcon() }
        }

        // Also reached after deleting the last conversation, since the check reads the same state
        // list.
        if (conversations.isEmpty()) {
            EmptyState("💬", "まだ会話がありません", "Tap + to start a new chat")
        } else {
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keyed by conversation id, so removing one card does not shift the others' item
                // state.
                items(conversations, key = { it.id }) { c ->
                    Card(
                        Modifier.fillMaxWidth().clickable { nav.navigate("chat/${c.id}") },
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                    ) {
                        Row(Modifier.padding(start = 16.dp, top = 10.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(c.title, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // The preview is previewText of the last message's text; a
                                // conversation with no messages shows an empty line.
                                Text(
                                    c.messages.lastOrNull()?.let { previewText(it.text) } ?: "",
                                    fontSize = 13.sp,
                                    color = InkSoft,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            // Removes the conversation from storage and then from the snapshot, so
                            // the card vanishes without reading the repository again.
                            IconButton(onClick = { Repo.conversations.delete(c.id); conversations.remove(c) }) {
                                Icon(Icons.Default.Delete, "Delete", tint = MaterialTheme.colorScheme.error)
                            }
                        }
                    }
                }
            }
        }
    }
}
