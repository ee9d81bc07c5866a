package app.garritix.privateai

import app.garritix.privateai.BackendMode.*
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BridgeClientTest {
    private val stub = AiStubServer("sk-test")

    @After
    fun stop() = stub.close()

    private fun cfg(mode: BackendMode, url: String = stub.url, key: String = "sk-test", persona: String = "") =
        AiConfig(mode, url, key, "m1", persona, 1f)

    @Test
    fun testConnectionReachesEachBackend() {
        assertEquals("OpenRouter connected (HTTP 200)", BridgeClient.testConnection(cfg(OPENROUTER, stub.url + "/v1/")))
        assertEquals("Claude API connected (HTTP 200)", BridgeClient.testConnection(cfg(CLAUDE)))
        assertEquals("Google Gemini connected (HTTP 200)", BridgeClient.testConnection(cfg(GEMINI)))
        assertEquals("Ollama online (1 local models found)", BridgeClient.testConnection(cfg(OLLAMA, key = "")))
        assertEquals("Endpoint reachable (HTTP 200)", BridgeClient.testConnection(cfg(CUSTOM, stub.url + "/command")))
        assertEquals("Endpoint reachable (HTTP 200)", BridgeClient.testConnection(cfg(CUSTOM)))
        assertEquals("Endpoint reachable (HTTP 200)", BridgeClient.testConnection(cfg(CUSTOM, stub.url + "/v1")))
    }

    @Test
    fun sendPromptCarriesHistoryAndPersonaToEachBackend() {
        val history = listOf(ChatTurn("user", "hi"), ChatTurn("assistant", "hello"))
        for (mode in listOf(OPENROUTER, OPENAI, CLAUDE, GEMINI, OLLAMA, CUSTOM)) {
            assertEquals(
                mode.name,
                AiResponse(true, "m1 heard \"weather?\" after 2 earlier turns (persona: Be brief)"),
                BridgeClient.sendPrompt(cfg(mode, persona = " Be brief "), history, "weather?")
            )
        }
        assertEquals(
            AiResponse(true, "bridge ran \"lights on\" via voice"),
            BridgeClient.sendPrompt(cfg(CUSTOM, stub.url + "/command/"), history, "lights on")
        )
    }

    @Test
    fun errorsReachTheCaller() {
        assertEquals(false, BridgeClient.sendPrompt(cfg(OLLAMA, ""), emptyList(), "hi").ok)
        assertEquals("Paste your API key first.", BridgeClient.testConnection(cfg(OPENAI, key = "")))
        assertEquals(
            AiResponse(false, "Tap Setup and paste your Google Gemini API key. Keys are stored only on your phone."),
            BridgeClient.sendPrompt(cfg(GEMINI, key = ""), emptyList(), "hi")
        )
        assertEquals("HTTP 401: invalid API key", BridgeClient.testConnection(cfg(GEMINI, key = "bad")))
        assertEquals(
            AiResponse(false, "Claude error (HTTP 401): invalid API key"),
            BridgeClient.sendPrompt(cfg(CLAUDE, key = "bad"), emptyList(), "hi")
        )
        assertEquals(
            AiResponse(false, "Custom server error (HTTP 401): invalid API key"),
            BridgeClient.sendPrompt(cfg(CUSTOM, stub.url + "/command", key = "bad"), emptyList(), "hi")
        )
        val closed = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        assertTrue(BridgeClient.testConnection(cfg(OLLAMA, closed)).startsWith("Error: "))
        assertTrue(BridgeClient.sendPrompt(cfg(OPENAI, closed), emptyList(), "hi").reply.startsWith("Connection error: "))
    }
}
