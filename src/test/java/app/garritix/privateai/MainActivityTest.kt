package app.garritix.privateai

import android.Manifest
import android.app.AlertDialog
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val stub = AiStubServer("sk-test")
    private var a = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @After
    fun stop() = stub.close()

    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun click(id: Int) = a.findViewById<View>(id).performClick()

    private fun bubbles() = a.findViewById<LinearLayout>(R.id.chatContainer).let { c ->
        (0 until c.childCount).map { (c.getChildAt(it) as TextView).text.toString() }
    }

    private fun setup(radio: Int, key: String = "sk-test"): AlertDialog {
        click(R.id.btnSettings)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<View>(radio).performClick()
        dialog.findViewById<TextView>(R.id.editServerUrl).text = stub.url
        dialog.findViewById<TextView>(R.id.editSecret).text = key
        return dialog
    }

    private fun save(dialog: AlertDialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
            idle()
        }
    }

    private fun prompt(text: String, bubblesAfter: Int) {
        a.findViewById<TextView>(R.id.editPrompt).text = text
        click(R.id.btnSendText)
        waitFor { bubbles().size == bubblesAfter }
    }

    private fun heard(text: String) =
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    @Test
    fun startShowsSavedBackendAndReady() {
        assertEquals("OpenRouter", text(R.id.modeBadge))
        assertEquals("Ready", text(R.id.statusText))
    }

    @Test
    fun savedSettingsSurviveRestart() {
        val dialog = setup(R.id.radioOllama)
        dialog.findViewById<View>(R.id.radioGemini).performClick()
        assertEquals(BackendMode.GEMINI.defaultUrl, dialog.findViewById<TextView>(R.id.editServerUrl).text.toString())
        assertEquals("gemini-2.5-flash", dialog.findViewById<TextView>(R.id.editModel).text.toString())
        save(dialog)
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Google Gemini", text(R.id.modeBadge))
    }

    @Test
    fun testServerShowsTheAnswer() {
        val dialog = setup(R.id.radioOpenAi)
        val output = dialog.findViewById<TextView>(R.id.textTestOutput)
        dialog.findViewById<View>(R.id.btnTestServer).performClick()
        waitFor { output.text == "ChatGPT / OpenAI connected (HTTP 200)" }
        dialog.findViewById<TextView>(R.id.editServerUrl).text = ""
        dialog.findViewById<View>(R.id.btnTestServer).performClick()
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
        assertEquals("Error", text(R.id.statusText))
    }

    @Test
    fun clearChatEmptiesChatAndHistory() {
        save(setup(R.id.radioOllama))
        prompt("hi", 2)
        click(R.id.btnClearChat)
        prompt("fresh", 2)
        assertEquals("llama3.2 heard \"fresh\" after 0 earlier turns", bubbles()[1])
    }

    @Test
    fun voicePromptIsCaptionedAndSent() {
        save(setup(R.id.radioOllama))
        shadowOf(a.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click(R.id.btnVoiceOrb)
        val halo = a.findViewById<View>(R.id.orbHalo)
        assertEquals(View.VISIBLE, halo.visibility)
        recognizer().triggerOnPartialResults(heard("what"))
        assertEquals("what", text(R.id.liveCaption))
        recognizer().triggerOnResults(heard("what time"))
        waitFor { bubbles().size == 2 }
        assertEquals(View.GONE, halo.visibility)
        assertEquals("llama3.2 heard \"what time\" after 0 earlier turns", bubbles()[1])
    }

    @Test
    fun speakOutAtVoiceRateAndStopAudio() {
        save(setup(R.id.radioOllama))
        a.findViewById<SeekBar>(R.id.seekVoiceRate).progress = 10
        assertEquals("Voice 1.5x", text(R.id.labelRate))
        click(R.id.switchSpeakOut)
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        prompt("hi", 2)
        assertEquals(bubbles()[1], shadowOf(engine).lastSpokenText)
        assertEquals(150, ReflectionHelpers.getField<Bundle>(engine, "mParams").getInt(TextToSpeech.Engine.KEY_PARAM_RATE))
        click(R.id.btnStopAudio)
        assertTrue(shadowOf(engine).isStopped)
    }

    @Test
    fun autoLoopListensAgainAfterSpokenReply() {
        shadowOf(a.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click(R.id.switchAutoLoop)
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).utteranceProgressListener.onDone("reply")
        idle()
        assertTrue(recognizer().lastRecognizerIntent != null)
    }

    @Test
    fun speakerGuideOpens() {
        click(R.id.btnSpeakerGuide)
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("Bluetooth"))
    }
}
