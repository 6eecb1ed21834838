package com.alsavia.yappyjappy

import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alsavia.yappyjappy.data.ChatMessage
import com.alsavia.yappyjappy.data.Conversation
import com.alsavia.yappyjappy.data.Repo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun close() = TestApp.closeAll()

    private fun saved(title: String, updatedAt: Long, reply: String) =
        Conversation("id-$updatedAt", title, updatedAt, updatedAt, "ANTHROPIC", "m", mutableListOf(ChatMessage("m$updatedAt", "assistant", reply, updatedAt)))
            .also { Repo.conversations.save(it) }

    @Test fun startShowsConversationList() {
        TestApp.fresh()
        TestApp.launch()
        compose.onNodeWithText("まだ会話がありません").assertExists()
        println(compose.onRoot().printToString())
    }

    @Test fun lastOpenChatReopensAboveTheList() {
        TestApp.fresh()
        val c = saved("前の会話", 1000, "今日[きょう]は(today)いい天気[てんき]\n~~~\nNice weather today")
        Repo.settings.lastOpenConversationId = c.id
        TestApp.launch()
        compose.onNodeWithContentDescription("Reference").assertExists() // the chat screen
        pressBack()
        assertNull(Repo.settings.lastOpenConversationId)
        compose.onNodeWithText("前の会話").assertExists()
        compose.onNodeWithText("今日はいい天気").assertExists()
    }

    @Test fun listNewestFirstOpenDeleteAndNavigate() {
        TestApp.fresh()
        saved("古い会話", 1000, "old")
        val newer = saved("新しい会話", 2000, "new")
        TestApp.launch()
        assertTrue(compose.onNodeWithText("新しい会話").getUnclippedBoundsInRoot().top < compose.onNodeWithText("古い会話").getUnclippedBoundsInRoot().top)

        compose.onAllNodesWithContentDescription("Delete").onFirst().performClick()
        compose.onNodeWithText("新しい会話").assertDoesNotExist()
        assertNull(Repo.conversations.load(newer.id))

        compose.onNodeWithText("古い会話").performClick()
        compose.onNodeWithContentDescription("Reference").assertExists()
        assertEquals("id-1000", Repo.settings.lastOpenConversationId)
        pressBack()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("設定 · Settings").assertExists()
        pressBack()
        compose.onNodeWithContentDescription("Vocab").performClick()
        compose.onNodeWithText("単語帳 · Vocab").assertExists()
    }
}
