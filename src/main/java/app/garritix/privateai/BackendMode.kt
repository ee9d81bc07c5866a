/*
 * Enumerates the selectable AI backends, pairing each with a lookup key, a display label, and a
 * default endpoint and model. The companion's fromKey turns a key string back into a constant, so
 * keys must stay unique and unchanged for existing key strings to keep resolving to the same
 * backend.
 */
package app.garritix.privateai

/**
 * The supported AI backends, each with its default endpoint and model.
 */
enum class BackendMode(
    val key: String,
    val label: String,
    val defaultUrl: String,
    val defaultModel: String
) {
    OPENROUTER(
        key = "openrouter",
        label = "OpenRouter",
        defaultUrl = "https://openrouter.ai/api",
        defaultModel = "google/gemini-2.5-flash"
    ),
    OPENAI(
        key = "openai",
        label = "ChatGPT / OpenAI",
        defaultUrl = "https://api.openai.com",
        defaultModel = "gpt-4o-mini"
    ),
    CLAUDE(
        key = "claude",
        label = "Claude / Anthropic",
        defaultUrl = "https://api.anthropic.com",
        defaultModel = "claude-3-5-haiku-latest"
    ),
    GEMINI(
        key = "gemini",
        label = "Google Gemini",
        defaultUrl = "https://generativelanguage.googleapis.com",
        defaultModel = "gemini-2.5-flash"
    ),
    OLLAMA(
        key = "ollama",
        label = "Local Ollama",
        defaultUrl = "http://192.168.1.100:11434",
        defaultModel = "llama3.2"
    ),
    CUSTOM(
        key = "custom",
        label = "Custom Endpoint",
        defaultUrl = "",
        defaultModel = "local-model"
    );

    companion object {
        /** Looks up a backend by its key, falling back to OPENROUTER when none matches. */
        fun fromKey(value: String?): BackendMode {
            // Matching is exact and case-sensitive, and a null or unknown key never matches, so
            // "claude" gives CLAUDE while "Claude" or null gives OPENROUTER.
            return values().firstOrNull { it.key == value } ?: OPENROUTER
        }
    }
}
