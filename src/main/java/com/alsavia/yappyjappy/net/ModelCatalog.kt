package com.alsavia.yappyjappy.net

import com.alsavia.yappyjappy.data.Provider
import com.alsavia.yappyjappy.data.Repo

/** Live model catalog — per-provider model ids fetched from the provider,
 *  cached on-device. Falls back to the preset list until a fetch returns ids.
 *  If a fetch comes back empty, the previous (or preset) list stays. */
object ModelCatalog {

    /** Options to show for [provider]. */
    fun options(provider: Provider): List<String> =
        Repo.settings.cachedModels(provider).ifEmpty { provider.presetModels }

    /**
     * True only after a non-empty live list was cached; presets alone never count as fetched.
     */
    fun hasFetched(provider: Provider): Boolean =
        Repo.settings.cachedModels(provider).isNotEmpty()

    /** Fetch the live list and cache the result. Returns the resulting options. */
    suspend fun refresh(provider: Provider, apiKey: String): List<String> {
        val live = ChatClient.listModels(provider, apiKey)
        // An empty result, from failure or no models, leaves the earlier cache untouched instead
        // of wiping it.
        if (live.isNotEmpty()) Repo.settings.setCachedModels(provider, live)
        return options(provider)
    }
}
