package app.garritix.privateai

/** Assistant configuration for the active backend. */
data class AiConfig(
    val mode: BackendMode,
    val baseUrl: String,
    val apiKey: String,
    val model: String,
    val persona: String,
    val voiceRate: Float
)
