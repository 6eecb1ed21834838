/*
 * Parses lightly marked-up Japanese text and renders it with readings above kanji. The markup is a
 * kanji run followed by [reading], English in ( ) or （ ）, and a "~~~" line that separates the body
 * from a translation. tokenizeLine turns one line into Ruby, Gloss and Plain tokens, and RubyText
 * lays these out in a FlowRow as two-row columns. On a long press, RubyText passes the same token
 * list and the pressed index to wordAt, which rebuilds the line's plain text to find the word
 * boundaries. The other helpers strip the same markup to produce strings for speech, previews and
 * sentence lists.
 */
package com.alsavia.yappyjappy.ui

import android.icu.text.BreakIterator
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// Kanji (incl. iteration mark 々) runs followed by [reading],
// parenthesised English meaning, or （fullwidth variant）.
private val markupRegex =
    Regex("([\\u3005\\u3006\\u4E00-\\u9FFF\\uF900-\\uFAFF]+)\\[([^\\]]+)\\]|\\(([^()]*[A-Za-z][^()]*)\\)|（([^（）]*[A-Za-z][^（）]*)）")

// Split the main body from the translation that follows a "~~~" line.
fun splitTranslation(raw: String): Pair<String, String?> {
    val lines = raw.lines()
    // Only the first "~~~" line splits the text, so any later "~~~" lines stay in the translation.
    val idx = lines.indexOfFirst { it.trim() == "~~~" }
    if (idx == -1) return raw.trim() to null
    val body = lines.subList(0, idx).joinToString("\n").trim()
    val corr = lines.subList(idx + 1, lines.size).joinToString("\n").trim()
    // A blank translation becomes null, so "はい\n~~~\n" gives ("はい", null).
    return body to corr.ifBlank { null }
}

/**
 * For example, "日本[にほん]へ(Japan)" gives Ruby("日本","にほん"), Plain("へ"), Gloss("Japan").
 */
fun tokenizeLine(line: String): List<Token> {
    val tokens = mutableListOf<Token>()
    var last = 0
    // Each match sets exactly one of group 1 (with its reading in group 2), group 3 or group 4,
    // and the when below picks the token by that group. Text between matches goes to addPlain.
    markupRegex.findAll(line).forEach { m ->
        if (m.range.first > last) tokens.addPlain(line.substring(last, m.range.first))
        val g = m.groupValues
        when {
            g[1].isNotEmpty() -> tokens.add(Token.Ruby(g[1], g[2]))
            g[3].isNotEmpty() -> tokens.add(Token.Gloss(g[3]))
            else -> tokens.add(Token.Gloss(g[4]))
        }
        // The match range is inclusive, so scanning resumes one character past the match.
        last = m.range.last + 1
    }
    // Text after the last match, or the whole line when nothing matched, is still tokenized.
    if (last < line.length) tokens.addPlain(line.substring(last))
    return tokens
}

/**
 * The result is that kana and kanji without readings become one token per character, so each can
 * be long-pressed on its own.
 */
private fun MutableList<Token>.addPlain(text: String) {
    // Keep printable ASCII runs together ("hello") but put every other
    // character into a token of its own.
    val buf = StringBuilder()
    // The buffer is flushed before a single-character token is added, which keeps the tokens in
    // source order.
    fun flush() {
        if (buf.isNotEmpty()) { add(Token.Plain(buf.toString())); buf.clear() }
    }
    for (ch in text) {
        // Space (0x20) is outside the range, so "ok です" gives "ok", " ", "で", "す".
        if (ch.code in 0x21..0x7E) buf.append(ch) else { flush(); add(Token.Plain(ch.toString())) }
    }
    flush()
}

// Text to speak: the body without correction (✏️) lines, markup stripped and
// leading punctuation removed.
fun speakableText(raw: String): String {
    // The translation part is dropped, so only the body is spoken.
    val (body, _) = splitTranslation(raw)
    val japanese = stripMarkup(
        body.lines()
            .filter { !it.trimStart().startsWith("✏️") }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .joinToString("\n")
    )
    // Only leading punctuation is removed, so "。よし！" becomes "よし！".
    return japanese.trimStart('。', '、', '！', '？', '!', '?', ' ')
}

/**
 * Any [..] is removed, but only brackets whose text holds a Latin letter are removed, so
 * "食[た]べる(eat)(笑)" becomes "食べる(笑)".
 */
fun stripMarkup(s: String): String =
    s.replace(Regex("\\[[^\\]]*\\]"), "")
        .replace(Regex("\\([^()]*[A-Za-z][^()]*\\)"), "")
        .replace(Regex("（[^（）]*[A-Za-z][^（）]*）"), "")
        .trim()

/**
 * Newlines become spaces before the markup is stripped, which gives a one-line preview of the body
 * without its translation.
 */
fun previewText(raw: String): String {
    val (body, _) = splitTranslation(raw)
    return stripMarkup(body.replace("\n", " "))
}

/**
 * RubyText uses this to decide which single-character Plain tokens accept a long press.
 */
private fun isKana(ch: Char): Boolean = ch.code in 0x3041..0x309F || ch.code in 0x30A1..0x30FF

private fun isHiragana(ch: Char): Boolean = ch.code in 0x3041..0x309F

// Word under the long-pressed token: the plain-text word containing it (via
// word-break iteration) with its reading and the English gloss that follows
// the word, if any.
fun wordAt(tokens: List<Token>, tokenIndex: Int): Triple<String, String, String?>? {
    // Reconstruct the concatenated plain text with per-token spans.
    val full = StringBuilder()
    // Gloss tokens get no span and add nothing to the text, so glosses never join a word.
    val spans = arrayOfNulls<IntRange>(tokens.size)
    tokens.forEachIndexed { i, t ->
        when (t) {
            is Token.Ruby -> { spans[i] = full.length until full.length + t.base.length; full.append(t.base) }
            is Token.Plain -> { spans[i] = full.length until full.length + t.text.length; full.append(t.text) }
            is Token.Gloss -> {}
        }
    }
    val text = full.toString()
    // This returns null when the pressed token is a Gloss, since it has no span.
    val offset = spans[tokenIndex]?.first ?: return null
    val bi = BreakIterator.getWordInstance(Locale.JAPANESE).apply { setText(text) }
    // following gives the first boundary after offset, and preceding(offset + 1) gives the last
    // boundary at or before it, so [start, end) is the segment that holds the pressed character.
    val end = bi.following(offset).let { if (it == BreakIterator.DONE) text.length else it }
    val start = bi.preceding(offset + 1).let { if (it == BreakIterator.DONE) 0 else it }
    val word = text.substring(start, end).trim()
    // Segments made only of punctuation or spaces yield no word.
    if (word.isBlank() || word.none { it.isLetterOrDigit() }) return null

    // Reading: a fully covered ruby token gives its reading, anything else its own text.
    val reading = StringBuilder()
    // For example, Ruby("食","た"), Plain("べ"), Plain("る") inside the word "食べる" build the reading
    // "た"+"べ"+"る" = "たべる".
    tokens.forEachIndexed { i, t ->
        val s = spans[i] ?: return@forEachIndexed
        // Each span's last index is inclusive, so last + 1 is the exclusive end used for the
        // overlap.
        val ovStart = maxOf(s.first, start); val ovEnd = minOf(s.last + 1, end)
        if (ovStart >= ovEnd) return@forEachIndexed
        when (t) {
            is Token.Ruby -> {
                // If a word boundary cuts through a ruby base, the covered base characters are
                // used instead of the reading, because the reading can't be split.
                if (ovStart == s.first && ovEnd == s.last + 1) reading.append(t.reading)
                else reading.append(text.substring(ovStart, ovEnd))
            }
            else -> reading.append(text.substring(ovStart, ovEnd))
        }
    }
    // English gloss: a Gloss token that directly follows the word's last token.
    val gloss = tokens.withIndex().firstNotNullOfOrNull { (i, t) ->
        val s = spans[i] ?: return@firstNotNullOfOrNull null
        // The gloss is found only when the token that ends exactly at the word's end is directly
        // followed by a Gloss token.
        if (s.last + 1 == end && t !is Token.Gloss)
            (tokens.getOrNull(i + 1) as? Token.Gloss)?.text
        else null
    }
    return Triple(word, reading.toString(), gloss)
}

// Split text into sentences at 。！？!?, line by line. Correction (✏️) lines
// are skipped.
fun splitSentences(body: String): List<String> {
    val out = mutableListOf<String>()
    for (line in body.lines()) {
        if (line.trimStart().startsWith("✏️")) continue
        val cur = StringBuilder()
        for (ch in line) {
            cur.append(ch)
            // The terminator stays with the sentence it ends.
            if (ch in "。！？!?") {
                val s = cur.toString().trim()
                if (s.isNotEmpty()) out.add(s)
                cur.clear()
            }
        }
        // Text left after the last terminator still becomes its own sentence.
        val s = cur.toString().trim()
        if (s.isNotEmpty()) out.add(s)
    }
    return out
}

// Split English text into sentences at whitespace following . ! or ?.
fun splitEnglishSentences(t: String): List<String> =
    t.trim().split(Regex("(?<=[.!?])\\s+")).map { it.trim() }.filter { it.isNotBlank() }

// Renders text with a reading row above every token (blank for tokens without
// a reading) so wrapped lines align. Readings are invisible when showFurigana
// is off. Long press reports the word under the pressed token.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RubyText(
    text: String,
    showFurigana: Boolean,
    baseColor: Color,
    readingColor: Color,
    glossColor: Color,
    baseSize: TextUnit = 19.sp,
    onWordLongPress: ((word: String, reading: String, gloss: String?) -> Unit)? = null,
    onDoubleTap: (() -> Unit)? = null,
) {
    // The default 19.sp gives a reading size of about 9.88.sp.
    val readingSize = baseSize * 0.52f
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        for (line in text.lines()) {
            // A blank line becomes a fixed 6.dp gap instead of an empty row.
            if (line.isBlank()) {
                Spacer(Modifier.height(6.dp))
                continue
            }
            // On correction lines, ruby bases use medium weight and plain tokens use the gloss
            // color.
            val isCorrection = line.trimStart().startsWith("✏️")
            // Tokens are built one line at a time, so wordAt only sees words within the pressed
            // line.
            val tokens = tokenizeLine(line)
            FlowRow(
                horizontalArrangement = Arrangement.Start,
                verticalArrangement = Arrangement.Center,
            ) {
                tokens.forEachIndexed { idx, token ->
                    when (token) {
                        is Token.Ruby -> {
                            // combinedClickable needs an onClick, so an empty one is passed, and
                            // only long press and double tap do anything.
                            Column(
                                modifier = if (onWordLongPress != null) Modifier.combinedClickable(
                                    onClick = {},
                                    onLongClick = {
                                        wordAt(tokens, idx)?.let { (word, reading, gloss) ->
                                            onWordLongPress.invoke(word, reading, gloss)
                                        }
                                    },
                                    onDoubleClick = onDoubleTap,
                                ) else Modifier,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // Alpha 0 hides the reading but keeps its space, so turning
                                // furigana off does not shift the layout.
                                Text(
                                    text = token.reading,
                                    color = readingColor,
                                    fontSize = readingSize,
                                    lineHeight = readingSize,
                                    softWrap = false,
                                    maxLines = 1,
                                    modifier = Modifier.alpha(if (showFurigana) 1f else 0f),
                                )
                                Text(
                                    text = token.base,
                                    color = baseColor,
                                    fontSize = baseSize,
                                    lineHeight = baseSize * 1.15f,
                                    fontWeight = if (isCorrection) FontWeight.Medium else FontWeight.Normal,
                                )
                            }
                        }
                        is Token.Gloss -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // invisible spacer to keep rows aligned
                            Text(
                                text = " ",
                                fontSize = readingSize,
                                lineHeight = readingSize,
                                softWrap = false,
                                maxLines = 1,
                                modifier = Modifier.alpha(0f),
                            )
                            // Glosses are drawn smaller, in parentheses and italic, and they don't
                            // respond to presses.
                            Text(
                                text = "(${token.text})",
                                color = glossColor,
                                fontSize = baseSize * 0.68f,
                                fontStyle = FontStyle.Italic,
                                lineHeight = baseSize * 1.15f,
                            )
                        }
                        is Token.Plain -> {
                            // Only single-kana Plain tokens accept a press, so ASCII runs, spaces
                            // and punctuation are inert.
                            Column(
                                modifier = if (onWordLongPress != null && token.text.length == 1 && isKana(token.text[0]))
                                    Modifier.combinedClickable(
                                        onClick = {},
                                        onLongClick = {
                                            wordAt(tokens, idx)?.let { (word, reading, gloss) ->
                                                onWordLongPress.invoke(word, reading, gloss)
                                            }
                                        },
                                        onDoubleClick = onDoubleTap,
                                    )
                                else Modifier,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // This blank row has the same size and line height as a ruby
                                // reading, so base text lines up across columns in the FlowRow.
                                Text(
                                    text = " ",
                                    fontSize = readingSize,
                                    lineHeight = readingSize,
                                    softWrap = false,
                                    maxLines = 1,
                                    modifier = Modifier.alpha(0f),
                                )
                                Text(
                                    text = token.text,
                                    color = if (isCorrection) glossColor else baseColor,
                                    fontSize = baseSize,
                                    lineHeight = baseSize * 1.15f,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
