/*
 * Stores each conversation as a JSON file named by its id and reads them back with AppJson. Files
 * that fail to parse are skipped by list and yield null from load; save and delete each schedule a
 * backup export after changing the file.
 */
package com.alsavia.yappyjappy.data

import android.content.Context
import java.io.File

/** One JSON file per conversation in filesDir/conversations/. */
class ConversationStore(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Created once at construction, so reads and writes assume the folder exists.
     */
    private val dir = File(context.filesDir, "conversations").apply { mkdirs() }

    fun list(): List<Conversation> =
        dir.listFiles()
            ?.filter { it.extension == "json" }
            ?.mapNotNull { runCatching { AppJson.decodeFromString(Conversation.serializer(), it.readText()) }.getOrNull() }
            ?.sortedByDescending { it.updatedAt }
            ?: emptyList()

    fun load(id: String): Conversation? {
        val f = File(dir, "$id.json")
        if (!f.exists()) return null
        return runCatching { AppJson.decodeFromString(Conversation.serializer(), f.readText()) }.getOrNull()
    }

    fun save(c: Conversation) {
        File(dir, "${c.id}.json").writeText(AppJson.encodeToString(Conversation.serializer(), c))
        Backup.scheduleExport(appContext)
    }

    fun delete(id: String) {
        File(dir, "$id.json").delete()
        Backup.scheduleExport(appContext)
    }
}
