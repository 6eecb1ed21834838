/*
 * Draws one vocabulary entry as a row: a column with the word, an optional reading and an optional
 * meaning, then a speak button and a delete button. Deleting removes the entry both from
 * Repo.vocab, by its id, and from the caller's snapshot list, so the list recomposes without this
 * row.
 */
package com.alsavia.yappyjappy.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alsavia.yappyjappy.data.Repo
import com.alsavia.yappyjappy.data.VocabEntry
import com.alsavia.yappyjappy.tts.Speaker
import com.alsavia.yappyjappy.ui.theme.CoralDeep
import com.alsavia.yappyjappy.ui.theme.InkSoft

/**
 * The entries argument must be the observed list that this row's entry belongs to, because
 * deletion removes it from there by equality.
 */
@Composable
internal fun VocabEntryRow(
    speaker: Speaker,
    entry: VocabEntry,
    entries: SnapshotStateList<VocabEntry>,
) {
    Row(
        modifier = Modifier.padding(start = 16.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f lets the text column take all the width the two icon buttons leave, so the
        // buttons stay at the row's right end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Bottom alignment lines up the lower edges of the word and the smaller reading text.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom,
            ) {
                // Weighting the word pushes any reading to the right end of this inner row;
                // sentences use 16sp instead of 21sp to fit longer text.
                Text(
                    entry.word,
                    modifier = Modifier.weight(1f),
                    fontSize = if (entry.isSentence) 16.sp else 21.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Readings that are empty or only whitespace skip both the spacer and the text, so
                // no empty brackets appear.
                if (entry.reading.isNotBlank()) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "【${entry.reading}】",
                        color = CoralDeep,
                        fontSize = 14.sp,
                    )
                }
            }
            // Same rule as the reading: a blank meaning adds no line.
            if (entry.meaning.isNotBlank()) {
                Text(entry.meaning, color = InkSoft, fontSize = 13.sp)
            }
        }
        IconButton(onClick = SpeakVocabAction(speaker, entry)) { Icon(Icons.AutoMirrored.Filled.VolumeUp, "Speak") }
        // Removes the stored entry by id first, then the displayed one, keeping storage and screen
        // in step.
        IconButton(onClick = {
            Repo.vocab.remove(entry.id)
            entries.remove(entry)
        }) {
            Icon(
                Icons.Default.Delete,
                "Delete",
                tint = MaterialTheme.colorScheme.error,
            )
        }
    }
}
