/*
 * Enumerates model providers, each with a display label and, via a when over the constant, its own
 * fixed list of preset model id strings.
 */
package com.alsavia.yappyjappy.data

// A model provider.
enum class Provider(val label: String) {
    ANTHROPIC("Anthropic (Claude)"),
    OPENAI("OpenAI (ChatGPT)"),
    GEMINI("Google (Gemini)");

    /** Preset model ids for this provider. */
    val presetModels: List<String>
        get() = when (this) {
            // This when is exhaustive over the constants, so adding a provider fails to compile
            // until it gets a branch here.
            ANTHROPIC -> listOf(
                "claude-opus-4-8",
                "claude-sonnet-4-6",
                "claude-haiku-4-5",
                "claude-fable-5",
            )
            OPENAI -> listOf("gpt-5.1", "gpt-5", "gpt-5-mini", "gpt-4.1", "gpt-4o")
            GEMINI -> listOf("gemini-2.5-pro", "gemini-2.5-flash", "gemini-2.5-flash-lite")
        }
}
