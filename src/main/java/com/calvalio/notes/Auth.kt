/*
 * Stores the API's access token, refresh token and expiry in a private preferences file, filled
 * from the browser sign-in's redirect or by a refresh. validAccessToken hands out the stored token
 * until its expiry and then refreshes once. signIn only opens the browser; the tokens arrive
 * later, when the redirect URI reaches handleRedirect.
 */
package com.calvalio.notes

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Tokens de la API. El login abre el navegador, que vuelve por calvalio-notes://auth. */
object Auth {

    private fun prefs(context: Context) = context.getSharedPreferences("auth", Context.MODE_PRIVATE)

    /**
     * Checks presence only, not expiry, so an expired session still counts as signed in.
     */
    fun isSignedIn(context: Context) = prefs(context).contains("access_token")

    /** The access token while unexpired; once expired, one refresh and the new token; else null. */
    fun validAccessToken(context: Context): String? {
        val token = prefs(context).getString("access_token", null) ?: return null
        // A missing expires_at reads as 0, which is always in the past, so the token is refreshed.
        if (System.currentTimeMillis() < prefs(context).getLong("expires_at", 0)) return token
        // store uses apply(), which updates the in-memory preferences at once, so this re-read
        // sees the token that refresh just saved.
        return if (refresh(context)) prefs(context).getString("access_token", null) else null
    }

    /** Swaps the refresh token for a new access token; false on any failure. */
    fun refresh(context: Context): Boolean {
        val refreshToken = prefs(context).getString("refresh_token", null) ?: return false
        val conn = URL(Uploader.apiBase() + "/token").openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            OutputStreamWriter(conn.outputStream).use { it.write(JSONObject().put("refresh_token", refreshToken).toString()) }
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            store(context, json.getString("access_token"), refreshToken, json.getLong("expires_in"))
            true
        } catch (e: Exception) {
            // A non-2xx status throws on inputStream.
            false
        } finally {
            conn.disconnect()
        }
    }

    fun signIn(context: Context) =
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Uploader.apiBase() + "/login?redirect_uri=calvalio-notes://auth")))

    fun handleRedirect(context: Context, uri: Uri) {
        val q = uri::getQueryParameter
        // If either token is absent, the early return leaves the stored tokens untouched. A
        // missing or non-numeric expires_in gives 0, so the token counts as expired at once.
        store(context, q("access_token") ?: return, q("refresh_token") ?: return, q("expires_in")?.toLongOrNull() ?: 0)
    }

    fun signOut(context: Context) = prefs(context).edit().clear().apply()

    private fun store(context: Context, access: String, refresh: String, expiresIn: Long) =
        prefs(context).edit()
            .putString("access_token", access)
            .putString("refresh_token", refresh)
            .putLong("expires_at", System.currentTimeMillis() + expiresIn * 1000)
            .apply()
}
