/*
 * The platform's HTTP API: JSON over HTTP at a base URL. Request bodies become JSON through the
 * encoders each app registers; an error reply becomes an ApiException carrying the server's
 * message and per-field messages.
 */
package website.orderapp.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class Api(private val baseUrl: String) {
    val json = Json { ignoreUnknownKeys = true }

    /** Typed body → JSON, or null for a body the encoder does not know; the first answer wins. */
    val encoders: MutableList<(Any) -> String?> = mutableListOf()

    fun encode(body: Any): String = encoders.firstNotNullOfOrNull { it(body) }
        ?: throw IllegalArgumentException("No encoder for ${body::class.java.name}")

    /** Sends [body] (JSON) and returns the reply's text; an error status throws [ApiException]. */
    suspend fun call(method: String, path: String, body: String?): String? = withContext(Dispatchers.IO) {
        try {
            val c = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
            c.requestMethod = method
            c.setRequestProperty("Accept", "application/json")
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = c.responseCode
            val text = (if (status < 400) c.inputStream else c.errorStream)?.use { it.readBytes().decodeToString() }
            if (status >= 400) throw ApiException(status, text)
            text
        } catch (e: IOException) {
            throw ApiException(0, "Could not reach OrderApp. Check your connection and try again.")
        }
    }

    /** A call without a body whose JSON reply is decoded as [T]. */
    suspend inline fun <reified T> call(method: String, path: String): T =
        json.decodeFromString(call(method, path, null).orEmpty())
}

/**
 * A failed call: the HTTP [status] (0 when the server was not reached) and what the server sent,
 * either `{"message": …, "fields": {"name": …}}` or plain text.
 */
class ApiException(val status: Int, body: String?) : Exception(body) {
    private val error = runCatching { Json.parseToJsonElement(body!!).jsonObject }.getOrNull()

    override val message: String? = if (error == null) body else error["message"]?.jsonPrimitive?.contentOrNull

    /** The server's message for each field it refused, by field name. */
    val fields: Map<String, String> =
        runCatching { error!!["fields"]!!.jsonObject.mapValues { it.value.jsonPrimitive.content } }.getOrDefault(emptyMap())

    fun fieldError(name: String): String? = fields[name]

    /** What to tell the person: the server's message, else its first field message. */
    val shown: String
        get() = message?.takeIf { it.isNotBlank() } ?: fields.values.firstOrNull()
            ?: "Something went wrong (error $status). Try again."
}
