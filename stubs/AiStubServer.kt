package app.garritix.privateai

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the AI services that can't be had here (OpenRouter/OpenAI chat completions,
 * Anthropic, Gemini, Ollama and a custom bridge): one small HTTP server on 127.0.0.1 that speaks
 * each API's request and reply shape as BridgeClient uses it and computes its reply from the request
 * (model, last user text, earlier turns, persona). A missing or wrong key gets HTTP 401 in that API's
 * own error shape; Ollama's paths take no key. Not the real services.
 */
class AiStubServer(private val key: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val h = ex.requestHeaders
        val raw = ex.requestBody.bufferedReader().readText()
        val req = if (raw.isBlank()) JSONObject() else JSONObject(raw)
        val keyOk = h.getFirst("Authorization") == "Bearer $key" ||
            key in listOfNotNull(h.getFirst("x-api-key"), h.getFirst("x-goog-api-key"), h.getFirst("X-Bridge-Secret"))
        if (!path.startsWith("/api/") && !keyOk) {
            val err = JSONObject().put("message", "invalid API key")
            return send(ex, 401, when {
                path == "/command" || path == "/health" -> JSONObject().put("detail", "invalid API key")
                path.startsWith("/v1beta") -> JSONObject().put("error", err.put("code", 401).put("status", "UNAUTHENTICATED"))
                h.getFirst("x-api-key") != null -> JSONObject().put("type", "error")
                    .put("error", err.put("type", "authentication_error"))
                else -> JSONObject().put("error", err)
            })
        }
        val model = req.optString("model")
        val messages = objs(req.optJSONArray("messages"))
        val chat = messages.filter { it.getString("role") != "system" }.map { it.getString("content") }
        val system = messages.firstOrNull { it.getString("role") == "system" }?.getString("content")
        send(ex, 200, when {
            path == "/health" -> JSONObject().put("status", "ok")
            path == "/v1/models" -> JSONObject().put("data", JSONArray().put(JSONObject().put("id", "stub-model")))
            path == "/v1beta/models" || path == "/api/tags" ->
                JSONObject().put("models", JSONArray().put(JSONObject().put("name", "stub-model")))
            path.endsWith("/chat/completions") -> JSONObject().put("choices", JSONArray().put(
                JSONObject().put("message", message(reply(model, chat, system)))))
            path == "/api/chat" -> JSONObject().put("message", message(reply(model, chat, system)))
            path == "/v1/messages" -> JSONObject().put("content", JSONArray().put(
                JSONObject().put("type", "text").put("text", reply(model, chat, req.optString("system").ifBlank { null }))))
            path.endsWith(":generateContent") -> {
                val texts = objs(req.optJSONArray("contents")).map { firstText(it) }
                val persona = req.optJSONObject("systemInstruction")?.let { firstText(it) }
                val text = reply(path.substringAfter("/models/").substringBefore(':'), texts, persona)
                JSONObject().put("candidates", JSONArray().put(
                    JSONObject().put("content", JSONObject().put("parts", JSONArray().put(JSONObject().put("text", text))))))
            }
            path == "/command" -> JSONObject().put("result",
                "bridge ran \"${req.getString("command")}\" via ${req.getString("channel")}")
            else -> return send(ex, 404, JSONObject().put("error", JSONObject().put("message", "no route $path")))
        })
    }

    private fun reply(model: String, texts: List<String>, persona: String?) =
        "$model heard \"${texts.last()}\" after ${texts.size - 1} earlier turns" +
            (persona?.let { " (persona: $it)" } ?: "")

    private fun message(text: String) = JSONObject().put("role", "assistant").put("content", text)

    private fun firstText(obj: JSONObject) = obj.getJSONArray("parts").getJSONObject(0).getString("text")

    private fun objs(arr: JSONArray?) = (0 until (arr?.length() ?: 0)).map { arr!!.getJSONObject(it) }

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
