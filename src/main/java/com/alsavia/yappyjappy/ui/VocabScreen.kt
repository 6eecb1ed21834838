/*
 * Shows the saved vocabulary list under a header with an add button, or a placeholder when nothing
 * is saved. Entries are read once from Repo.vocab into a Compose state list, and that list drives
 * both the LazyColumn and the count in the subtitle. One Speaker is kept for the whole screen,
 * handed to every row, and shut down when the screen leaves composition. Tapping + sets addMode,
 * which opens a blank VocabSaveDialog; a saved entry is inserted at the top of the list.
 * EmptyState is the shared centred placeholder, and it needs a Column parent because it uses
 * weight.
 */
package com.alsavia.yappyjappy.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.alsavia.yappyjappy.data.Repo
import com.alsavia.yappyjappy.data.VocabEntry
import com.alsavia.yappyjappy.tts.Speaker
import com.alsavia.yappyjappy.ui.theme.BackgroundGradient
import com.alsavia.yappyjappy.ui.theme.InkSoft

@Composable
fun VocabScreen(nav: NavController) {
    val context = LocalContext.current
    // remember keeps a single Speaker across recompositions instead of building a new one on every
    // pass.
    val speaker = remember { Speaker(context) }
    // Keyed on Unit, so onDispose runs only when the screen leaves composition, releasing the
    // speaker remembered above.
    DisposableEffect(Unit) { onDispose { speaker.shutdown() } }

    val entries = remember { mutableStateListOf<VocabEntry>() }
    // Load the saved entries when the screen enters composition.
    LaunchedEffect(Unit) {
        // Clearing first makes the list mirror the repository exactly, so a rerun of this effect
        // cannot duplicate entries.
        entries.clear(); entries.addAll(Repo.vocab.list())
    }

    // Only null versus non-null matters here: any non-null value shows the dialog, and the string
    // itself is never read.
    var addMode by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().background(BackgroundGradient),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        GradientHeader(
            title = "単語帳 · Vocab",
            subtitle = "${entries.size} saved · long-press in chat or + here",
            onBack = { nav.popBackStack() },
        ) {
            IconButton(onClick = { addMode = "word" }) { AddIcon() }
        }

        if (entries.isEmpty()) {
            EmptyState("📖", "まだ単語がありません", "Long-press a word in chat to save it here")
        } else {
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying by id lets rows keep their identity when an entry is inserted at index 0,
                // so ids must be unique within the list.
                items(entries, key = { it.id }) { e ->
                    VocabEntryRow(speaker = speaker, entry = e, entries = entries)
                }
            }
        }
    }

    if (addMode != null) {
        // The dialog opens with blank fields. Both callbacks reset addMode to close it, and
        // onSaved puts the new entry at index 0.
        VocabSaveDialog(
            word = "",
            reading = "",
            meaning = "",
            isSentence = false,
            onSaved = { entries.add(0, it); addMode = null },
            onDismiss = { addMode = null },
        )
    }
}

/** The centred placeholder that a screen shows while its list is empty. */
@Composable
internal fun ColumnScope.EmptyState(icon: String, title: String, hint: String) {
    // weight(1f) lets the box fill the height left below the header, so the content centres in the
    // free space rather than the whole screen.
    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(icon, fontSize = 52.sp)
            Spacer(Modifier.height(12.dp))
            Text(
                title,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onBackground,
            )
            Text(
                hint,
                fontSize = 13.sp,
                color = InkSoft,
            )
        }
    }
}
