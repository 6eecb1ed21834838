package com.alsavia.yappyjappy

import androidx.compose.runtime.mutableStateOf
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alsavia.yappyjappy.data.AppJson
import com.alsavia.yappyjappy.data.Backup
import com.alsavia.yappyjappy.data.BackupData
import com.alsavia.yappyjappy.data.ChatMessage
import com.alsavia.yappyjappy.data.Conversation
import com.alsavia.yappyjappy.data.DEFAULT_SYSTEM_PROMPT
import com.alsavia.yappyjappy.data.Provider
import com.alsavia.yappyjappy.data.Repo
import com.alsavia.yappyjappy.data.SavedPrompt
import com.alsavia.yappyjappy.data.VocabEntry
import com.alsavia.yappyjappy.net.ModelCatalog
import com.alsavia.yappyjappy.ui.SentenceCandidatePickAction
import com.alsavia.yappyjappy.ui.Token
import com.alsavia.yappyjappy.ui.speakableText
import com.alsavia.yappyjappy.ui.splitEnglishSentences
import com.alsavia.yappyjappy.ui.splitSentences
import com.alsavia.yappyjappy.ui.splitTranslation
import com.alsavia.yappyjappy.ui.tokenizeLine
import com.alsavia.yappyjappy.ui.wordAt
import kotlinx.coroutines.runBlocking
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** The rules that the jobs rest on: reply markup, prompt library, backup merge, model list, chat. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    @Test fun replyMarkup() {
        assertEquals("本文" to "English", splitTranslation("本文\n~~~\nEnglish"))
        assertEquals("本文" to null, splitTranslation("本文\n~~~\n "))
        val tokens = tokenizeLine("文字[もじ](letters)はok")
        assertEquals(listOf(Token.Ruby("文字", "もじ"), Token.Gloss("letters"), Token.Plain("は"), Token.Plain("ok")), tokens)
        assertEquals(Triple("文字", "もじ", "letters"), wordAt(tokens, 0))
        assertNull(wordAt(tokens, 1))
        assertEquals("今日は天気", speakableText("✏️ 直[なお]す\n。今日[きょう]は天気[てんき](weather)\n~~~\nToday"))
        assertEquals(listOf("今日は。", "元気？", "ok"), splitSentences("✏️ 直す。\n今日は。元気？ok"))
        assertEquals(listOf("Hi.", "How are you?"), splitEnglishSentences(" Hi.  How are you? "))
    }

    @Test fun sentencePickUsesItsEnglishOnlyWhenTheSentencesLineUp() {
        val candidate = mutableStateOf<Pair<String, String>?>(null)
        val picker = mutableStateOf<ChatMessage?>(ChatMessage("m", "assistant", "x", 0))
        SentenceCandidatePickAction("元気？", listOf("Hi.", "How are you?"), listOf("a", "b"), 1, "Hi. How are you?", candidate, picker)()
        assertEquals("元気？" to "How are you?", candidate.value)
        assertNull(picker.value)
        SentenceCandidatePickAction("元気？", listOf("Hi."), listOf("a", "b"), 1, "Hi. How are you?", candidate, picker)()
        assertEquals("元気？" to "Hi. How are you?", candidate.value)
    }

    @Test fun promptLibraryKeepsAnActivePromptAndTextHistory() {
        TestApp.fresh()
        val settings = Repo.settings
        val default = Repo.prompts.active(settings)
        val mine = Repo.prompts.create(settings, "Mine", "one")
        Repo.prompts.update(mine.id, "Renamed", "one")
        assertEquals(emptyList<String>(), Repo.prompts.get(mine.id)!!.versions.map { it.body })
        Repo.prompts.update(mine.id, "Renamed", "two")
        assertEquals(listOf("one"), Repo.prompts.get(mine.id)!!.versions.map { it.body })
        Repo.prompts.delete(settings, mine.id)
        assertEquals(default.id, settings.activePromptId)
        Repo.prompts.delete(settings, default.id)
        assertEquals(listOf(DEFAULT_SYSTEM_PROMPT), Repo.prompts.list().map { it.body })
        assertEquals(Repo.prompts.list().single().id, settings.activePromptId)
        settings.activePromptId = "gone"
        Repo.prompts.ensureSeeded(settings)
        assertEquals(Repo.prompts.list().single().id, settings.activePromptId)
    }

    @Test fun unreadablePromptAndVocabFilesAreKeptAside() {
        val app = TestApp.fresh()
        val cutOff = "[{\"id\":\"p\",\"name\":\"Mine\"" // a write that stopped part way
        File(app.filesDir, "prompts.json").writeText(cutOff)
        File(app.filesDir, "vocab.json").writeText(cutOff)
        TestApp.fresh() // the app starts again and seeds the default prompt
        Repo.vocab.add(VocabEntry("v", "猫", "ねこ", "cat", 1))
        assertEquals(listOf(DEFAULT_SYSTEM_PROMPT), Repo.prompts.list().map { it.body })
        assertEquals(cutOff, File(app.filesDir, "prompts.json.bad").readText())
        assertEquals(cutOff, File(app.filesDir, "vocab.json.bad").readText())
    }

    @Test fun backupMergeKeepsNewerConversationsAndAddsMissingItems() {
        TestApp.fresh()
        fun conversation(id: String, title: String, updatedAt: Long) = Conversation(id, title, 0, updatedAt, "ANTHROPIC", "m")
        Repo.conversations.save(conversation("a", "local a", 10))
        Repo.conversations.save(conversation("b", "local b", 10))
        Repo.vocab.add(VocabEntry("v", "猫", "ねこ", "cat", 1))
        val prompt = SavedPrompt("p", "Imported", "body", 1, 1)
        val backup = BackupData(
            listOf(conversation("a", "backup a", 20), conversation("b", "backup b", 10), conversation("c", "backup c", 1)),
            listOf(VocabEntry("v", "猫", "ねこ", "cat", 1), VocabEntry("w", "犬", "いぬ", "dog", 2)),
            prompts = listOf(prompt), activePromptId = "p", furiganaDefault = true, exportedAt = 0,
        )
        assertEquals(2 to 1, Backup.import(AppJson.encodeToString(BackupData.serializer(), backup)))
        assertEquals(listOf("backup a", "local b", "backup c"), listOf("a", "b", "c").map { Repo.conversations.load(it)!!.title })
        assertEquals(listOf("犬", "猫"), Repo.vocab.list().map { it.word })
        assertEquals("body", Repo.prompts.activeBody(Repo.settings))
    }

    @Test fun failedModelRefreshKeepsTheEarlierList() = runBlocking {
        TestApp.fresh()
        Repo.settings.setCachedModels(Provider.GEMINI, listOf("kept"))
        assertEquals(listOf("kept"), ModelCatalog.refresh(Provider.GEMINI, ""))
        assertEquals(listOf("stub-gemini-large", "stub-gemini-small"), ModelCatalog.refresh(Provider.GEMINI, "key"))
    }

    @Test fun chatTitleAndDraftRules() {
        val app = TestApp.fresh()
        val vm = ChatViewModel(app, "c")
        vm.updateDraft("   ")
        vm.send()
        assertEquals(0, vm.messages.size)
        vm.updateDraft("123456789012345678901234567890")
        vm.send()
        assertEquals("123456789012345678901234", vm.title)
        assertEquals("", Repo.settings.draft("c"))
        ChatViewModel(app, "other")
        vm.closeConversation()
        assertEquals("other", Repo.settings.lastOpenConversationId)
    }
}
