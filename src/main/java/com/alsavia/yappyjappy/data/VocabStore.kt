package com.alsavia.yappyjappy.data

import android.content.Context
import java.io.File
import kotlinx.serialization.builtins.ListSerializer

class VocabStore(context: Context) {
    private val appContext = context.applicationContext
    private val file = File(context.filesDir, "vocab.json")
    private val serializer = ListSerializer(VocabEntry.serializer())

    fun list(): List<VocabEntry> {
        if (!file.exists()) return emptyList()
        // Unparseable content reads as empty; the file is first moved aside to vocab.json.bad, so
        // the next add or remove can't overwrite it.
        val loaded = runCatching {
            AppJson.decodeFromString(serializer, file.readText())
        }.getOrElse { file.renameTo(File(file.path + ".bad")); emptyList() }
        return loaded.sortedByDescending { it.addedAt }
    }

    fun add(entry: VocabEntry) {
        // Rewrites the whole file; ids are not checked, so duplicates are kept.
        save(list() + entry)
    }

    fun remove(id: String) {
        save(list().filterNot { it.id == id })
    }

    private fun save(entries: List<VocabEntry>) {
        file.writeText(AppJson.encodeToString(serializer, entries))
        Backup.scheduleExport(appContext)
    }
}
