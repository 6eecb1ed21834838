package com.alsavia.yappyjappy.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.alsavia.yappyjappy.data.Repo
import com.alsavia.yappyjappy.data.VocabEntry
import java.util.UUID

/**
 * Saves a word (or, with isSentence, a sentence) to the vocabulary book, with the fields editable
 * first. Used by the chat's long press and sentence picker, and by the book's +.
 */
@Composable
fun VocabSaveDialog(
    word: String,
    reading: String,
    meaning: String,
    isSentence: Boolean,
    onSaved: (VocabEntry) -> Unit,
    onDismiss: () -> Unit,
) {
    var w by remember { mutableStateOf(word) }
    var r by remember { mutableStateOf(reading) }
    var m by remember { mutableStateOf(meaning) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (isSentence) "Save sentence" else "Save word") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(w, { w = it }, label = { Text(if (isSentence) "Sentence" else "Word") })
                OutlinedTextField(r, { r = it }, label = { Text("Reading") })
                OutlinedTextField(m, { m = it }, label = { Text("Meaning") })
            }
        },
        confirmButton = {
            TextButton(
                enabled = w.isNotBlank(),
                onClick = {
                    val entry = VocabEntry(UUID.randomUUID().toString(), w.trim(), r.trim(), m.trim(), System.currentTimeMillis(), isSentence)
                    Repo.vocab.add(entry)
                    onSaved(entry)
                },
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
