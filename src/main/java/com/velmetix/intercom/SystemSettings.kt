/*
 * Opens Android system settings screens through intents, and each method falls back to a broader
 * screen when its intent cannot be started. The chains run from the call channel page to the app
 * notification page to app details, and from the full-screen-intent page to the app notification
 * page. Every exception is swallowed, so callers never see a failure and the last step may simply
 * open nothing.
 */
package com.velmetix.intercom

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/** Intent shortcuts to the system settings this app needs. */
object SystemSettings {

    // Ask the OS exemption dialog. Falls back to the generic battery list
    // if the direct dialog is unavailable.
    fun requestIgnoreBattery(ctx: Context) {
        try {
            // startActivity throws when no activity handles the action, and that exception is what
            // sends control to the fallback.
            ctx.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + ctx.packageName))
            )
        } catch (_: Exception) {
            // This list is not tied to the package, and if it also cannot open, nothing happens.
            try { ctx.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) } catch (_: Exception) {}
        }
    }

    // Full-screen-intent access (Android 14+). Opens the per-app permission page.
    fun openFullScreenIntentSettings(ctx: Context) {
        if (Build.VERSION.SDK_INT >= 34) {
            try {
                ctx.startActivity(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + ctx.packageName)))
                // Returning on success skips the notification-page fallback, which releases below
                // API 34 reach directly.
                return
            } catch (_: Exception) {}
        }
        openNotificationSettings(ctx)
    }

    // Whole-app notification page.
    fun openNotificationSettings(ctx: Context) {
        try {
            ctx.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName))
        } catch (_: Exception) {
            openAppDetails(ctx)
        }
    }

    // The incoming-call channel's own page.
    fun openCallChannelSettings(ctx: Context) {
        try {
            ctx.startActivity(Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, Notifs.callChannelId()))
        } catch (_: Exception) {
            openNotificationSettings(ctx)
        }
    }

    fun openAppDetails(ctx: Context) {
        try {
            ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + ctx.packageName)))
        } catch (_: Exception) {}
    }
}
