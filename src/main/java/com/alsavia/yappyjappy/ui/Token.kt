/*
 * Three kinds of text piece: ruby base with its reading, gloss, or plain.
 */
package com.alsavia.yappyjappy.ui

sealed class Token {
    data class Ruby(val base: String, val reading: String) : Token()
    data class Gloss(val text: String) : Token()
    data class Plain(val text: String) : Token()
}
