/*
 * Sends a recording as base64 inside JSON to the note endpoint with a bearer token and parses the
 * title, reply text and optional audio from the response. uploadNote gets a token from Auth and
 * posts once. Only on a 401 does it refresh and post the same body again, and every other failure
 * returns null. post reports 401 separately from other errors so that the caller can tell the two
 * apart.
 */
package com.calvalio.notes

import android.content.Context
import android.util.Base64
import java.io.File
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Sube una grabación a la API de notas y devuelve la respuesta.
 */
object Uploader {

    /**
     * audioBase64 is null when the response has no audio field or an empty one.
     */
    class Result(val title: String, val reply: String, val audioBase64: String?)

    /** Base de la API; la cambia la propiedad notes.api. */
    fun apiBase(): String = System.getProperty("notes.api", "https://notes-api.example")

    fun uploadNote(context: Context, audioFile: File): Result? {
        /**
         * Without a valid token no request is sent.
         */
        val token = Auth.validAccessToken(context) ?: return null
        val body = buildBody(audioFile)

        /**
         * The body is built once and reused for the retry, so the file is read only once.
         */
        val first = post(body, token)
        if (first.result != null) return first.result
        /**
         * Non-401 HTTP errors and exceptions are not retried.
         */
        if (!first.unauthorized) return null

        // Token rechazado: refrescarlo y reintentar UNA vez.
        if (!Auth.refresh(context)) return null
        val newToken = Auth.validAccessToken(context) ?: return null
        /**
         * A second 401 or any other failure here gives a null result, so there is at most one
         * retry.
         */
        return post(body, newToken).result
    }

    private fun buildBody(audioFile: File): String =
        JSONObject().apply {
            // The whole file is loaded into memory, and NO_WRAP keeps the base64 free of line
            // breaks inside the JSON string.
            put("audio", Base64.encodeToString(audioFile.readBytes(), Base64.NO_WRAP))
            put("content_type", "audio/mp4")
            put("respond", true) // pedir también la respuesta
        }.toString()

    private class PostResult(val result: Result?, val unauthorized: Boolean)

    private fun post(body: String, token: String): PostResult {
        // apiBase is read on every post, so a changed property applies to the next request.
        val conn = URL(apiBase() + "/note").openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $token")
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }

            val code = conn.responseCode
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) return PostResult(null, unauthorized = true)
            if (code !in 200..299) return PostResult(null, unauthorized = false)

            val reply = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(reply)
            PostResult(
                Result(
                    title = json.optString("title", "Nota"),
                    reply = json.optString("reply", ""),
                    audioBase64 = json.optString("audio", "").ifEmpty { null },
                ),
                unauthorized = false,
            )
        } catch (e: Exception) {
            // IO errors and malformed JSON land here and count as not unauthorized, so uploadNote
            // does not retry them.
            PostResult(null, unauthorized = false)
        } finally {
            // The finally block runs on every path, including the early returns for 401 and other
            // non-2xx codes.
            conn.disconnect()
        }
    }
}
