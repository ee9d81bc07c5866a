package app.garritix.privateai

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the AI services that can't be had here (chat completions, Anthropic, Gemini, Ollama,
 * a custom bridge): an HTTP server on 127.0.0.1 speaking each API's shapes as BridgeClient uses them,
 * replying from the request. A wrong key gets 401 in that API's error shape; Ollama takes no key.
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
            val err = obj("message", "invalid API key")
            return send(ex, 401, when {
                path == "/command" || path == "/health" -> obj("detail", "invalid API key")
                path.startsWith("/v1beta") -> obj("error", err.put("code", 401).put("status", "UNAUTHENTICATED"))
                h.getFirst("x-api-key") != null -> obj("type", "error").put("error", err.put("type", "authentication_error"))
                else -> obj("error", err)
            })
        }
        // Chat completions, Ollama and Anthropic send "messages"; Gemini sends "contents" of "parts".
        val turns = objs(req.optJSONArray("messages")) + objs(req.optJSONArray("contents"))
        val texts = turns.filter { it.optString("role") != "system" }
            .map { if (it.has("parts")) firstText(it) else it.getString("content") }
        val persona = turns.firstOrNull { it.optString("role") == "system" }?.getString("content")
            ?: req.optString("system").ifBlank { req.optJSONObject("systemInstruction")?.let { firstText(it) } }
        val model = req.optString("model", path.substringAfter("/models/").substringBefore(':'))
        val text by lazy {
            "$model heard \"${texts.last()}\" after ${texts.size - 1} earlier turns" +
                (persona?.let { " (persona: $it)" } ?: "")
        }
        send(ex, 200, when {
            path == "/health" -> obj("status", "ok")
            path == "/v1/models" -> obj("data", arr(obj("id", "stub-model")))
            path == "/v1beta/models" || path == "/api/tags" -> obj("models", arr(obj("name", "stub-model")))
            path.endsWith("/chat/completions") -> obj("choices", arr(obj("message", obj("content", text))))
            path == "/api/chat" -> obj("message", obj("content", text))
            path == "/v1/messages" -> obj("content", arr(obj("type", "text").put("text", text)))
            path.endsWith(":generateContent") -> obj("candidates", arr(obj("content", obj("parts", arr(obj("text", text))))))
            path == "/command" -> obj("result", "bridge ran \"${req.getString("command")}\" via ${req.getString("channel")}")
            else -> return send(ex, 404, obj("error", obj("message", "no route $path")))
        })
    }

    private fun obj(key: String, value: Any) = JSONObject().put(key, value)

    private fun arr(value: Any) = JSONArray().put(value)

    private fun firstText(obj: JSONObject) = obj.getJSONArray("parts").getJSONObject(0).getString("text")

    private fun objs(arr: JSONArray?) = (0 until (arr?.length() ?: 0)).map { arr!!.getJSONObject(it) }

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
