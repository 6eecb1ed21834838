/*
 * Builds a provider-specific JSON request, posts it over HttpURLConnection and turns the
 * server-sent-event reply into a flow of text chunks; it can also fetch a provider's model ids.
 * Both stream and listModels go through open, which joins the base address with a path and adds
 * that provider's key header. Both then call checkStatus, which turns any non-2xx reply into an
 * IOException carrying the server's error.message when one can be parsed. The obj and string
 * helpers return null instead of throwing when a key is missing or holds the wrong JSON shape.
 */
package com.alsavia.yappyjappy.net

import com.alsavia.yappyjappy.data.AppJson
import com.alsavia.yappyjappy.data.ChatMessage
import com.alsavia.yappyjappy.data.Provider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Streams chat replies from, and lists the models of, the three providers' HTTP APIs. */
object ChatClient {
    /** JVM system property that points all three providers at another base address. */
    const val BASE_URL_PROPERTY = "yappy.apiBase"

    /**
     * The property is read on every call, so setting it at runtime affects the next request. The
     * trailing slash is trimmed so a base ending in "/" joins "/v1/models" with one slash, not
     * two.
     */
    private fun base(provider: Provider): String = System.getProperty(BASE_URL_PROPERTY)?.trimEnd('/')
        ?: when (provider) {
            Provider.ANTHROPIC -> "https://api.anthropic.com"
            Provider.OPENAI -> "https://api.openai.com"
            Provider.GEMINI -> "https://generativelanguage.googleapis.com"
        }

    /** The reply as text chunks in the order they arrive. Errors are thrown with the server's message. */
    fun stream(
        provider: Provider,
        apiKey: String,
        model: String,
        systemPrompt: String,
        history: List<ChatMessage>,
    ): Flow<String> = flow {
        // Each provider gets its own body shape. ANTHROPIC takes the system prompt as a top-level
        // field and caps output at 1024 tokens. OPENAI sends it as a first message with role
        // system. GEMINI sends it as systemInstruction, and its model id goes in the URL rather
        // than the body.
        val body = buildJsonObject {
            when (provider) {
                Provider.ANTHROPIC -> {
                    put("model", model)
                    put("max_tokens", 1024)
                    put("stream", true)
                    put("system", systemPrompt)
                    putJsonArray("messages") {
                        history.forEach { m -> addJsonObject { put("role", m.role); put("content", m.text) } }
                    }
                }
                Provider.OPENAI -> {
                    put("model", model)
                    put("stream", true)
                    putJsonArray("messages") {
                        addJsonObject { put("role", "system"); put("content", systemPrompt) }
                        history.forEach { m -> addJsonObject { put("role", m.role); put("content", m.text) } }
                    }
                }
                Provider.GEMINI -> {
                    putJsonObject("systemInstruction") {
                        putJsonArray("parts") { addJsonObject { put("text", systemPrompt) } }
                    }
                    putJsonArray("contents") {
                        history.forEach { m ->
                            addJsonObject {
                                // GEMINI's roles are model and user, so assistant maps to model
                                // and every other role value becomes user.
                                put("role", if (m.role == "assistant") "model" else "user")
                                putJsonArray("parts") { addJsonObject { put("text", m.text) } }
                            }
                        }
                    }
                }
            }
        }
        val path = when (provider) {
            Provider.ANTHROPIC -> "/v1/messages"
            Provider.OPENAI -> "/v1/chat/completions"
            // Only this path carries the model id; alt=sse selects the server-sent-event form that
            // the data: loop below reads.
            Provider.GEMINI -> "/v1beta/models/$model:streamGenerateContent?alt=sse"
        }
        // The blocking calls below run on the IO dispatcher because of the trailing flowOn, while
        // the collector keeps its own context. The connection is opened before try, so disconnect
        // in finally always has a connection to close.
        val conn = open(provider, apiKey, path)
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "text/event-stream")
            // The body must be written before checkStatus, since reading responseCode sends the
            // request. Kotlin's toByteArray encodes the text as UTF-8.
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            checkStatus(conn)
            conn.inputStream.bufferedReader().use { reader ->
                while (true) {
                    // A closed stream ends the loop; event:, id: and blank separator lines are
                    // skipped, so only data: lines are read.
                    val line = reader.readLine() ?: break
                    if (!line.startsWith("data:")) continue
                    val data = line.removePrefix("data:").trim()
                    // "[DONE]" stops reading at once; otherwise the loop runs until the server
                    // closes the stream.
                    if (data == "[DONE]") break
                    if (data.isEmpty()) continue
                    // A data payload that is not a JSON object makes this line throw, which ends
                    // the flow with that exception.
                    val event = AppJson.parseToJsonElement(data).jsonObject
                    // An error sent inside a 2xx stream is thrown the same way as a failed status.
                    event.errorMessage()?.let { throw IOException(it) }
                    // Example: the ANTHROPIC event
                    // {"type":"content_block_delta","delta":{"text":"こん"}} yields "こん", and other
                    // event types yield null. GEMINI joins every part of the first candidate, so
                    // parts "a" and "b" give "ab".
                    val text = when (provider) {
                        Provider.ANTHROPIC ->
                            if (event.string("type") == "content_block_delta") event.obj("delta")?.string("text") else null
                        Provider.OPENAI ->
                            event["choices"]?.jsonArray?.firstOrNull()?.jsonObject?.obj("delta")?.string("content")
                        Provider.GEMINI ->
                            event["candidates"]?.jsonArray?.firstOrNull()?.jsonObject?.obj("content")
                                ?.get("parts")?.jsonArray?.joinToString("") { it.jsonObject.string("text") ?: "" }
                    }
                    // Null and empty chunks are dropped, so collectors only receive text.
                    if (!text.isNullOrEmpty()) emit(text)
                }
            }
        } finally {
            conn.disconnect()
        }
    }.flowOn(Dispatchers.IO)

    /** The provider's model ids, or an empty list when the call fails. */
    suspend fun listModels(provider: Provider, apiKey: String): List<String> = withContext(Dispatchers.IO) {
        // runCatching turns any thrown failure into an empty list. That includes a network error,
        // a non-2xx status, or a missing models or data array (the !! throws).
        runCatching {
            val path = if (provider == Provider.GEMINI) "/v1beta/models" else "/v1/models"
            val conn = open(provider, apiKey, path)
            try {
                checkStatus(conn)
                val json = AppJson.parseToJsonElement(conn.inputStream.bufferedReader().use { it.readText() }).jsonObject
                if (provider == Provider.GEMINI) {
                    // GEMINI names have the form models/<id>; stripping the prefix leaves bare ids
                    // that fit the streamGenerateContent path.
                    json["models"]!!.jsonArray.mapNotNull { it.jsonObject.string("name")?.removePrefix("models/") }
                } else {
                    // Entries without a string id are skipped by mapNotNull.
                    json["data"]!!.jsonArray.mapNotNull { it.jsonObject.string("id") }
                }
            } finally {
                conn.disconnect()
            }
        }.getOrDefault(emptyList())
    }

    private fun open(provider: Provider, apiKey: String, path: String): HttpURLConnection {
        val conn = URL(base(provider) + path).openConnection() as HttpURLConnection
        // 15 s to connect and 60 s per read; a stream that stays silent longer than a minute fails
        // with a timeout.
        conn.connectTimeout = 15_000
        conn.readTimeout = 60_000
        when (provider) {
            Provider.ANTHROPIC -> {
                conn.setRequestProperty("x-api-key", apiKey)
                // A fixed API version header is sent with every ANTHROPIC request.
                conn.setRequestProperty("anthropic-version", "2023-06-01")
            }
            Provider.OPENAI -> conn.setRequestProperty("Authorization", "Bearer $apiKey")
            Provider.GEMINI -> conn.setRequestProperty("x-goog-api-key", apiKey)
        }
        return conn
    }

    /** Throws the server's error message (or the status) for a reply that is not 2xx. */
    private fun checkStatus(conn: HttpURLConnection) {
        val code = conn.responseCode
        if (code in 200..299) return
        // When errorStream is null, the text is empty and parsing fails inside runCatching, so the
        // status line is used instead, e.g. "HTTP 401 Unauthorized". trim drops the trailing space
        // when responseMessage is null.
        val text = conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
        val message = runCatching { AppJson.parseToJsonElement(text).jsonObject.errorMessage() }.getOrNull()
        throw IOException(message ?: "HTTP $code ${conn.responseMessage.orEmpty()}".trim())
    }

    /** All three providers put an error's text at error.message. */
    private fun JsonObject.errorMessage(): String? = obj("error")?.string("message")

    /**
     * A safe cast, so a value that is missing or not an object gives null instead of the exception
     * jsonObject would throw.
     */
    private fun JsonObject.obj(key: String): JsonObject? = (this[key] as? JsonObject)

    /**
     * jsonPrimitive throws for arrays and objects; runCatching turns that into null.
     */
    private fun JsonObject.string(key: String): String? =
        this[key]?.let { runCatching { it.jsonPrimitive.content }.getOrNull() }
}
