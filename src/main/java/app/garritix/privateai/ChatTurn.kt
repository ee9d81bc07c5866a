package app.garritix.privateai

/** Minimal chat history item. */
data class ChatTurn(
    val role: String,
    val text: String
)
