// Stand-in for the outside authentication server the app talks to, which cannot be reached here.
// Serves /regist, /auth and /auth2 on 127.0.0.1 with url-encoded forms in and JSON out, checking
// SHA256withRSA signatures over the one-time passes it issues.
package com.dradavo.plusauth2.stubs

import com.beust.klaxon.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

class PlusAuthServer(requestedPort: Int = 0) {
    private data class Account(val uuid: String, val userd: String)
    private class Session(val account: Account, val pass: String)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0)
    private val random = SecureRandom()
    private val lock = Any()
    private val issuedPasses = HashMap<String, MutableSet<String>>() // USERD -> unused registration passes
    private val keys = HashMap<Account, PublicKey>()
    private val sessions = HashMap<String, Session>() // session id -> pending auth2 challenge

    /** PERIOD returned by a successful /auth2, in seconds. */
    @Volatile var period: Int = 600

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/regist") { respond(it) { form -> regist(form) } }
        server.createContext("/auth2") { ex -> respond(ex) { form -> auth2(form, sessionId(ex)) } }
        server.createContext("/auth") { ex -> respond(ex) { form -> auth(form, ex) } }
    }

    fun start(): PlusAuthServer = apply { server.start() }

    fun stop() = server.stop(0)

    /** The text of a registration QR code for this user; its PASS can be used once. */
    fun registrationQr(name: String, userd: String): String {
        val pass = newToken()
        synchronized(lock) { issuedPasses.getOrPut(userd) { HashSet() } += pass }
        return json("NAME" to name, "USERD" to userd, "PASS" to pass, "URL" to "$baseUrl/regist")
    }

    private fun regist(form: Map<String, String>): String {
        val userd = form["USERD"]
        val uuid = form["UUID"]
        val key = form["PUBKEY"]?.let { runCatching { decodeKey(it) }.getOrNull() }
        if (userd == null || uuid == null || key == null) return json("RTN" to 1)
        val secpass = form["SECPASS"] ?: return json("RTN" to 1)
        val passes = issuedPasses[userd] ?: return json("RTN" to 1)
        val pass = passes.firstOrNull { verifies(key, it, secpass) } ?: return json("RTN" to 1)
        passes -= pass
        keys[Account(uuid, userd)] = key
        return json("RTN" to 0, "URL" to "$baseUrl/auth")
    }

    private fun auth(form: Map<String, String>, exchange: HttpExchange): String {
        val account = Account(form["UUID"] ?: "", form["USERD"] ?: "")
        if (form["MODE"] == "RESET") {
            sessions.values.removeIf { it.account == account }
            return json("RTN" to 0)
        }
        if (account !in keys) return json("RTN" to 2)
        val sessionId = newToken()
        val pass = newToken()
        sessions[sessionId] = Session(account, pass)
        exchange.responseHeaders.add("Set-Cookie", "$SESSION_COOKIE=$sessionId; Path=/")
        return json("PASS" to pass, "URL" to "$baseUrl/auth2")
    }

    private fun auth2(form: Map<String, String>, sessionId: String?): String {
        // A challenge is answered once, right or wrong.
        val session = sessionId?.let { sessions.remove(it) } ?: return json("RTN" to 1)
        val account = Account(form["UUID"] ?: "", form["USERD"] ?: "")
        val key = keys[account]
        if (account != session.account || key == null) return json("RTN" to 1)
        if (!verifies(key, session.pass, form["SECPASS"] ?: "")) return json("RTN" to 1)
        return json("RTN" to 0, "PERIOD" to period)
    }

    private fun respond(exchange: HttpExchange, handler: (Map<String, String>) -> String) {
        try {
            if (exchange.requestMethod != "POST") {
                exchange.sendResponseHeaders(405, -1)
                return
            }
            val form = parseForm(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            val body = synchronized(lock) { handler(form) }.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
        } finally {
            exchange.close()
        }
    }

    private fun sessionId(exchange: HttpExchange): String? =
        exchange.requestHeaders["Cookie"].orEmpty()
            .flatMap { it.split(';') }
            .map { it.trim() }
            .firstOrNull { it.startsWith("$SESSION_COOKIE=") }
            ?.substringAfter('=')

    private fun verifies(key: PublicKey, pass: String, b64sig: String): Boolean = runCatching {
        val signature = Signature.getInstance("SHA256withRSA")
        signature.initVerify(key)
        signature.update(pass.toByteArray(Charsets.UTF_8))
        signature.verify(Base64.getDecoder().decode(b64sig))
    }.getOrDefault(false)

    private fun decodeKey(b64: String): PublicKey =
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(b64)))

    private fun newToken(): String {
        val bytes = ByteArray(16).also(random::nextBytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    companion object {
        const val SESSION_COOKIE = "PASESSION"

        private fun json(vararg fields: Pair<String, Any>): String =
            JsonObject(linkedMapOf<String, Any?>(*fields)).toJsonString()

        private fun parseForm(body: String): Map<String, String> =
            body.split('&').filter { it.isNotEmpty() }.associate { field ->
                val name = field.substringBefore('=')
                val value = field.substringAfter('=', "")
                URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
            }

        /** Runs the server on 127.0.0.1. Arguments: port (default 8080), site name, user id. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = PlusAuthServer(args.getOrNull(0)?.toInt() ?: 8080).start()
            val qr = server.registrationQr(args.getOrNull(1) ?: "Example site", args.getOrNull(2) ?: "user1")
            println("Authentication server stand-in listening on ${server.baseUrl}")
            println("Registration QR text:")
            println(qr)
        }
    }
}
