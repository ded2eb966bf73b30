package uk.co.elvilio.shared

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.URLEncoder

/** Shared wire-format Json (tolerant parsing). */
val elvilioJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    // Null or invalid values for non-null fields fall back to their declared defaults.
    coerceInputValues = true
    isLenient = true
}

/**
 * The server's HTTP API at [origin]: JSON in, body text out. A non-2xx answer becomes an [ApiException] carrying the
 * server's `error` text, its `code` (such as "stepup_required") and `signed_out`; a failure to reach the server
 * becomes an [OfflineException].
 */
class ElvilioApi(private val http: HttpClient, val origin: String) {
    suspend fun call(method: String, path: String, body: JsonElement? = null, token: String? = null): String {
        val res = send(method, path, body, token)
        val text = res.bodyAsText()
        if (res.status.isSuccess()) return text
        val err = runCatching { elvilioJson.parseToJsonElement(text).jsonObject }.getOrNull()
        throw ApiException(
            res.status.value,
            err?.get("error")?.jsonPrimitive?.contentOrNull ?: res.status.description.ifEmpty { "HTTP ${res.status.value}" },
            err?.get("code")?.jsonPrimitive?.contentOrNull,
            err?.get("signed_out")?.jsonPrimitive?.booleanOrNull ?: false,
        )
    }

    /** The bytes at [path] (a brand logo), fetched without a token. */
    suspend fun picture(path: String): ByteArray {
        val res = send("GET", path, null, null)
        if (!res.status.isSuccess()) throw ApiException(res.status.value, "The picture couldn't be loaded.")
        return res.bodyAsBytes()
    }

    private suspend fun send(method: String, path: String, body: JsonElement?, token: String?): HttpResponse = try {
        http.request(origin + path) {
            this.method = HttpMethod.parse(method)
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            if (body != null) {
                contentType(ContentType.Application.Json)
                setBody(body.toString())
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: IOException) {
        throw OfflineException(e)
    }

    companion object {
        /** [s] URL-encoded, for a path segment or a query value. */
        fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

        /** [path] scoped to [site] when there is one. */
        fun sitePath(path: String, site: Int?): String =
            if (site == null) path else path + (if ('?' in path) "&" else "?") + "site=$site"
    }
}
