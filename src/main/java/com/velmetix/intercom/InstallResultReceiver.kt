/*
 * Receives the PackageInstaller session's result and hands it to Updater.
 */
package com.velmetix.intercom

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action == Updater.ACTION_INSTALL_RESULT) Updater.onInstallResult(ctx, intent)
    }
}
