/*
 * Stand-in for the notes API and its sign-in service, for the tests and AppRun: it issues tokens
 * and answers each note with its audio read as text, and reversed as the reply's audio.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

class NotesApiServer : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val accessTokens = mutableSetOf<String>()
    private val refreshTokens = mutableSetOf<String>()
    val url = "http://${server.address.address.hostAddress}:${server.address.port}"

    init {
        server.createContext("/login") { ex ->
            val tokens = "access_token=${token(accessTokens)}&refresh_token=${token(refreshTokens)}&expires_in=3600"
            ex.responseHeaders.add("Location", ex.requestURI.query.substringAfter("redirect_uri=") + "?" + tokens)
            send(ex, 302, null)
        }
        server.createContext("/token") { ex ->
            if (body(ex).getString("refresh_token") !in refreshTokens) return@createContext send(ex, 401, null)
            send(ex, 200, JSONObject().put("access_token", token(accessTokens)).put("expires_in", 3600))
        }
        server.createContext("/note") { ex ->
            val audio = Base64.getDecoder().decode(body(ex).getString("audio"))
            if (ex.requestHeaders.getFirst("Authorization").removePrefix("Bearer ") !in accessTokens) {
                return@createContext send(ex, 401, null)
            }
            val answer = JSONObject().put("title", "Nota de ${audio.size} bytes").put("reply", String(audio).trim())
            send(ex, 200, answer.put("audio", Base64.getEncoder().encodeToString(audio.reversedArray())))
        }
        server.start()
    }

    /** The next note gets a 401. */
    fun revokeAccessTokens() = accessTokens.clear()

    override fun close() = server.stop(0)

    private fun token(known: MutableSet<String>) = UUID.randomUUID().toString().also { known += it }

    private fun body(ex: HttpExchange) = JSONObject(String(ex.requestBody.readAllBytes()))

    private fun send(ex: HttpExchange, code: Int, json: JSONObject?) {
        val bytes = json?.toString()?.toByteArray()
        ex.sendResponseHeaders(code, bytes?.size?.toLong() ?: -1)
        ex.responseBody.use { it.write(bytes ?: byteArrayOf()) }
    }
}
