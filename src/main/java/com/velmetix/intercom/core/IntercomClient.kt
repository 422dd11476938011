/*
 * Keeps one authenticated WebSocket signalling connection open to one of several servers and
 * reports its state and parsed messages to a Listener. Public entry points, timers and socket
 * callbacks all run their work on the shared executor. Every connection attempt captures the
 * current value of a generation counter, and stop, reconnect, kick and auth failure bump it, so
 * callbacks and timers from a superseded socket return without acting. start must be called
 * before anything else has an effect. After a drop, retries back off exponentially, and the
 * heartbeat plus an office-preference probe can force a reconnect.
 */
package com.velmetix.intercom.core

import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.min
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * servers and token are lambdas read again on every connect, so a changed list or token applies
 * from the next attempt.
 */
class IntercomClient(
    private val net: Net,
    private val servers: () -> List<String>,
    private val token: () -> String,
    private val exec: ScheduledExecutorService,
    private val listener: Listener,
) {
    /**
     * WAITING means no socket is open and a backoff retry is scheduled; CONNECTING lasts from
     * choosing a server until the server's hello arrives.
     */
    enum class State { STOPPED, CONNECTING, ONLINE, WAITING }

    interface Listener {
        fun onState(state: State, server: String?, role: String?) {}
        /** Every parsed message, after the type-specific handling. */
        fun onMessage(m: JSONObject) {}
        fun onHello(me: JSONObject, users: JSONArray) {}
        fun onDirectory(users: JSONArray) {}
        fun onIncoming(callId: String, from: String, name: String, video: Boolean) {}
        fun onEnded(callId: String, reason: String) {}
        /** Chat message from another user; `offline` as flagged by the server. */
        fun onChat(msg: JSONObject, offline: Boolean) {}
        fun onLoggedOut(reason: String) {}
    }

    /**
     * These fields are volatile so other threads can read them while the executor writes them.
     */
    @Volatile var state: State = State.STOPPED; private set
    @Volatile var server: String? = null; private set
    @Volatile var role: String? = null; private set   // server-reported, else "office" | "cloud"
    @Volatile var me: JSONObject? = null; private set
    @Volatile var lastRx: Long = 0; private set
    /** callId of the incoming call that is currently ringing, if any. */
    var ringingCallId: String? = null; private set

    private var ws: WebSocket? = null
    /**
     * A callback or timer acts only while gen still equals the value it captured.
     */
    private var gen = 0
    private var running = false
    private var retry = 0
    /**
     * Hosts that answered auth-failed; they are passed to net.choose and cleared when a hello
     * arrives.
     */
    private val rejectedBy = HashSet<String>()
    private var retryTask: ScheduledFuture<*>? = null
    private var hbTask: ScheduledFuture<*>? = null
    private var checkTask: ScheduledFuture<*>? = null

    /**
     * Calling this again while running is a no-op.
     */
    fun start() = run { if (!running) { running = true; connect() } }

    fun stop() = run {
        // Bumping gen makes the closing socket's onClosed return early, so it schedules no retry.
        running = false; gen++
        retryTask?.cancel(false); hbTask?.cancel(false); checkTask?.cancel(false)
        ws?.close(1000, "stop"); ws = null
        setState(State.STOPPED)
    }

    /** `"network-same"` while a call is ringing and we are already ONLINE is ignored. */
    fun reconnectNow(reason: String = "") = run {
        if (!running) return@run
        if (ringingCallId != null && state == State.ONLINE && reason == "network-same") return@run
        // Resetting retry makes the next backoff start at 1s again, and bumping gen before cancel
        // keeps the old socket's onFailure from calling onDrop.
        retry = 0; gen++
        ws?.cancel(); ws = null
        connect()
    }

    /** Watchdog entry point: sends a ping and reconnects if nothing at all is received within 6s;
        any received message counts as proof of liveness. */
    fun checkAlive() = run {
        if (!running) return@run
        val online = state == State.ONLINE && ws != null
        if (online) {
            val sentAt = System.currentTimeMillis()
            send(JSONObject().put("type", "ping"))
            // lastRx < sentAt means no frame at all has arrived since the ping was sent.
            later({ if (running && lastRx < sentAt) reconnectNow("watchdog-timeout") }, 6, TimeUnit.SECONDS)
        } else {
            reconnectNow("watchdog")
        }
    }

    /**
     * This writes straight to the current socket and returns false when there is none.
     */
    fun send(m: JSONObject) = ws?.send(m.toString()) ?: false

    fun reject(callId: String): Unit = run {
        send(JSONObject().put("type", "reject").put("callId", callId))
        if (ringingCallId == callId) ringingCallId = null
    }

    // ---- internals ----

    private fun run(block: () -> Unit) { try { exec.execute(block) } catch (_: RejectedExecutionException) {} }
    private fun later(block: () -> Unit, delay: Long, unit: TimeUnit) = try { exec.schedule(block, delay, unit) } catch (_: RejectedExecutionException) { null }
    private fun fixed(block: () -> Unit, initial: Long, period: Long, unit: TimeUnit) = try { exec.scheduleWithFixedDelay(block, initial, period, unit) } catch (_: RejectedExecutionException) { null }

    private fun setState(s: State) { state = s; listener.onState(s, server, role) }

    private fun connect() {
        if (!running) return
        retryTask?.cancel(false)
        val tok = token()
        // An empty token ends the client with a logout report instead of retrying.
        if (tok.isNullOrEmpty()) { running = false; setState(State.STOPPED); listener.onLoggedOut("no-token"); return }
        setState(State.CONNECTING)
        val myGen = ++gen
        val base = net.choose(servers(), rejectedBy)
        // net.choose may take time, so if stop or another connect ran in the meantime, this
        // attempt is abandoned.
        if (myGen != gen || !running) return
        if (base == null) {
            setState(State.WAITING)
            scheduleRetry()
            return
        }
        server = base
        val req = Request.Builder().url(Net.wsUrl(base)).build()
        ws = net.clientFor(base).newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (myGen != gen) return
                // auth is always the first frame, and the client becomes ONLINE only when a hello
                // reply arrives.
                webSocket.send(JSONObject().put("type", "auth").put("token", tok).toString())
            }
            override fun onMessage(webSocket: WebSocket, text: String) = this@IntercomClient.run {
                if (myGen == gen) handle(webSocket, text)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = this@IntercomClient.run {
                if (myGen == gen) onDrop(code)
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = this@IntercomClient.run {
                // Failures go through the same path as closes, using -1 as the code.
                if (myGen == gen) onDrop(-1)
            }
        })
        // Bound the connect phase: still CONNECTING after 10s means start over. A drop meanwhile
        // left it WAITING on its backoff retry.
        later({ if (myGen == gen && state == State.CONNECTING) reconnectNow("stuck") }, 10, TimeUnit.SECONDS)
    }

    private fun onDrop(code: Int) {
        ws = null
        hbTask?.cancel(false); checkTask?.cancel(false)
        if (!running) return
        // On code 4001 no retry is scheduled and state is left unchanged; a later checkAlive sees
        // ws == null and reconnects.
        if (code == 4001) return
        setState(State.WAITING)
        scheduleRetry()
    }

    private fun scheduleRetry() {
        retryTask?.cancel(false)
        // The delay doubles with each attempt up to a cap: retry 0 gives 1000ms, 3 gives 8000ms,
        // and 5 or more gives 32000ms, coerced down to 30000ms.
        val d = (1000L shl min(retry++, 5)).coerceAtMost(30_000)
        retryTask = later({ connect() }, d, TimeUnit.MILLISECONDS)
    }

    private fun handle(sock: WebSocket, text: String) {
        // lastRx is set before parsing, so even an unparseable frame counts as proof of liveness.
        lastRx = System.currentTimeMillis()
        val m = try { JSONObject(text) } catch (_: Exception) { return }
        when (m.optString("type")) {
            "hello" -> {
                // A successful hello resets the backoff and forgives every host that rejected the
                // token.
                retry = 0; rejectedBy.clear()
                val myRec = m.optJSONObject("me")
                me = myRec
                // Prefer the server's self-reported role; fall back to the Net table.
                role = m.optString("server").takeIf { it.isNotEmpty() }
                    ?: (if (server?.let { net.isOffice(it) } == true) "office" else "cloud")
                setState(State.ONLINE)
                startHeartbeat()
                if (myRec != null) listener.onHello(myRec, m.optJSONArray("users") ?: JSONArray())
            }
            "incoming" -> {
                val id = m.optString("callId"); ringingCallId = id
                // The display name falls back to the from value.
                listener.onIncoming(id, m.optString("from"), m.optString("name", m.optString("from")), m.optBoolean("video"))
            }
            "ended" -> {
                val id = m.optString("callId")
                if (ringingCallId == id) ringingCallId = null
                listener.onEnded(id, m.optString("reason"))
            }
            // Messages from ourselves are neither acknowledged nor reported.
            "chat" -> {
                val c = m.optJSONObject("msg") ?: return
                // If me is still null, null never equals the sender string, so the chat is
                // acknowledged and reported.
                if (me?.optString("ext") != c.optString("from")) {
                    send(JSONObject().put("type", "delivered").put("ids", JSONArray().put(c.optString("id"))))
                    listener.onChat(c, m.optBoolean("offline"))
                }
            }
            "directory" -> listener.onDirectory(m.optJSONArray("users") ?: JSONArray())
            "pong" -> {}   // keepalive reply
            "kicked" -> {
                running = false; gen++; sock.cancel(); ws = null
                setState(State.STOPPED)
                listener.onLoggedOut(m.optString("reason", "kicked"))
            }
            "auth-failed" -> {
                // A rejection by one host: keep trying the other hosts. A token rejected
                // everywhere is the logout signal.
                server?.let { rejectedBy.add(it) }
                gen++; sock.cancel(); ws = null
                // If any host has not rejected the token, connect picks it through net.choose,
                // which excludes rejectedBy.
                val another = servers().firstOrNull { it !in rejectedBy }
                if (another != null) connect() else {
                    running = false; setState(State.STOPPED); listener.onLoggedOut("auth-failed")
                }
            }
        }
        // Every parsed message reaches this call, including kicked and auth-failed, but a chat
        // without a msg object returns before it.
        listener.onMessage(m)
    }

    private fun startHeartbeat() {
        hbTask?.cancel(false)
        // Ping every 25s; if nothing has been received for 70s the socket is treated as dead
        // and replaced.
        hbTask = fixed({
            if (state != State.ONLINE) return@fixed
            // For example, a socket whose last frame arrived 71s ago is replaced instead of being
            // pinged.
            if (System.currentTimeMillis() - lastRx > 70_000) { reconnectNow("silent"); return@fixed }
            send(JSONObject().put("type", "ping"))
        }, 25, 25, TimeUnit.SECONDS)
        // Prefer-office retry: if the first server is an office host we're not on, probe it
        // every 60s and switch back once it answers.
        checkTask?.cancel(false)
        // With an empty server list, no office probe is set up.
        val primary = servers().firstOrNull() ?: return
        if (server != primary && net.isOffice(primary)) {
            checkTask = fixed({
                // The probe uses a 2500ms ping and never switches servers while a call is ringing.
                if (state == State.ONLINE && ringingCallId == null && net.ping(primary, 2500))
                    reconnectNow("prefer-office")
            }, 60, 60, TimeUnit.SECONDS)
        }
    }
}
