package com.alsavia.yappyjappy.data

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Optional auto-save to a single user-chosen file: conversations, vocabulary, prompts and
 * settings are written to it (debounced) on changes, and conversations/vocab/prompts can be
 * merged back in from it. Only active once a URI is set.
 */
object Backup {
    /**
     * SupervisorJob keeps one failed export from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var exportJob: Job? = null
    /**
     * Volatile because the flag is set by the importing thread and read by whichever thread calls
     * scheduleExport.
     */
    @Volatile private var importing = false

    /** Debounced export — call after any data change. No-op if not configured or while importing. */
    fun scheduleExport(context: Context) {
        if (importing) return                       // don't write the file we're reading from
        if (Repo.settings.autoBackupUri.isNullOrBlank()) return
        exportJob?.cancel()
        val app = context.applicationContext
        // Debounce: each call cancels the pending job, so a burst of changes gives one write 2 s
        // after the last call.
        exportJob = scope.launch { delay(2000); exportNow(app) }
    }

    /** Write the backup to the configured URI now. Returns true on success. */
    fun exportNow(context: Context): Boolean {
        val uriStr = Repo.settings.autoBackupUri ?: return false
        return runCatching {
            val uri = Uri.parse(uriStr)
            // Prefer truncating the file; fall back to the default mode if "wt" isn't supported.
            val out = try {
                context.contentResolver.openOutputStream(uri, "wt")
            } catch (e: Exception) {
                context.contentResolver.openOutputStream(uri)
            } ?: return false
            out.use { it.write(export().toByteArray()) }
            true
        }.getOrDefault(false)
    }

    /** Merge the configured backup file in (newer-wins; no deletions). Null if not configured/readable. */
    fun autoImport(context: Context): Pair<Int, Int>? {
        val uriStr = Repo.settings.autoBackupUri ?: return null
        return runCatching {
            // The return inside runCatching exits autoImport directly; a stream or read exception
            // becomes null via getOrNull.
            val text = context.contentResolver.openInputStream(Uri.parse(uriStr))?.bufferedReader()?.use { it.readText() }
                ?: return null
            if (text.isBlank()) return null
            importing = true
            // The flag makes any scheduleExport call during the merge return early; finally clears
            // it even when parsing throws.
            try { import(text) } finally { importing = false }
        }.getOrNull()
    }

    fun export(): String = AppJson.encodeToString(
        BackupData.serializer(),
        BackupData(
            conversations = Repo.conversations.list(),
            vocab = Repo.vocab.list(),
            systemPrompt = Repo.prompts.activeBody(Repo.settings),   // mirror of the active prompt
            prompts = Repo.prompts.list(),
            activePromptId = Repo.settings.activePromptId,
            furiganaDefault = Repo.settings.furiganaDefault,
            exportedAt = System.currentTimeMillis(),
        )
    )

    /** Merge a backup in. Newer-updatedAt conversations win; missing vocab is added. Returns (conversationsTouched, vocabAdded). */
    fun import(text: String): Pair<Int, Int> {
        val data = AppJson.decodeFromString(BackupData.serializer(), text)
        var convos = 0
        for (c in data.conversations) {
            val existing = Repo.conversations.load(c.id)
            // Strictly newer only: on an equal updatedAt the local copy is kept.
            if (existing == null || c.updatedAt > existing.updatedAt) {
                Repo.conversations.save(c)
                convos++
            }
        }
        var vocab = 0
        // Vocab is matched by id alone; existing entries are never overwritten.
        val known = Repo.vocab.list().mapTo(HashSet()) { it.id }
        for (e in data.vocab) {
            if (e.id !in known) {
                Repo.vocab.add(e)
                vocab++
            }
        }
        // Prompt library: restore the whole library (merging by id) + which one is active.
        if (data.prompts.isNotEmpty()) {
            Repo.prompts.merge(data.prompts)
            // The active id is applied only if that prompt exists after the merge.
            data.activePromptId?.let { id -> if (Repo.prompts.get(id) != null) Repo.settings.activePromptId = id }
        } else if (data.systemPrompt.isNotBlank() && data.systemPrompt != DEFAULT_SYSTEM_PROMPT) {
            // Single-prompt backup — fold the old prompt into the library instead of clobbering it.
            if (Repo.prompts.list().none { it.body == data.systemPrompt }) {
                Repo.prompts.create(Repo.settings, "Imported prompt", data.systemPrompt)
            }
        }
        return convos to vocab
    }
}
