package com.alsavia.yappyjappy

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alsavia.yappyjappy.TestApp.await
import com.alsavia.yappyjappy.TestApp.send
import com.alsavia.yappyjappy.data.AppJson
import com.alsavia.yappyjappy.data.BackupData
import com.alsavia.yappyjappy.data.ChatMessage
import com.alsavia.yappyjappy.data.Conversation
import com.alsavia.yappyjappy.data.Provider
import com.alsavia.yappyjappy.data.Repo
import com.alsavia.yappyjappy.data.VocabEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun close() = TestApp.closeAll()

    private fun openSettings(): ActivityScenario<MainActivity> =
        TestApp.launch().also { compose.onNodeWithContentDescription("Settings").performClick() }

    /** The last node with the text: a dialog's button rather than the card's one of the same name. */
    private fun click(text: String) =
        compose.onAllNodesWithText(text).onLast().apply { runCatching { performScrollTo() } }.performClick()

    @Test fun providerKeyAndLiveModelReachTheStandIn() {
        TestApp.fresh()
        openSettings()
        click("OpenAI (ChatGPT)")
        compose.onNode(hasSetTextAction() and hasText("API key")).performTextInput("sk-oa-5678")
        compose.onNodeWithText("Presets — refresh for the live list").assertExists()
        click("Refresh models")
        compose.await { Repo.settings.cachedModels(Provider.OPENAI).isNotEmpty() }
        click("stub-openai-small")
        compose.onNodeWithText("Live list from the provider").assertExists()
        assertEquals(Provider.OPENAI, Repo.settings.provider)

        pressBack()
        compose.onNodeWithContentDescription("Add").performClick()
        assertTrue(compose.send("はい").text.endsWith("[stub openai stub-openai-small key …5678 prompt \"You are a friendly Japanese\" reference none]"))
    }

    @Test fun promptLibraryCreateRenameEditRestoreDelete() {
        TestApp.fresh()
        openSettings()
        click("New")
        compose.onNode(hasSetTextAction() and hasText("Name")).performTextInput("Casual")
        compose.onNode(hasSetTextAction() and hasText("Prompt text")).performTextInput("Talk casually.")
        click("Create")
        click("Rename")
        compose.onNode(hasSetTextAction() and hasText("Name")).performTextReplacement("Chatty")
        click("Rename")
        compose.onNode(hasSetTextAction() and hasText("Talk casually.")).performTextReplacement("Speak softly.")
        click("Save")
        val active = Repo.prompts.active(Repo.settings)
        assertEquals(listOf("Chatty", "Speak softly.", listOf("Talk casually.")), listOf(active.name, active.body, active.versions.map { it.body }))

        Repo.settings.setApiKey(Provider.ANTHROPIC, "k")
        pressBack()
        compose.onNodeWithContentDescription("Add").performClick()
        assertTrue(compose.send("はい").text.endsWith("prompt \"Speak softly.\" reference none]"))
        pressBack()

        compose.onNodeWithContentDescription("Settings").performClick()
        click("History")
        click("Restore")
        assertEquals("Talk casually.", Repo.prompts.active(Repo.settings).body)
        click("Delete")
        click("Delete")
        assertEquals(listOf("Default"), Repo.prompts.list().map { it.name })
        compose.onNodeWithText("Chatty").assertDoesNotExist()
    }

    @Test fun furiganaDefaultIsUsedByTheChat() {
        TestApp.fresh()
        val c = Conversation("c1", "会話", 1, 1, "ANTHROPIC", "m", mutableListOf(ChatMessage("a", "assistant", "猫[ねこ]", 1)))
        Repo.conversations.save(c)
        openSettings()
        compose.onNode(isToggleable()).performScrollTo().performClick()
        assertFalse(Repo.settings.furiganaDefault)
        pressBack()
        compose.onNodeWithText("会話").performClick()
        compose.onNodeWithText("Furigana").performClick()
        compose.onNodeWithText("Hide furigana").assertExists()
    }

    private fun File.writeBackup(vararg conversations: Conversation) =
        writeText(AppJson.encodeToString(BackupData.serializer(), BackupData(conversations.toList(), emptyList(), furiganaDefault = true, exportedAt = 0)))

    private fun conversation(id: String, title: String, updatedAt: Long) = Conversation(id, title, 1, updatedAt, "ANTHROPIC", "m")

    @Test fun linkSyncAndMergeAtStart() {
        val app = TestApp.fresh()
        Repo.vocab.add(VocabEntry("v1", "猫", "ねこ", "cat", 1))
        Repo.conversations.save(conversation("mine", "手元", 100))
        val file = File(app.cacheDir, "backup.json").apply { writeBackup(conversation("theirs", "他の端末", 50)) }
        val scenario = openSettings()
        click("Link backup file")
        scenario.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        compose.await { ShadowToast.getTextOfLatestToast() == "Auto-backup enabled — file linked" }
        assertEquals("他の端末", Repo.conversations.load("theirs")!!.title)
        assertTrue(file.readText().contains("\"猫\"") && file.readText().contains("手元"))

        Repo.vocab.add(VocabEntry("v2", "犬", "いぬ", "dog", 2))
        compose.await { file.readText().contains("\"犬\"") }

        file.writeBackup(conversation("mine", "新しい", 200)) // written elsewhere since
        click("Sync")
        compose.await { ShadowToast.getTextOfLatestToast() == "Synced — pulled 1 conversations, 0 vocab" }
        assertEquals("新しい", Repo.conversations.load("mine")!!.title)

        TestApp.closeAll()
        val other = File(app.cacheDir, "other.json").apply { writeBackup(conversation("mine", "もっと新しい", 300), conversation("theirs", "古い", 10)) }
        Repo.settings.autoBackupUri = Uri.fromFile(other).toString()
        TestApp.fresh()
        TestApp.launch()
        compose.await { Repo.conversations.load("mine")!!.title == "もっと新しい" }
        assertEquals("他の端末", Repo.conversations.load("theirs")!!.title)
    }
}
