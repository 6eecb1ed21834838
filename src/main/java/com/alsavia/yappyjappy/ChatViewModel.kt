/*
 * Holds one conversation's chat state for a Compose screen, loading it from Repo or creating a
 * fresh one, and streams assistant replies into an in-memory message list. Compose-observable
 * fields mirror the Conversation object, and persist copies the list back into it and saves it
 * through Repo. send appends the user message and an empty assistant placeholder, then a coroutine
 * appends each streamed chunk to the last message, with isStreaming blocking a second send
 * meanwhile. Reference material attached with setReference is folded into the system prompt on
 * each send.
 */
package com.alsavia.yappyjappy

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.alsavia.yappyjappy.data.ChatMessage
import com.alsavia.yappyjappy.data.Conversation
import com.alsavia.yappyjappy.data.Repo
import com.alsavia.yappyjappy.net.ChatClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.util.UUID

class ChatViewModel(app: Application, private val conversationId: String) : AndroidViewModel(app) {

    val conversation: Conversation
    val messages = mutableStateListOf<ChatMessage>()
    var isStreaming by mutableStateOf(false)
        private set
    var title by mutableStateOf("")
        private set
    var referenceName by mutableStateOf("")
        private set
    /**
     * Keeps the first-keystroke save in updateDraft to once per view model, even if the user
     * clears the draft and types again.
     */
    private var draftPersistedConversation = false
    var draft by mutableStateOf("")
        private set

    init {
        val now = System.currentTimeMillis()
        val loaded = Repo.conversations.load(conversationId)
        conversation = loaded
            ?: Conversation(conversationId, Repo.newChatTitle, now, now, Repo.settings.provider.name, Repo.settings.model(Repo.settings.provider))
        messages.addAll(conversation.messages)
        title = conversation.title
        referenceName = conversation.referenceName
        draft = Repo.settings.draft(conversationId)
        // Record this as the last open conversation.
        Repo.settings.lastOpenConversationId = conversationId
    }

    val referenceText get() = conversation.referenceText

    fun updateDraft(text: String) {
        draft = text
        Repo.settings.setDraft(conversationId, text)
        // Save an otherwise empty conversation once the user starts typing in it.
        if (text.isNotBlank() && messages.isEmpty() && !draftPersistedConversation) {
            draftPersistedConversation = true
            persist(force = true)
        }
    }

    /**
     * Clears the last-open marker only while it still points here, so closing this chat leaves a
     * marker set by another conversation alone.
     */
    fun closeConversation() {
        if (Repo.settings.lastOpenConversationId == conversationId) {
            Repo.settings.lastOpenConversationId = null
        }
    }

    /**
     * Saves with force so the reference is kept even before any message exists; referenceText has
     * no Compose state of its own and is read from the conversation.
     */
    fun setReference(name: String, text: String) {
        conversation.referenceName = name
        conversation.referenceText = text
        referenceName = name
        persist(force = true)
    }

    fun clearReference() = setReference("", "")

    /** Prompt with optional attached reference material appended. */
    private fun effectiveSystemPrompt(base: String): String {
        val ref = conversation.referenceText
        if (ref.isBlank()) return base
        // A reference with a blank name is labelled "attached" in the prompt.
        val label = conversation.referenceName.ifBlank { "attached" }
        return buildString {
            append(base)
            append("\n\nREFERENCE MATERIAL — \"")
            append(label)
            append("\": The learner attached this material (e.g. a vocab list or TV-show subtitles) to focus the practice. ")
            append("Draw vocabulary, expressions, and topics from it whenever natural, and steer the conversation toward the language used in it.\n<<<\n")
            append(ref)
            append("\n>>>")
        }
    }

    fun send() {
        val text = draft.trim()
        // Trimming first means a whitespace-only draft sends nothing; a send while a reply is
        // streaming is ignored and the draft stays.
        if (isStreaming || text.isEmpty()) return
        // Also clears the stored draft; a blank text never triggers updateDraft's save.
        updateDraft("")

        val now = System.currentTimeMillis()
        messages.add(ChatMessage(UUID.randomUUID().toString(), "user", text, now))
        if (conversation.title == Repo.newChatTitle) {
            // The first message names the chat, cut to 24 characters, so a 40-character message
            // keeps only its first 24.
            conversation.title = text.take(24)
            title = conversation.title
        }
        // Placeholder that the stream fills in.
        messages.add(ChatMessage(UUID.randomUUID().toString(), "assistant", "", now))
        isStreaming = true

        val settings = Repo.settings
        val provider = settings.provider
        // Provider and model are recorded at send time, so the saved chat shows what produced its
        // latest reply.
        conversation.provider = provider.name
        conversation.model = settings.model(provider)
        // Saves the user message and the empty placeholder before the request starts.
        persist()

        viewModelScope.launch {
            try {
                // History excludes the trailing empty placeholder and any prior errors.
                val history = messages.dropLast(1).filter { !it.isError }
                ChatClient.stream(
                    provider,
                    settings.apiKey(provider),
                    settings.model(provider),
                    effectiveSystemPrompt(Repo.prompts.activeBody(settings)),
                    history
                ).collect { chunk ->
                    val last = messages.size - 1
                    // Each chunk replaces the last element with a copy so the state list reports a
                    // change; chunks "Hel" then "lo" leave the placeholder reading "Hello".
                    messages[last] = messages[last].copy(text = messages[last].text + chunk)
                }
                // If nothing came back, surface it instead of leaving an empty bubble.
                if (messages.last().text.isBlank()) {
                    val last = messages.size - 1
                    messages[last] = messages[last].copy(text = "The model returned an empty reply.", isError = true)
                }
            } catch (e: CancellationException) {
                // Leaving the chat cancels the stream, which is no error: the reply keeps what
                // arrived, an empty placeholder is dropped, and finally saves the rest.
                if (messages.last().text.isBlank()) messages.removeAt(messages.size - 1)
                throw e
            } catch (e: Exception) {
                val last = messages.size - 1
                val note = e.message ?: "Something went wrong."
                messages[last] = if (messages[last].text.isBlank()) {
                    messages[last].copy(text = note, isError = true)
                } else {
                    messages[last].copy(text = messages[last].text + "\n\n⚠ " + note)
                }
            } finally {
                // Runs after success, failure or cancellation, so sending is unblocked and the
                // final state is saved each time.
                isStreaming = false
                persist()
            }
        }
    }

    /**
     * Replaces the conversation's stored messages wholesale with the current list and stamps
     * updatedAt before saving.
     */
    private fun persist(force: Boolean = false) {
        // Don't save a chat without messages unless forced.
        if (messages.isEmpty() && !force) return
        conversation.messages.clear()
        conversation.messages.addAll(messages)
        conversation.updatedAt = System.currentTimeMillis()
        Repo.conversations.save(conversation)
    }

    /**
     * Supplies the conversation id that a default factory could not pass; it builds a
     * ChatViewModel whatever modelClass asks for, hence the unchecked cast.
     */
    class Factory(private val app: Application, private val id: String) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ChatViewModel(app, id) as T
    }
}
