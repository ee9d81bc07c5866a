package app.garritix.privateai

import android.app.AlertDialog
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val stub = AiStubServer("sk-test")
    private var a = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @After
    fun stop() = stub.close()

    private fun view(id: Int) = a.findViewById<TextView>(id)

    private fun bubbles() = a.findViewById<LinearLayout>(R.id.chatContainer).let { c ->
        (0 until c.childCount).map { (c.getChildAt(it) as TextView).text.toString() }
    }

    /** Opens Setup, picks a backend and points it at the stand-in. */
    private fun setup(radio: Int, key: String = "sk-test"): AlertDialog {
        view(R.id.btnSettings).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<TextView>(radio).performClick()
        dialog.findViewById<TextView>(R.id.editServerUrl).text = stub.url
        dialog.findViewById<TextView>(R.id.editSecret).text = key
        return dialog
    }

    private fun save(dialog: AlertDialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun prompt(text: String, bubblesAfter: Int) {
        view(R.id.editPrompt).text = text
        view(R.id.btnSendText).performClick()
        waitFor { bubbles().size == bubblesAfter }
    }

    @Test
    fun startShowsSavedBackendAndReady() {
        assertEquals("OpenRouter", view(R.id.modeBadge).text)
        assertEquals("Ready", view(R.id.statusText).text)
    }

    @Test
    fun savedSettingsSurviveRestart() {
        val dialog = setup(R.id.radioOllama)
        dialog.findViewById<TextView>(R.id.radioGemini).performClick()
        assertEquals(BackendMode.GEMINI.defaultUrl, dialog.findViewById<TextView>(R.id.editServerUrl).text.toString())
        assertEquals("gemini-2.5-flash", dialog.findViewById<TextView>(R.id.editModel).text.toString())
        save(dialog)
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Google Gemini", view(R.id.modeBadge).text)
    }

    @Test
    fun testServerShowsTheAnswer() {
        val dialog = setup(R.id.radioOpenAi)
        val output = dialog.findViewById<TextView>(R.id.textTestOutput)
        dialog.findViewById<TextView>(R.id.btnTestServer).performClick()
        waitFor { output.text == "ChatGPT / OpenAI connected (HTTP 200)" }
        dialog.findViewById<TextView>(R.id.editServerUrl).text = ""
        dialog.findViewById<TextView>(R.id.btnTestServer).performClick()
        waitFor { output.text == "Enter a server/API URL first." }
    }

    @Test
    fun textChatSendsHistoryAndShowsErrors() {
        save(setup(R.id.radioOpenAi))
        prompt(" ", 0)
        prompt("hi", 2)
        prompt("again", 4)
        assertEquals("gpt-4o-mini heard \"again\" after 2 earlier turns", bubbles()[3])
        save(setup(R.id.radioOpenAi, key = "bad"))
        prompt("hi", 6)
        assertEquals("ChatGPT / OpenAI error (HTTP 401): invalid API key", bubbles()[5])
        assertEquals("Error", view(R.id.statusText).text)
    }

    @Test
    fun clearChatEmptiesChatAndHistory() {
        save(setup(R.id.radioOllama))
        prompt("hi", 2)
        view(R.id.btnClearChat).performClick()
        prompt("fresh", 2)
        assertEquals("llama3.2 heard \"fresh\" after 0 earlier turns", bubbles()[1])
    }
}
