/*
 * Runs one background update cycle each time the work system calls it, logging any exception
 * instead of letting it escape.
 */
package com.velmetix.intercom

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Background update check. One cycle only; the work system reschedules. */
class UpdateWorker(ctx: Context, p: WorkerParameters) : Worker(ctx, p) {
    override fun doWork(): Result {
        try { Updater.backgroundCycle(applicationContext) }
        catch (e: Exception) { Updater.log(applicationContext, "worker: ${e.message}") }
        // Reporting success even after a failure means the work system does not retry; the next
        // run comes from the schedule.
        return Result.success()   // always success
    }
}
