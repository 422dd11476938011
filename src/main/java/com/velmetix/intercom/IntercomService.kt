/*
 * The foreground service that keeps one IntercomClient connected over Config.SERVERS with the
 * saved token. It publishes each state change on Bus, rings for incoming calls, posts missed-call
 * and chat notifications, stops itself when logged out, reconnects when the network changes and
 * keeps the watchdog alarm going. Actions: "check" (liveness check), "reconnect" and "decline".
 */
package com.velmetix.intercom

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.velmetix.intercom.core.IntercomClient
import java.util.concurrent.Executors
import org.json.JSONObject

class IntercomService : Service(), IntercomClient.Listener {
    lateinit var client: IntercomClient
        private set
    @Volatile private var pageCall = false
    /** The call shown on the ringing notification, with its caller's name. */
    @Volatile private var ringing: Pair<String, String>? = null
    private val exec = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "intercom-client") }
    private val main = Handler(Looper.getMainLooper())
    private var lastNet: Network? = null
    private val netCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(n: Network) {
            val first = lastNet == null
            val same = n == lastNet
            lastNet = n
            if (!first) client.reconnectNow(if (same) "network-same" else "network-change")
        }
    }

    fun isBusy() = client.ringingCallId != null || ringing != null || pageCall

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        startForeground(Notifs.ID_SERVICE, Notifs.service(this, getString(R.string.status_connecting)))
        client = IntercomClient((application as App).net, { Config.SERVERS }, { Prefs.token ?: "" }, exec, this)
        client.start()
        try { getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(netCallback) } catch (_: Exception) {}
        getSystemService(AlarmManager::class.java).setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, watchdog(this))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "check" -> client.checkAlive()
            "reconnect" -> client.reconnectNow("manual")
            "decline" -> intent.getStringExtra("callId")?.let { decline(it) }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        instance = null
        try { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(netCallback) } catch (_: Exception) {}
        client.stop()
        exec.shutdown()
        super.onDestroy()
    }

    /** Decline: the server ends the call for the caller. */
    fun decline(callId: String) {
        if (ringing?.first == callId) { ringing = null; Notifs.cancelCall(this) }
        client.reject(callId)
    }

    /** Answered from the call screen or notification: the page takes the call over. */
    fun answered(callId: String) {
        if (ringing?.first == callId) { ringing = null; Notifs.cancelCall(this) }
    }

    /** The page's call state ("" when none); an active call in the page was answered there. */
    fun pageState(callState: String) {
        pageCall = callState.isNotEmpty()
        if (callState == "active") ringing?.let { answered(it.first) }
    }

    // ---- IntercomClient.Listener ----

    override fun onState(state: IntercomClient.State, server: String?, role: String?) {
        Bus.post(Bus.Event.Conn(state.name.lowercase(), role, client.me?.optString("ext")?.takeIf { it.isNotEmpty() }, server))
        val text = when (state) {
            IntercomClient.State.ONLINE -> getString(if (role == "office") R.string.status_online_office else R.string.status_online_cloud)
            IntercomClient.State.WAITING -> getString(R.string.status_waiting)
            IntercomClient.State.STOPPED -> getString(R.string.status_stopped)
            IntercomClient.State.CONNECTING -> getString(R.string.status_connecting)
        }
        Notifs.updateService(this, text)
    }

    override fun onIncoming(callId: String, from: String, name: String, video: Boolean) {
        ringing = callId to name
        Notifs.incoming(this, callId, from, name, video)
    }

    override fun onEnded(callId: String, reason: String) {
        val r = ringing
        if (r?.first != callId) return
        ringing = null
        Notifs.cancelCall(this)
        main.post { IncomingCallActivity.dismiss(callId) }
        Notifs.missed(this, r.second)
    }

    override fun onChat(msg: JSONObject, offline: Boolean) {
        val from = msg.optString("from")
        Notifs.chat(this, from, msg.optString("name").ifEmpty { from }, msg.optString("text"))
    }

    override fun onLoggedOut(reason: String) {
        Notifs.loggedOut(this)
        getSystemService(AlarmManager::class.java).cancel(watchdog(this))
        main.post { stopSelf() }
    }

    companion object {
        @Volatile var instance: IntercomService? = null
            private set

        fun start(ctx: Context, action: String? = null) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, IntercomService::class.java).setAction(action))
        }

        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, IntercomService::class.java)) }

        private fun watchdog(ctx: Context) = PendingIntent.getBroadcast(ctx, 0,
            Intent(ctx, WatchdogReceiver::class.java).setAction("check"), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
