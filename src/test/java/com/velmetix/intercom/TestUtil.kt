package com.velmetix.intercom

import android.os.Looper
import com.velmetix.intercom.core.Net
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until cond holds, for up to 15 s. */
fun waitFor(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Points Config at the given origins. */
fun useServers(vararg origins: String) { System.setProperty("intercom.servers", origins.joinToString(",")) }

/** Another user's client on the stand-in server, logged in with token. */
class Peer(origin: String, token: String) : WebSocketListener() {
    private val frames = LinkedBlockingQueue<JSONObject>()
    private val ws: WebSocket = OkHttpClient().newWebSocket(Request.Builder().url(Net.wsUrl(origin)).build(), this)

    init { send(JSONObject().put("type", "auth").put("token", token)) }

    override fun onMessage(webSocket: WebSocket, text: String) { frames.add(JSONObject(text)) }

    fun send(m: JSONObject) = ws.send(m.toString())

    /** The next frame of that type, skipping others. */
    fun next(type: String): JSONObject {
        while (true) {
            val f = frames.poll(15, TimeUnit.SECONDS) ?: error("no $type frame")
            if (f.optString("type") == type) return f
        }
    }

    fun close() = ws.close(1000, null)
}
