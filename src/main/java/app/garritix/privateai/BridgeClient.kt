/*
 * Sends chat prompts and connection checks to several AI backends through blocking
 * HttpURLConnection calls, and turns each provider's JSON format into an AiResponse or a status
 * string. Both public entry points clean up the base URL and key the same way. They then branch on
 * cfg.mode to a provider-specific builder. Each builder assembles persona, recent history and the
 * prompt, posts through httpPost, and parses that provider's reply shape. Every request ends in
 * readConn, which returns the status code with the body text, and extractErr turns error bodies
 * into short readable messages.
 */
package app.garritix.privateai

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object BridgeClient {

    /**
     * Always returns a display string rather than throwing: any exception from the network or from
     * JSON parsing is caught below and becomes "Error: ...". The early returns inside the when
     * branches leave the whole function, so a missing key skips the try result.
     */
    fun testConnection(cfg: AiConfig): String {
        val cleanBase = cfg.baseUrl.trim().trimEnd('/')
        val key = cfg.apiKey.trim()
        if (cleanBase.isEmpty()) return "Enter a server/API URL first."
        return try {
            when (cfg.mode) {
                BackendMode.OPENAI,
                BackendMode.OPENROUTER -> {
                    if (key.isEmpty()) return "Paste your API key first."
                    val url = if (cleanBase.endsWith("/v1")) "$cleanBase/models" else "$cleanBase/v1/models"
                    val (code, body) = httpGet(url, mapOf("Authorization" to "Bearer $key"))
                    if (code in 200..299) "${cfg.mode.label} connected (HTTP $code)"
                    else "HTTP $code: ${extractErr(body)}"
                }
                BackendMode.CLAUDE -> {
                    if (key.isEmpty()) return "Paste your Anthropic API key first."
                    val (code, body) = httpGet(
                        "$cleanBase/v1/models",
                        mapOf("x-api-key" to key, "anthropic-version" to "2023-06-01")
                    )
                    if (code in 200..299) "Claude API connected (HTTP $code)"
                    else "HTTP $code: ${extractErr(body)}"
                }
                BackendMode.GEMINI -> {
                    if (key.isEmpty()) return "Paste your Gemini API key first."
                    val (code, body) = httpGet(
                        "$cleanBase/v1beta/models",
                        mapOf("x-goog-api-key" to key)
                    )
                    if (code in 200..299) "Google Gemini connected (HTTP $code)"
                    else "HTTP $code: ${extractErr(body)}"
                }
                BackendMode.OLLAMA -> {
                    val (code, body) = httpGet("$cleanBase/api/tags", null)
                    if (code in 200..299) {
                        // A 2xx body that is not a JSON object throws here and is reported through
                        // the catch; a missing "models" array counts as 0.
                        val count = JSONObject(body).optJSONArray("models")?.length() ?: 0
                        "Ollama online ($count local models found)"
                    } else "HTTP $code: ${extractErr(body)}"
                }
                BackendMode.CUSTOM -> {
                    val health = if (cleanBase.endsWith("/command")) cleanBase.removeSuffix("/command") + "/health" else cleanBase.removeSuffix("/v1") + "/v1/models"
                    // A non-empty key is sent both as a bearer token and as X-Bridge-Secret; with
                    // no key the probe goes out with no extra headers.
                    val headers = if (key.isNotEmpty()) mapOf(
                        "Authorization" to "Bearer $key",
                        "X-Bridge-Secret" to key
                    ) else null
                    val (code, body) = httpGet(health, headers)
                    if (code in 200..299) "Endpoint reachable (HTTP $code)"
                    else "HTTP $code: ${extractErr(body)}"
                }
            }
        } catch (e: Exception) {
            "Error: ${e.message ?: "connection failed"}"
        }
    }

    /**
     * Failures never escape as exceptions: they come back as AiResponse(false, message), while
     * Ollama and custom endpoints are allowed to run without a key.
     */
    fun sendPrompt(cfg: AiConfig, history: List<ChatTurn>, prompt: String): AiResponse {
        val cleanBase = cfg.baseUrl.trim().trimEnd('/')
        val key = cfg.apiKey.trim()
        if (cleanBase.isEmpty()) {
            return AiResponse(false, "Tap Setup to pick a provider and enter your API URL/key.")
        }
        val needsKey = cfg.mode in listOf(
            BackendMode.OPENAI, BackendMode.OPENROUTER, BackendMode.CLAUDE, BackendMode.GEMINI
        )
        if (needsKey && key.isEmpty()) {
            return AiResponse(
                false,
                "Tap Setup and paste your ${cfg.mode.label} API key. Keys are stored only on your phone."
            )
        }
        return try {
            when (cfg.mode) {
                BackendMode.OPENAI, BackendMode.OPENROUTER -> callChatCompletions(cleanBase, cfg, history, prompt)
                BackendMode.CLAUDE -> callAnthropic(cleanBase, cfg, history, prompt)
                BackendMode.GEMINI -> callGemini(cleanBase, cfg, history, prompt)
                BackendMode.OLLAMA -> callOllama(cleanBase, cfg, history, prompt)
                BackendMode.CUSTOM -> callCustom(cleanBase, cfg, history, prompt)
            }
        } catch (e: Exception) {
            AiResponse(false, "Connection error: ${e.message ?: "unknown"}")
        }
    }

    /**
     * Shared by OpenAI, OpenRouter and custom URLs that do not end in "/command". Messages go out
     * in this order: the persona as a system message, the recent history with roles passed through
     * unchanged, and then the new prompt.
     */
    private fun callChatCompletions(
        base: String,
        cfg: AiConfig,
        history: List<ChatTurn>,
        prompt: String
    ): AiResponse {
        val messages = JSONArray()
        if (cfg.persona.isNotBlank()) {
            messages.put(JSONObject().put("role", "system").put("content", cfg.persona.trim()))
        }
        // Caps the context at the last 12 turns, so with 20 stored turns only indices 8 to 19 are
        // sent; shorter histories are sent whole.
        history.takeLast(12).forEach { t ->
            messages.put(JSONObject().put("role", t.role).put("content", t.text))
        }
        messages.put(JSONObject().put("role", "user").put("content", prompt))

        val body = JSONObject()
            .put("model", cfg.model.ifBlank { cfg.mode.defaultModel })
            .put("messages", messages)

        val headers = mutableMapOf("Content-Type" to "application/json")
        // Uses cfg.apiKey directly, so a custom endpoint with no key gets no Authorization header
        // at all.
        if (cfg.apiKey.isNotBlank()) {
            headers["Authorization"] = "Bearer ${cfg.apiKey.trim()}"
        }
        if (cfg.mode == BackendMode.OPENROUTER) {
            headers["X-Title"] = "Private AI Voice"
        }

        val endpoint = when {
            base.endsWith("/chat/completions") -> base
            base.endsWith("/v1") -> "$base/chat/completions"
            else -> "$base/v1/chat/completions"
        }
        // Allows up to 45 seconds to read the reply, against 10 seconds to connect.
        val (code, raw) = httpPost(endpoint, body.toString(), headers, 45_000)
        if (code !in 200..299) {
            return AiResponse(false, "${cfg.mode.label} error (HTTP $code): ${extractErr(raw)}")
        }
        val json = JSONObject(raw)
        // Reads choices[0].message.content; if any level is missing the result is empty, and an
        // empty result becomes "No response text."
        val text = json.optJSONArray("choices")
            ?.optJSONObject(0)
            ?.optJSONObject("message")
            ?.optString("content", "")
            .orEmpty()
        return AiResponse(true, text.ifBlank { "No response text." })
    }

    /**
     * Unlike the chat-completions shape, the persona goes into the top-level "system" field
     * instead of a message. Every history role other than "assistant", including "system", is sent
     * as "user".
     */
    private fun callAnthropic(
        base: String,
        cfg: AiConfig,
        history: List<ChatTurn>,
        prompt: String
    ): AiResponse {
        val messages = JSONArray()
        history.takeLast(12).forEach { t ->
            val role = if (t.role == "assistant") "assistant" else "user"
            messages.put(JSONObject().put("role", role).put("content", t.text))
        }
        messages.put(JSONObject().put("role", "user").put("content", prompt))

        val body = JSONObject()
            .put("model", cfg.model.ifBlank { cfg.mode.defaultModel })
            .put("max_tokens", 700)
        if (cfg.persona.isNotBlank()) body.put("system", cfg.persona.trim())
        body.put("messages", messages)

        val headers = mapOf(
            "Content-Type" to "application/json",
            "x-api-key" to cfg.apiKey.trim(),
            "anthropic-version" to "2023-06-01"
        )
        val endpoint = if (base.endsWith("/messages")) base else "$base/v1/messages"
        val (code, raw) = httpPost(endpoint, body.toString(), headers, 45_000)
        if (code !in 200..299) {
            return AiResponse(false, "Claude error (HTTP $code): ${extractErr(raw)}")
        }
        val json = JSONObject(raw)
        val arr = json.optJSONArray("content")
        // Joins the text of every block whose type is "text", in order, and skips blocks of any
        // other type.
        val sb = StringBuilder()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val part = arr.optJSONObject(i)
                if (part?.optString("type") == "text") sb.append(part.optString("text", ""))
            }
        }
        return AiResponse(true, sb.toString().ifBlank { "No response text." })
    }

    /**
     * Gemini calls the assistant side "model" and wraps each turn's text in a one-element parts
     * array. The persona travels separately as systemInstruction.
     */
    private fun callGemini(
        base: String,
        cfg: AiConfig,
        history: List<ChatTurn>,
        prompt: String
    ): AiResponse {
        val contents = JSONArray()
        history.takeLast(12).forEach { t ->
            val role = if (t.role == "assistant") "model" else "user"
            contents.put(
                JSONObject().put("role", role).put(
                    "parts", JSONArray().put(JSONObject().put("text", t.text))
                )
            )
        }
        contents.put(
            JSONObject().put("role", "user").put(
                "parts", JSONArray().put(JSONObject().put("text", prompt))
            )
        )

        val body = JSONObject()
        if (cfg.persona.isNotBlank()) {
            body.put(
                "systemInstruction",
                JSONObject().put("parts", JSONArray().put(JSONObject().put("text", cfg.persona.trim())))
            )
        }
        body.put("contents", contents)

        // Accepts model names with or without the "models/" prefix: "models/abc" and "abc" both
        // give "$base/v1beta/models/abc:generateContent".
        val modelPart = cfg.model.ifBlank { cfg.mode.defaultModel }.removePrefix("models/")
        val endpoint = "$base/v1beta/models/$modelPart:generateContent"
        val headers = mapOf(
            "Content-Type" to "application/json",
            "x-goog-api-key" to cfg.apiKey.trim()
        )
        val (code, raw) = httpPost(endpoint, body.toString(), headers, 45_000)
        if (code !in 200..299) {
            return AiResponse(false, "Gemini error (HTTP $code): ${extractErr(raw)}")
        }
        val json = JSONObject(raw)
        // Only the first part of the first candidate is read; any further parts or candidates are
        // ignored.
        val text = json.optJSONArray("candidates")
            ?.optJSONObject(0)
            ?.optJSONObject("content")
            ?.optJSONArray("parts")
            ?.optJSONObject(0)
            ?.optString("text", "")
            .orEmpty()
        return AiResponse(true, text.ifBlank { "No response text." })
    }

    /**
     * Uses the same message layout as callChatCompletions. With stream set to false, the whole
     * reply arrives as one JSON object that JSONObject can parse.
     */
    private fun callOllama(
        base: String,
        cfg: AiConfig,
        history: List<ChatTurn>,
        prompt: String
    ): AiResponse {
        val messages = JSONArray()
        if (cfg.persona.isNotBlank()) {
            messages.put(JSONObject().put("role", "system").put("content", cfg.persona.trim()))
        }
        history.takeLast(12).forEach { t ->
            messages.put(JSONObject().put("role", t.role).put("content", t.text))
        }
        messages.put(JSONObject().put("role", "user").put("content", prompt))

        val body = JSONObject()
            .put("model", cfg.model.ifBlank { cfg.mode.defaultModel })
            .put("messages", messages)
            .put("stream", false)

        val headers = mutableMapOf("Content-Type" to "application/json")
        if (cfg.apiKey.isNotBlank()) headers["Authorization"] = "Bearer ${cfg.apiKey.trim()}"

        // The path is appended with no /v1 handling, so the base must be the server root.
        val endpoint = "$base/api/chat"
        val (code, raw) = httpPost(endpoint, body.toString(), headers, 45_000)
        if (code !in 200..299) {
            return AiResponse(false, "Ollama error (HTTP $code): ${extractErr(raw)}")
        }
        val text = JSONObject(raw).optJSONObject("message")?.optString("content", "").orEmpty()
        return AiResponse(true, text.ifBlank { "No response text." })
    }

    /**
     * Only bases ending in "/command" use the bridge format, and that request carries just the
     * prompt with no history or persona. Every other base falls through to the chat-completions
     * path.
     */
    private fun callCustom(
        base: String,
        cfg: AiConfig,
        history: List<ChatTurn>,
        prompt: String
    ): AiResponse {
        if (!base.endsWith("/command")) {
            return callChatCompletions(base, cfg, history, prompt)
        }
        val body = JSONObject()
            .put("command", prompt)
            .put("channel", "voice")
        val headers = mutableMapOf("Content-Type" to "application/json")
        if (cfg.apiKey.isNotBlank()) {
            headers["X-Bridge-Secret"] = cfg.apiKey.trim()
            headers["Authorization"] = "Bearer ${cfg.apiKey.trim()}"
        }
        // The bridge call gets a 35 second read timeout, shorter than the 45 seconds used by the
        // provider calls.
        val (code, raw) = httpPost(base, body.toString(), headers, 35_000)
        if (code !in 200..299) {
            return AiResponse(false, "Custom server error (HTTP $code): ${extractErr(raw)}")
        }
        val json = JSONObject(raw)
        // Prefers "result", then "reply", and falls back to "Done."; a non-JSON 2xx body throws
        // and surfaces through sendPrompt as a connection error.
        return AiResponse(true, json.optString("result", json.optString("reply", "Done.")))
    }

    /**
     * Handles both {"error":{"message":...}} and flat {"detail":...} or {"message":...} bodies, so
     * {"error":{"message":"bad key"}} yields "bad key".
     */
    private fun extractErr(raw: String): String {
        val text = runCatching {
            val obj = JSONObject(raw)
            val error = obj.optJSONObject("error")
            if (error != null) {
                error.optString("message").ifBlank { obj.optString("detail") }
            } else {
                obj.optString("detail").ifBlank { obj.optString("message") }
            }
        }.getOrDefault("")
        // Falls back to the first 160 characters of the raw body, which is empty when the server
        // sent none.
        return text.ifBlank { raw.take(160) }
    }

    /**
     * Used only for connection tests, so it has short timeouts: 8 seconds to connect and 10
     * seconds to read. Headers may be null.
     */
    private fun httpGet(urlStr: String, headers: Map<String, String>?): Pair<Int, String> {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8_000
            readTimeout = 10_000
        }
        headers?.forEach { (k, v) -> conn.setRequestProperty(k, v) }
        return readConn(conn)
    }

    private fun httpPost(
        urlStr: String,
        jsonBody: String,
        headers: Map<String, String>,
        timeoutMs: Int
    ): Pair<Int, String> {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Must be set before outputStream is requested, or HttpURLConnection refuses to give a
            // writable stream.
            doOutput = true
            connectTimeout = 10_000
            readTimeout = timeoutMs
        }
        headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
        // The body is encoded as UTF-8, and use closes the writer so the request is complete
        // before readConn asks for the status.
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(jsonBody) }
        return readConn(conn)
    }

    private fun readConn(conn: HttpURLConnection): Pair<Int, String> {
        // Reading responseCode performs the exchange, and a network failure throws here, up to the
        // try/catch in testConnection or sendPrompt.
        val code = conn.responseCode
        // Non-2xx bodies come from errorStream, which is null when the server sent no body.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        // Reads the whole body into memory as text; a missing stream becomes an empty string.
        val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        conn.disconnect()
        return code to body
    }
}
