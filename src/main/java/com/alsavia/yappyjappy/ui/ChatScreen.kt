/*
 * Shows one conversation: a header with an attach button, an optional reference banner, the
 * message list and a draft field with a send button, all read from a ChatViewModel keyed by the
 * conversation id. Furigana and translation toggles are kept per message in state maps keyed by
 * message id, so they survive recomposition but reset when the screen leaves composition. A
 * long-pressed word, or a sentence chosen in the picker, fills a candidate state that opens
 * VocabSaveDialog. The dialogs are composed after the main column, so they appear over it.
 */
package com.alsavia.yappyjappy.ui

import android.app.Application
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.alsavia.yappyjappy.ChatViewModel
import com.alsavia.yappyjappy.data.ChatMessage
import com.alsavia.yappyjappy.data.Repo
import com.alsavia.yappyjappy.tts.Speaker
import com.alsavia.yappyjappy.ui.theme.BackgroundGradient
import com.alsavia.yappyjappy.ui.theme.CoralDeep
import com.alsavia.yappyjappy.ui.theme.InkDark
import com.alsavia.yappyjappy.ui.theme.InkSoft
import com.alsavia.yappyjappy.ui.theme.SakuraSoft
import com.alsavia.yappyjappy.ui.theme.UserBubbleGradient

@Composable
fun ChatScreen(nav: NavController, id: String) {
    val context = LocalContext.current
    // key = id gives each conversation its own view model, so opening another id does not reuse
    // the previous messages. The application context is passed so the model does not hold this
    // screen's context.
    val vm: ChatViewModel = viewModel(key = id, factory = ChatViewModel.Factory(context.applicationContext as Application, id))
    // One speaker is kept per composition and shut down by the DisposableEffect when the screen
    // leaves composition.
    val speaker = remember { Speaker(context) }
    DisposableEffect(Unit) { onDispose { speaker.shutdown() } }

    // Read once on entry, so a change made in settings shows only when the chat is reopened.
    val furiganaDefault = remember { Repo.settings.furiganaDefault }
    // Holds only the messages the user has toggled; ids not in the map fall back to
    // furiganaDefault.
    val furiganaShown = remember { mutableStateMapOf<String, Boolean>() }
    val translationShown = remember { mutableStateMapOf<String, Boolean>() }
    // Destructured below as word, reading and gloss; while non-null, the vocab save dialog is
    // shown.
    val vocabCandidate = remember { mutableStateOf<Triple<String, String, String>?>(null) }
    // The message whose sentences the picker lists; null hides the picker.
    val sentencePickerFor = remember { mutableStateOf<ChatMessage?>(null) }
    // A sentence and its English, set from the picker; while non-null, the sentence save dialog is
    // shown.
    val sentenceCandidate = remember { mutableStateOf<Pair<String, String>?>(null) }
    var referenceDialog by remember { mutableStateOf(false) }

    // Both the header arrow and system back call this, so each closes the conversation in the view
    // model before popping the screen.
    val back: () -> Unit = { vm.closeConversation(); nav.popBackStack() }
    BackHandler(onBack = back)

    Column(Modifier.fillMaxSize().background(BackgroundGradient).imePadding()) {
        // The subtitle shows the provider currently stored in settings, not one saved with the
        // chat.
        GradientHeader(title = vm.title, subtitle = Repo.settings.provider.label, onBack = back) {
            IconButton(onClick = { referenceDialog = true }) { Icon(Icons.Default.AttachFile, "Reference") }
        }
        // The banner appears only while a reference with a non-blank name is attached.
        if (vm.referenceName.isNotBlank()) {
            Row(Modifier.fillMaxWidth().background(SakuraSoft).padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("📎 ${vm.referenceName}", Modifier.weight(1f), color = CoralDeep, fontSize = 13.sp)
                IconButton(onClick = vm::clearReference) { Icon(Icons.Default.Close, "Clear reference") }
            }
        }

        val listState = rememberLazyListState()
        // Follow the newest message, and the last bubble while it fills in.
        LaunchedEffect(vm.messages.size, vm.messages.lastOrNull()?.text?.length) {
            // scrollToItem jumps without animation, so each streamed chunk moves the view at once;
            // with 5 messages it targets index 4.
            if (vm.messages.isNotEmpty()) listState.scrollToItem(vm.messages.size - 1)
        }
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keys by message id keep each row's state with its message as new messages are
            // appended.
            items(vm.messages, key = { it.id }) { msg ->
                when {
                    msg.role == "user" -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                        Text(
                            msg.text,
                            Modifier.widthIn(max = 300.dp).background(UserBubbleGradient, RoundedCornerShape(18.dp)).padding(12.dp),
                            color = Color.White,
                            fontSize = 16.sp,
                        )
                    }
                    // Checked after the user case, so only non-user messages flagged isError get
                    // the error style; everything else is drawn as an assistant bubble.
                    msg.isError -> Text(
                        msg.text,
                        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.errorContainer, RoundedCornerShape(12.dp)).padding(12.dp),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                    )
                    else -> AssistantBubble(
                        msg, furiganaShown[msg.id] ?: furiganaDefault, translationShown[msg.id] == true,
                        onWordLongPress = VocabCandidateCallback(vocabCandidate),
                        onToggleFurigana = FuriganaToggleAction(furiganaShown, msg, furiganaDefault),
                        onToggleTranslation = TranslationToggleAction(translationShown, msg),
                        onSpeak = SpeakMessageAction(speaker, msg),
                        onPickSentence = SentencePickerOpenAction(msg, sentencePickerFor),
                    )
                }
            }
        }

        Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(vm.draft, vm::updateDraft, Modifier.weight(1f), placeholder = { Text("日本語で話しましょう…") })
            // Send is disabled while a reply streams and while the draft is blank.
            IconButton(onClick = vm::send, enabled = !vm.isStreaming && vm.draft.isNotBlank()) {
                Icon(Icons.AutoMirrored.Filled.Send, "Send")
            }
        }
    }

    // Both closing paths clear the candidate, which removes the dialog on the next recomposition.
    vocabCandidate.value?.let { (word, reading, gloss) ->
        VocabSaveDialog(word, reading, gloss, isSentence = false, onSaved = { vocabCandidate.value = null }, onDismiss = { vocabCandidate.value = null })
    }
    // A sentence is saved with an empty reading and isSentence = true.
    sentenceCandidate.value?.let { (sentence, english) ->
        VocabSaveDialog(sentence, "", english, isSentence = true, onSaved = { sentenceCandidate.value = null }, onDismiss = { sentenceCandidate.value = null })
    }
    // splitTranslation is destructured into the body and the translation, which may be null; only
    // the body is split into sentences for the buttons.
    sentencePickerFor.value?.let { msg ->
        val (body, translation) = splitTranslation(msg.text)
        val sentences = splitSentences(body)
        AlertDialog(
            onDismissRequest = { sentencePickerFor.value = null },
            title = { Text("Save a sentence") },
            text = {
                LazyColumn {
                    // Each button passes these arguments to SentenceCandidatePickAction: the plain
                    // sentence, its index, the whole sentence list, the translation split into
                    // sentences and whole ("" when absent), and both state holders.
                    itemsIndexed(sentences) { i, sentence ->
                        val plain = stripMarkup(sentence)
                        TextButton(
                            onClick = SentenceCandidatePickAction(
                                plain, translation?.let { splitEnglishSentences(it) }, sentences, i,
                                translation ?: "", sentenceCandidate, sentencePickerFor,
                            ),
                        ) { Text(plain) }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { sentencePickerFor.value = null }) { Text("Cancel") } },
        )
    }
    if (referenceDialog) {
        // These remembers sit inside the if, so they are dropped when the dialog closes; each
        // opening starts from the current reference, and Cancel discards edits.
        var name by remember { mutableStateOf(vm.referenceName) }
        var text by remember { mutableStateOf(vm.referenceText) }
        // Attach is enabled only when both name and text are non-blank, and it closes the dialog
        // after setting the reference.
        AlertDialog(
            onDismissRequest = { referenceDialog = false },
            title = { Text("Reference material") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(name, { name = it }, label = { Text("Name") })
                    OutlinedTextField(text, { text = it }, label = { Text("Text") }, maxLines = 8)
                }
            },
            confirmButton = {
                TextButton(enabled = name.isNotBlank() && text.isNotBlank(), onClick = { vm.setReference(name, text); referenceDialog = false }) {
                    Text("Attach")
                }
            },
            dismissButton = { TextButton(onClick = { referenceDialog = false }) { Text("Cancel") } },
        )
    }
}

/**
 * Draws an assistant reply: the body through RubyText, the translation when toggled on, and a row
 * of actions. splitTranslation runs on every recomposition, so a reply that is still streaming is
 * split again as it grows.
 */
@Composable
private fun AssistantBubble(
    msg: ChatMessage,
    showFurigana: Boolean,
    showTranslation: Boolean,
    onWordLongPress: (String, String, String?) -> Unit,
    onToggleFurigana: () -> Unit,
    onToggleTranslation: () -> Unit,
    onSpeak: () -> Unit,
    onPickSentence: () -> Unit,
) {
    val (body, translation) = splitTranslation(msg.text)
    Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(18.dp)).padding(12.dp)) {
        // Shown while the body is blank, e.g. before the first chunk arrives.
        if (body.isBlank()) Text("…", color = InkSoft)
        // A double tap on the text calls the same toggle as the Furigana button.
        RubyText(body, showFurigana, InkDark, CoralDeep, InkSoft, onWordLongPress = onWordLongPress, onDoubleTap = onToggleFurigana)
        if (showTranslation && translation != null) Text(translation, color = InkSoft, fontSize = 14.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onSpeak) { Icon(Icons.AutoMirrored.Filled.VolumeUp, "Speak") }
            TextButton(onClick = onToggleFurigana) { Text(if (showFurigana) "Hide furigana" else "Furigana") }
            // The English toggle appears only when splitTranslation found a translation.
            if (translation != null) {
                TextButton(onClick = onToggleTranslation) { Text(if (showTranslation) "Hide English" else "English") }
            }
            TextButton(onClick = onPickSentence) { Text("Save sentence") }
        }
    }
}
