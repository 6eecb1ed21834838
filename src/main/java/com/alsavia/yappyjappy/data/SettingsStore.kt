/*
 * Wraps one private SharedPreferences file holding the chosen provider, per-provider API keys,
 * models and cached model lists, the active prompt id, and per-conversation drafts. Per-provider
 * keys embed the provider's enum name, so renaming an enum constant leaves earlier values
 * unreachable. Every write uses apply(), which updates the in-memory copy at once and saves to
 * disk in the background, so reads that follow see the new value immediately.
 */
package com.alsavia.yappyjappy.data

import android.content.Context
import android.content.SharedPreferences

class SettingsStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("yappy_settings", Context.MODE_PRIVATE)

    /**
     * A missing or unrecognised stored name makes valueOf throw, and runCatching maps that to
     * ANTHROPIC.
     */
    var provider: Provider
        get() = runCatching { Provider.valueOf(prefs.getString("provider", null) ?: "") }
            .getOrDefault(Provider.ANTHROPIC)
        set(v) { prefs.edit().putString("provider", v.name).apply() }

    fun apiKey(p: Provider): String = prefs.getString("key_${p.name}", "") ?: ""
    fun setApiKey(p: Provider, v: String) = prefs.edit().putString("key_${p.name}", v).apply()

    /**
     * Without a stored choice, this falls back to the provider's first preset model, and first()
     * throws if that list is empty.
     */
    fun model(p: Provider): String = prefs.getString("model_${p.name}", null) ?: p.presetModels.first()
    fun setModel(p: Provider, v: String) = prefs.edit().putString("model_${p.name}", v).apply()

    // ---- system prompts ----
    var activePromptId: String?
        get() = prefs.getString("active_prompt_id", null)
        set(v) { prefs.edit().putString("active_prompt_id", v).apply() }

    /** Returns and clears the old single custom "system_prompt" pref, if it still exists. */
    fun consumeLegacySystemPrompt(): String? {
        // The elvis return leaves prefs untouched when no legacy value exists, so every call after
        // the first successful one returns null.
        val legacy = prefs.getString("system_prompt", null) ?: return null
        prefs.edit().remove("system_prompt").apply()
        return legacy
    }

    // ---- cached model lists ----
    fun cachedModels(p: Provider): List<String> =
        prefs.getString("models_${p.name}", null)?.let { s ->
            runCatching { AppJson.decodeFromString(StringListSerializer, s) }.getOrNull()
        } ?: emptyList()

    /**
     * Stored as one JSON array string; cachedModels returns an empty list if that string is absent
     * or fails to decode.
     */
    fun setCachedModels(p: Provider, models: List<String>) =
        prefs.edit()
            .putString("models_${p.name}", AppJson.encodeToString(StringListSerializer, models))
            .apply()

    // ---- misc ----
    var furiganaDefault: Boolean
        get() = prefs.getBoolean("furigana_default", true)
        set(v) { prefs.edit().putBoolean("furigana_default", v).apply() }

    var autoBackupUri: String?
        get() = prefs.getString("auto_backup_uri", null)
        set(v) { prefs.edit().putString("auto_backup_uri", v).apply() }

    /** Id of the conversation that was last open. */
    var lastOpenConversationId: String?
        get() = prefs.getString("last_open_conversation", null)
        set(v) { prefs.edit().putString("last_open_conversation", v).apply() }

    /** One draft message per conversation; a blank draft removes the stored entry. */
    fun draft(conversationId: String): String =
        prefs.getString("draft_$conversationId", "") ?: ""

    fun setDraft(conversationId: String, text: String) {
        // isBlank also matches whitespace-only text, so such a draft is removed and draft() then
        // returns the empty default.
        if (text.isBlank()) prefs.edit().remove("draft_$conversationId").apply()
        else prefs.edit().putString("draft_$conversationId", text).apply()
    }
}
