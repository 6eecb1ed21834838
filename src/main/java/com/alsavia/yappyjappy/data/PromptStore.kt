package com.alsavia.yappyjappy.data

import android.content.Context
import java.io.File
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer

/**
 * Local registry of saved system prompts, stored as a JSON array in app-private files.
 *
 * INVARIANT: there is always at least one prompt, and there is always an active one that points
 * at a prompt that exists. Deleting the active one falls back to the most recently edited.
 */
class PromptStore(context: Context) {

    private val appContext = context.applicationContext
    private val file = File(context.filesDir, "prompts.json")
    private val serializer = ListSerializer(SavedPrompt.serializer())

    /** All prompts, most-recently-edited first. */
    fun list(): List<SavedPrompt> = read().sortedByDescending { it.updatedAt }

    fun get(id: String?): SavedPrompt? = if (id == null) null else read().firstOrNull { it.id == id }

    /** The prompt in effect right now, falling back to the most recently edited one, then to a seeded default. */
    fun active(settings: SettingsStore): SavedPrompt {
        val all = read()
        // Only the seeded case stores an active id. The most-recent fallback is returned without
        // saving it.
        return all.firstOrNull { it.id == settings.activePromptId }
            ?: all.maxByOrNull { it.updatedAt }
            ?: seedDefault(settings)
    }

    /** Convenience for callers that only need the text. */
    fun activeBody(settings: SettingsStore): String = active(settings).body

    fun create(settings: SettingsStore, name: String, body: String): SavedPrompt {
        val now = System.currentTimeMillis()
        val prompt = SavedPrompt(
            id = UUID.randomUUID().toString(),
            name = name.ifBlank { "Untitled prompt" },
            body = body,
            createdAt = now,
            updatedAt = now,
        )
        write(read() + prompt)
        // The new prompt becomes the active one.
        settings.activePromptId = prompt.id
        return prompt
    }

    fun update(id: String, name: String, body: String): SavedPrompt? {
        val all = read()
        val cur = all.firstOrNull { it.id == id } ?: return null
        // Only snapshot the old body when the text actually changed — a rename isn't an edit
        // worth a version. The snapshot is what is *replaced*, never the new text.
        val textChanged = cur.body != body
        val updated = cur.copy(
            name = name.ifBlank { cur.name },
            body = body,
            updatedAt = System.currentTimeMillis(),
            versions = if (textChanged) ((listOf(PromptVersion(cur.body, cur.updatedAt)) + cur.versions)
                .take(MAX_VERSIONS)) else cur.versions,
        )
        write(all.map { if (it.id == id) updated else it })
        return updated
    }

    /** Roll back to a historical body. Snapshots the *current* text first via [update], so the
     *  restore itself is undoable. */
    fun restoreVersion(id: String, version: PromptVersion): SavedPrompt? {
        // A blank name makes update keep the current name, and an unknown id still yields null
        // from update.
        val name = get(id)?.name ?: ""
        return update(id, name, version.body)
    }

    fun delete(settings: SettingsStore, id: String) {
        val remaining = read().filterNot { it.id == id }
        // If this would empty the registry, the default comes back rather than leaving us
        // with no prompt at all.
        if (remaining.isEmpty()) {
            // Clear the file first so create, called by seedDefault, reads an empty list and
            // leaves only the default, which becomes active.
            write(emptyList())
            seedDefault(settings)
            return
        }
        write(remaining)
        if (settings.activePromptId == id) {
            settings.activePromptId = remaining.maxByOrNull { it.updatedAt }?.id
        }
    }

    // ── Sync merge ───────────────────────────────────────────────────────────

    /** Merge incoming prompts such that the copy with the newer timestamp wins — last write
     *  wins. Returns how many records actually changed. The active id is left untouched. */
    fun merge(incoming: List<SavedPrompt>): Int {
        if (incoming.isEmpty()) return 0
        val byId = read().associateBy { it.id }.toMutableMap()
        var changed = 0
        for (other in incoming) {
            val mine = byId[other.id]
            // Only a strictly newer copy wins, so on equal timestamps the local copy stays.
            // Unknown ids are added, and local prompts absent from incoming are kept.
            if (mine == null || other.updatedAt > mine.updatedAt) {
                byId[other.id] = other
                changed++
            }
        }
        // Skip the write, and with it the backup export, when nothing changed.
        if (changed > 0) write(byId.values.toList())
        return changed
    }

    // ── Bootstrap ────────────────────────────────────────────────────────────

    /**
     * Idempotent. Runs every startup:
     *
     * - Registry not empty → only repair the active id if it points at nothing.
     * - Registry empty → carry a custom legacy system prompt forward as a named prompt, otherwise
     *   seed a "Default" prompt. Either one becomes active.
     */
    fun ensureSeeded(settings: SettingsStore) {
        if (read().isNotEmpty()) {
            // Repair a dangling active id.
            if (get(settings.activePromptId) == null) {
                // The registry is non-empty here, so this always finds an id.
                settings.activePromptId = read().maxByOrNull { it.updatedAt }?.id
            }
            return
        }
        val legacy = settings.consumeLegacySystemPrompt()
        // A legacy prompt equal to the default text is seeded as the default rather than copied.
        if (legacy != null && legacy != DEFAULT_SYSTEM_PROMPT) create(settings, "My prompt", legacy)
        else seedDefault(settings)
    }

    private fun seedDefault(settings: SettingsStore): SavedPrompt =
        create(settings, DEFAULT_PROMPT_NAME, DEFAULT_SYSTEM_PROMPT)

    private fun read(): List<SavedPrompt> {
        if (!file.exists()) return emptyList()
        // An unreadable or malformed file reads as an empty list, which callers treat as an empty
        // registry; it is first moved aside to prompts.json.bad, so the next write can't destroy it.
        return runCatching { AppJson.decodeFromString(serializer, file.readText()) }
            .getOrElse { file.renameTo(File(file.path + ".bad")); emptyList() }
    }

    private fun write(prompts: List<SavedPrompt>) {
        file.writeText(AppJson.encodeToString(serializer, prompts))
        // Every write, including an empty one, schedules a backup export.
        Backup.scheduleExport(appContext)
    }

    private companion object {
        const val DEFAULT_PROMPT_NAME = "Default"
        const val MAX_VERSIONS = 30
    }
}
