/*
 * Only the toast runs on the main dispatcher; the import and export stay on the caller's
 * dispatcher.
 */
package com.alsavia.yappyjappy.ui

import android.content.Context
import android.widget.Toast
import com.alsavia.yappyjappy.data.Backup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pull from the linked backup file, then push, and report the result. */
internal suspend fun syncBackup(context: Context) {
    val pulled = Backup.autoImport(context)
    val ok = Backup.exportNow(context)
    withContext(Dispatchers.Main) {
        // A null pull result or zero total counts add no note; a pull of (2, 5) reads "Synced —
        // pulled 2 conversations, 5 vocab".
        val pulledNote = pulled?.let { (c, v) ->
            if (c + v > 0) " — pulled ${c} conversations, ${v} vocab" else ""
        } ?: ""
        val status = if (ok) "Synced$pulledNote" else "Sync failed — re-link the file"
        Toast.makeText(context, status, Toast.LENGTH_LONG).show()
    }
}
