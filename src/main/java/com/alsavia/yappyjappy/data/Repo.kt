package com.alsavia.yappyjappy.data

import android.content.Context

/** Simple service locator — no DI framework. */
object Repo {
    lateinit var settings: SettingsStore
    lateinit var conversations: ConversationStore
    lateinit var vocab: VocabStore
    lateinit var prompts: PromptStore

    /** Title given to a new conversation. */
    val newChatTitle: String get() = NEW_CHAT_TITLE

    fun init(context: Context) {
        // Repeated calls return early once settings is set. All four stores are assigned together,
        // so this one check covers them.
        if (::settings.isInitialized) return
        settings = SettingsStore(context)
        conversations = ConversationStore(context)
        vocab = VocabStore(context)
        prompts = PromptStore(context)
        // Seed the prompt registry, or repair its active id.
        prompts.ensureSeeded(settings)
    }
}
