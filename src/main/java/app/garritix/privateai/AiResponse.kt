package app.garritix.privateai

/** Result of a backend request: success flag and reply text. */
data class AiResponse(
    val ok: Boolean,
    val reply: String
)
