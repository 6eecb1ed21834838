package com.alsavia.yappyjappy

import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alsavia.yappyjappy.data.Repo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AndroidJUnit4::class)
class VocabTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun close() = TestApp.closeAll()

    private fun add(word: String, reading: String, meaning: String) {
        compose.onNodeWithContentDescription("Add").performClick()
        compose.onNode(hasSetTextAction() and hasText("Word")).performTextInput(word)
        compose.onNode(hasSetTextAction() and hasText("Reading")).performTextInput(reading)
        compose.onNode(hasSetTextAction() and hasText("Meaning")).performTextInput(meaning)
        compose.onNodeWithText("Save").performClick()
    }

    @Test fun addSpeakDeleteAndKeepAfterRestart() {
        TestApp.fresh()
        TestApp.launch()
        compose.onNodeWithContentDescription("Vocab").performClick()
        compose.onNodeWithText("まだ単語がありません").assertExists()
        add("猫", "ねこ", "cat")
        Thread.sleep(5) // a later addedAt
        add("犬", "いぬ", "dog")
        compose.onNodeWithText("2 saved · long-press in chat or + here").assertExists()
        assertTrue(compose.onNodeWithText("犬").getUnclippedBoundsInRoot().top < compose.onNodeWithText("猫").getUnclippedBoundsInRoot().top)
        compose.onNodeWithText("【いぬ】").assertExists()
        compose.onNodeWithText("dog").assertExists()

        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        compose.onAllNodesWithContentDescription("Speak").onFirst().performClick()
        assertEquals("犬", tts.lastSpokenText)

        compose.onAllNodesWithContentDescription("Delete").onFirst().performClick()
        compose.onNodeWithText("1 saved · long-press in chat or + here").assertExists()

        TestApp.closeAll()
        TestApp.fresh()
        TestApp.launch()
        compose.onNodeWithContentDescription("Vocab").performClick()
        compose.onNodeWithText("猫").assertExists()
        compose.onNodeWithText("犬").assertDoesNotExist()
        assertEquals(listOf("猫"), Repo.vocab.list().map { it.word })
    }
}
