/*
 * Stand-in for the intercom server, which is outside this project. It answers /api/ping, serves a
 * plain page at / in place of the web client, runs the signalling WebSocket at /ws (auth from
 * users.json, hello, auth-failed, ping/pong, call and chat routing between connected users,
 * directory, a second login kicking the first) and the update endpoints for the APK it is given
 * (size and SHA-256 computed from the file, Range honoured). With tls it speaks HTTPS with a
 * certificate for localhost issued by the office CA in office-ca.pem, whose key lives only here.
 */
package stubs

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class IntercomServer(
    private val role: String,
    tls: Boolean,
    private val apk: File? = null,
    private val apkCode: Int = 0,
    private val apkVersion: String = "",
) : AutoCloseable {
    private class User(val ext: String, val name: String, val token: String)
    private class Call(val id: String, val caller: String, val callee: String)

    private val users = JSONArray(File(dir, "users.json").readText()).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.map { User(it.getString("ext"), it.getString("name"), it.getString("token")) }
    }
    private val sockets = ConcurrentHashMap.newKeySet<WebSocket>()
    private val online = ConcurrentHashMap<String, WebSocket>()
    private val calls = ConcurrentHashMap<String, Call>()
    private val queued = ConcurrentHashMap<String, MutableList<JSONObject>>()
    private val ids = AtomicInteger()
    private val server = MockWebServer()

    init {
        if (tls) {
            val ca = HeldCertificate.decode(File(dir, "office-ca.pem").readText())
            val leaf = HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost")
                .signedBy(ca).build()
            server.useHttps(HandshakeCertificates.Builder().heldCertificate(leaf, ca.certificate).build().sslSocketFactory(), false)
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        server.start()
    }

    val origin: String get() = server.url("/").toString().trimEnd('/')

    override fun close() { sockets.forEach { it.close(1001, "shutdown") }; server.shutdown() }

    private fun json(o: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(o.toString())

    private fun route(r: RecordedRequest): MockResponse = when (r.requestUrl?.encodedPath) {
        "/api/ping" -> json(JSONObject().put("app", "samrat-intercom"))
        "/" -> MockResponse().setHeader("Content-Type", "text/html")
            .setBody("<!doctype html><title>Samrat Intercom</title><form id=loginForm></form><button id=logoutBtn>Log out</button>")
        "/ws" -> MockResponse().withWebSocketUpgrade(Session())
        "/app/manifest.json" -> apk?.let {
            json(JSONObject().put("platforms", JSONObject().put("android", JSONObject()
                .put("url", "/app/android/app.apk").put("sha256", sha256(it.readBytes())).put("size", it.length())
                .put("versionCode", apkCode).put("version", apkVersion).put("notes", "Build $apkVersion"))))
        } ?: MockResponse().setResponseCode(404)
        "/app/android/latest.json" -> apk?.let {
            json(JSONObject().put("versionCode", apkCode).put("versionName", apkVersion).put("apkUrl", "$origin/app/android/app.apk")
                .put("sha256", sha256(it.readBytes())).put("size", it.length()))
        } ?: MockResponse().setResponseCode(404)
        "/app/android/app.apk" -> apk?.readBytes()?.let { bytes ->
            val from = r.getHeader("Range")?.let { Regex("bytes=(\\d+)-").find(it)?.groupValues?.get(1)?.toIntOrNull() }
            if (from != null && from < bytes.size)
                MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
                    .setBody(Buffer().write(bytes, from, bytes.size - from))
            else MockResponse().setBody(Buffer().write(bytes))
        } ?: MockResponse().setResponseCode(404)
        else -> MockResponse().setResponseCode(404)
    }

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    private fun directory() = JSONArray().apply {
        users.forEach { put(JSONObject().put("ext", it.ext).put("name", it.name).put("online", online.containsKey(it.ext))) }
    }

    private fun send(ext: String, m: JSONObject) = online[ext]?.send(m.toString()) ?: false

    private fun broadcastDirectory(except: String) =
        online.keys.filter { it != except }.forEach { send(it, JSONObject().put("type", "directory").put("users", directory())) }

    /** One client connection; it acts only after a valid auth. */
    private inner class Session : WebSocketListener() {
        var user: User? = null

        override fun onOpen(webSocket: WebSocket, response: Response) { sockets.add(webSocket) }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = JSONObject(text)
            val u = user
            if (u == null) {
                if (m.optString("type") != "auth") return
                val found = users.firstOrNull { it.token == m.optString("token") }
                if (found == null) { webSocket.send(JSONObject().put("type", "auth-failed").toString()); return }
                user = found
                online.put(found.ext, webSocket)?.let { old ->
                    old.send(JSONObject().put("type", "kicked").put("reason", "logged-in-elsewhere").toString())
                    old.close(1000, "kicked")
                }
                webSocket.send(JSONObject().put("type", "hello").put("server", role)
                    .put("me", JSONObject().put("ext", found.ext).put("name", found.name)).put("users", directory()).toString())
                queued.remove(found.ext)?.forEach { webSocket.send(JSONObject().put("type", "chat").put("msg", it).put("offline", true).toString()) }
                broadcastDirectory(found.ext)
                return
            }
            when (m.optString("type")) {
                "ping" -> webSocket.send(JSONObject().put("type", "pong").toString())
                "call" -> {
                    val to = m.optString("to")
                    val call = Call("c" + ids.incrementAndGet(), u.ext, to)
                    if (!online.containsKey(to)) {
                        webSocket.send(JSONObject().put("type", "ended").put("callId", call.id).put("reason", "offline").toString())
                    } else {
                        calls[call.id] = call
                        webSocket.send(JSONObject().put("type", "calling").put("callId", call.id).toString())
                        send(to, JSONObject().put("type", "incoming").put("callId", call.id).put("from", u.ext)
                            .put("name", u.name).put("video", m.optBoolean("video")))
                    }
                }
                "reject", "hangup" -> calls.remove(m.optString("callId"))?.let { c ->
                    val other = if (u.ext == c.caller) c.callee else c.caller
                    send(other, JSONObject().put("type", "ended").put("callId", c.id).put("reason", if (m.optString("type") == "reject") "rejected" else "hangup"))
                }
                "chat" -> {
                    val to = m.optString("to")
                    val msg = JSONObject().put("id", "m" + ids.incrementAndGet()).put("from", u.ext).put("name", u.name)
                        .put("to", to).put("text", m.optString("text")).put("ts", System.currentTimeMillis())
                    if (!send(to, JSONObject().put("type", "chat").put("msg", msg).put("offline", false)))
                        queued.getOrPut(to) { mutableListOf() }.add(msg)
                }
                "delivered" -> {}
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(webSocket: WebSocket) {
            sockets.remove(webSocket)
            val u = user ?: return
            if (online.remove(u.ext, webSocket)) broadcastDirectory(u.ext)
        }
    }

    companion object {
        /** This folder, found from the working directory (the project root under Maven). */
        val dir = File("stubs")

        /** A user's token from users.json. */
        fun token(ext: String): String = JSONArray(File(dir, "users.json").readText()).let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("ext") == ext }.getString("token")
        }
    }
}
