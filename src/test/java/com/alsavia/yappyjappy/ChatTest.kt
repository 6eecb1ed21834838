package com.alsavia.yappyjappy

import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alsavia.yappyjappy.TestApp.await
import com.alsavia.yappyjappy.TestApp.send
import com.alsavia.yappyjappy.data.Provider
import com.alsavia.yappyjappy.data.Repo
import com.alsavia.yappyjappy.net.ChatClient
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AndroidJUnit4::class)
class ChatTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun close() = TestApp.closeAll()

    @Before fun start() {
        TestApp.fresh()
        Repo.settings.setApiKey(Provider.ANTHROPIC, "sk-ant-1234")
        TestApp.launch()
        compose.onNodeWithContentDescription("Add").performClick()
    }

    @Test fun sendStreamsFromEachProvider() {
        val reply = compose.send("こんにちは")
        assertEquals("こんにちは", Repo.conversations.load(Repo.settings.lastOpenConversationId!!)!!.title)
        assertTrue(reply.text, reply.text.startsWith("「こんにちは」は5文字[もじ](characters)ですね。面白[おもしろ]い！\n~~~\n"))
        assertTrue(reply.text, reply.text.endsWith("[stub anthropic claude-opus-4-8 key …1234 prompt \"You are a friendly Japanese\" reference none]"))
        compose.onAllNodesWithText("こんにちは").assertCountEquals(2) // the title and the user's bubble

        Repo.settings.provider = Provider.OPENAI
        Repo.settings.setApiKey(Provider.OPENAI, "sk-oa-5678")
        assertTrue(compose.send("元気").text.endsWith("[stub openai gpt-5.1 key …5678 prompt \"You are a friendly Japanese\" reference none]"))
        Repo.settings.provider = Provider.GEMINI
        Repo.settings.setApiKey(Provider.GEMINI, "g-9012")
        assertTrue(compose.send("はい").text.endsWith("[stub gemini gemini-2.5-pro key …9012 prompt \"You are a friendly Japanese\" reference none]"))
        assertEquals(6, Repo.conversations.load(Repo.settings.lastOpenConversationId!!)!!.messages.size)
    }

    @Test fun missingKeyShowsServerErrorAndDraftIsKept() {
        Repo.settings.provider = Provider.OPENAI
        val reply = compose.send("hello")
        assertTrue(reply.isError)
        compose.onNodeWithText("No API key was sent to openai.").assertExists()

        val id = Repo.settings.lastOpenConversationId!!
        compose.onNode(hasSetTextAction()).performTextInput("また明日")
        compose.onNodeWithContentDescription("Back").performClick()
        assertNull(Repo.settings.lastOpenConversationId)
        compose.onNodeWithText("hello").assertExists()
        compose.onNodeWithText("No API key was sent to openai.").performClick()
        compose.onNode(hasSetTextAction() and hasText("また明日")).assertExists()
        assertEquals(id, Repo.settings.lastOpenConversationId!!)
    }

    @Test fun leavingWhileTheReplyStreamsKeepsNoCancellationNote() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server -> // starts a reply, ends it on cue
            val leave = CountDownLatch(1)
            thread(isDaemon = true) {
                server.accept().use { socket ->
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\n\r\n".toByteArray())
                    leave.await()
                    socket.shutdownOutput()
                    socket.getInputStream().readAllBytes()
                }
            }
            val stub = System.getProperty(ChatClient.BASE_URL_PROPERTY)
            System.setProperty(ChatClient.BASE_URL_PROPERTY, "http://127.0.0.1:${server.localPort}")
            try {
                compose.onNode(hasSetTextAction()).performTextInput("待って")
                compose.onNodeWithContentDescription("Send").performClick()
                val id = Repo.settings.lastOpenConversationId!!
                compose.onNodeWithContentDescription("Back").performClick()
                compose.waitForIdle()
                leave.countDown()
                compose.await { Repo.conversations.load(id)!!.messages.none { it.text.isEmpty() } }
                assertEquals(listOf("待って"), Repo.conversations.load(id)!!.messages.map { it.text })
            } finally {
                System.setProperty(ChatClient.BASE_URL_PROPERTY, stub)
            }
        }
    }

    @Test fun readHearAndSaveFromReply() {
        compose.send("こんにちは")
        compose.onNodeWithText("Hide furigana").performClick()
        compose.onNodeWithText("Furigana").assertExists()
        compose.onNodeWithText("English").performClick()
        compose.onNodeWithText("\"こんにちは\" is 5 characters long. Interesting!", substring = true).assertExists()

        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS) // the engine is ready
        compose.onNodeWithContentDescription("Speak").performClick()
        assertEquals("「こんにちは」は5文字ですね。面白い！", tts.lastSpokenText)

        compose.onNodeWithText("面白").performTouchInput { longClick() }
        compose.onNodeWithText("Save").performClick()
        val word = Repo.vocab.list().single()
        assertEquals(listOf("面白い", "おもしろい", "", false), listOf(word.word, word.reading, word.meaning, word.isSentence))

        compose.onNodeWithText("Save sentence").performClick()
        compose.onNodeWithText("面白い！").performClick()
        compose.onNodeWithText("Save").performClick()
        val sentence = Repo.vocab.list().first()
        assertTrue(sentence.isSentence)
        assertEquals("面白い！", sentence.word)
        assertTrue(sentence.meaning.startsWith("\"こんにちは\" is 5 characters long. Interesting!\n[stub"))
    }

    @Test fun referenceGoesIntoSystemPromptUntilCleared() {
        compose.onNodeWithContentDescription("Reference").performClick()
        compose.onNode(hasSetTextAction() and hasText("Name")).performTextInput("Anime")
        compose.onNode(hasSetTextAction() and hasText("Text")).performTextInput("勇者 hero")
        compose.onNodeWithText("Attach").performClick()
        compose.onNodeWithText("📎 Anime").assertExists()
        assertTrue(compose.send("やあ").text.endsWith("reference \"Anime\"]"))

        compose.onNodeWithContentDescription("Clear reference").performClick()
        assertTrue(compose.send("また").text.endsWith("reference none]"))
    }
}
