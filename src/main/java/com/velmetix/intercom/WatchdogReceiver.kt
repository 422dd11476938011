/*
 * Keeps the service alive: it starts the service when no instance exists, and otherwise asks the
 * running one to check its connection.
 */
package com.velmetix.intercom

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Starts the service when it isn't running; otherwise asks it for a liveness check. */
class WatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val svc = IntercomService.instance
        if (svc != null) {                       // alive: just run a liveness check
            // Sends a "check" start request; if that call throws, the check runs directly on the
            // live instance's client instead.
            try { ctx.startService(Intent(ctx, IntercomService::class.java).setAction("check")) }
            catch (e: Exception) { svc.client.checkAlive() }
        } else IntercomService.start(ctx)
    }
}
