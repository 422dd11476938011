/*
 * The app's event bus. The service posts its connection state as Event.Conn; lastConn keeps the
 * latest, and listeners run on the main thread.
 */
package com.velmetix.intercom

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

object Bus {
    sealed class Event {
        /** state is "online", "waiting", "stopped" or "connecting"; role and ext come from hello. */
        data class Conn(val state: String, val role: String?, val ext: String?, val server: String?) : Event()
    }

    private val listeners = CopyOnWriteArrayList<(Event) -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    @Volatile var lastConn: Event.Conn? = null
        private set

    fun add(l: (Event) -> Unit) { listeners.add(l) }
    fun remove(l: (Event) -> Unit) { listeners.remove(l) }

    fun post(e: Event) {
        if (e is Event.Conn) lastConn = e
        main.post { listeners.forEach { it(e) } }
    }
}
