/*
 * The notification channels and notifications: the service's ongoing notification, the ringing
 * call (full screen, on a call channel that carries the chosen ringtone), missed calls, chat
 * messages and the logged-out notice. A channel's sound can't change once created, so a new
 * ringtone gives a new call channel id ("calls_<n>") and the old channel is deleted.
 */
package com.velmetix.intercom

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import androidx.core.app.NotificationCompat

object Notifs {
    const val CH_SERVICE = "service"
    const val CH_MESSAGES = "messages"
    const val CH_MISSED = "missed"
    const val ID_SERVICE = 1
    const val ID_CALL = 2
    const val ID_MISSED = 3
    const val ID_LOGGED_OUT = 4
    private const val ID_CHAT = 100

    @Volatile private var callVersion = 0

    private fun sp(ctx: Context) = ctx.getSharedPreferences("notifs", Context.MODE_PRIVATE)
    private fun nm(ctx: Context) = ctx.getSystemService(NotificationManager::class.java)

    fun callChannelId(): String = "calls_$callVersion"

    /** Creates every channel; the call channel with the current ringtone. */
    fun init(ctx: Context) {
        callVersion = sp(ctx).getInt("callVersion", 0)
        val n = nm(ctx)
        n.createNotificationChannel(NotificationChannel(CH_SERVICE, ctx.getString(R.string.ch_service), NotificationManager.IMPORTANCE_LOW)
            .apply { description = ctx.getString(R.string.ch_service_desc) })
        n.createNotificationChannel(NotificationChannel(CH_MESSAGES, ctx.getString(R.string.ch_messages), NotificationManager.IMPORTANCE_HIGH)
            .apply { description = ctx.getString(R.string.ch_messages_desc) })
        n.createNotificationChannel(NotificationChannel(CH_MISSED, ctx.getString(R.string.ch_missed), NotificationManager.IMPORTANCE_DEFAULT))
        n.createNotificationChannel(NotificationChannel(callChannelId(), ctx.getString(R.string.ch_calls), NotificationManager.IMPORTANCE_HIGH).apply {
            description = ctx.getString(R.string.ch_calls_desc)
            setSound(currentRingtone(ctx), AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            enableVibration(true)
        })
    }

    // ---- ringtone ----

    /** The app's own ringtone, res/raw/ringtone. */
    fun appDefaultRingtone(ctx: Context): Uri = Uri.parse("android.resource://${ctx.packageName}/${R.raw.ringtone}")

    fun currentRingtone(ctx: Context): Uri =
        sp(ctx).getString("ringtone", null)?.let { Uri.parse(it) } ?: appDefaultRingtone(ctx)

    /** null returns to the app's default. The call channel is replaced so the sound applies. */
    fun setRingtone(ctx: Context, uri: Uri?) {
        nm(ctx).deleteNotificationChannel(callChannelId())
        sp(ctx).edit().apply { if (uri == null || uri == appDefaultRingtone(ctx)) remove("ringtone") else putString("ringtone", uri.toString()) }
            .putInt("callVersion", callVersion + 1).apply()
        init(ctx)
    }

    fun ringtoneTitle(ctx: Context): String {
        val uri = sp(ctx).getString("ringtone", null)?.let { Uri.parse(it) }
            ?: return ctx.getString(R.string.ringtone_app_default)
        return try { RingtoneManager.getRingtone(ctx, uri)?.getTitle(ctx) } catch (_: Exception) { null }
            ?: uri.lastPathSegment ?: uri.toString()
    }

    // ---- notifications ----

    private fun activity(ctx: Context, code: Int, i: Intent) =
        PendingIntent.getActivity(ctx, code, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private fun post(ctx: Context, id: Int, n: Notification) { try { nm(ctx).notify(id, n) } catch (_: SecurityException) {} }

    fun service(ctx: Context, text: String): Notification =
        NotificationCompat.Builder(ctx, CH_SERVICE)
            .setSmallIcon(R.drawable.ic_stat_intercom)
            .setContentTitle(ctx.getString(R.string.notif_connected_title))
            .setContentText(text).setOngoing(true)
            .setContentIntent(activity(ctx, 1, Intent(ctx, MainActivity::class.java)))
            .build()

    fun updateService(ctx: Context, text: String) = post(ctx, ID_SERVICE, service(ctx, text))

    /** The ringing call: full screen on IncomingCallActivity, Answer and Decline actions. */
    fun incoming(ctx: Context, callId: String, from: String, name: String, video: Boolean) {
        val extras = { i: Intent -> i.putExtra("callId", callId).putExtra("from", from).putExtra("name", name).putExtra("video", video) }
        val screen = activity(ctx, 2, extras(Intent(ctx, IncomingCallActivity::class.java)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        val open = activity(ctx, 3, extras(Intent(ctx, MainActivity::class.java).setAction(MainActivity.ACTION_INCOMING)))
        val answer = activity(ctx, 4, extras(Intent(ctx, MainActivity::class.java).setAction(MainActivity.ACTION_ANSWER)))
        val decline = PendingIntent.getService(ctx, 5, Intent(ctx, IntercomService::class.java).setAction("decline").putExtra("callId", callId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        post(ctx, ID_CALL, NotificationCompat.Builder(ctx, callChannelId())
            .setSmallIcon(R.drawable.ic_stat_call)
            .setContentTitle(name)
            .setContentText(ctx.getString(if (video) R.string.incoming_video else R.string.incoming_voice))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setFullScreenIntent(screen, true)
            .setContentIntent(open)
            .addAction(0, ctx.getString(R.string.decline), decline)
            .addAction(0, ctx.getString(R.string.answer), answer)
            .build())
    }

    fun cancelCall(ctx: Context) = nm(ctx).cancel(ID_CALL)

    fun missed(ctx: Context, name: String) = post(ctx, ID_MISSED, NotificationCompat.Builder(ctx, CH_MISSED)
        .setSmallIcon(R.drawable.ic_stat_call)
        .setContentTitle(ctx.getString(R.string.missed_call))
        .setContentText("$name · " + ctx.getString(R.string.call_ended_before_answer))
        .setContentIntent(activity(ctx, 6, Intent(ctx, MainActivity::class.java)))
        .setAutoCancel(true).build())

    /** A chat message; tapping opens that chat in the page. */
    fun chat(ctx: Context, peer: String, title: String, text: String) {
        val open = Intent(ctx, MainActivity::class.java).setAction(MainActivity.ACTION_CHAT).putExtra("peer", peer)
        // One notification and one tap intent per peer.
        val slot = Math.floorMod(peer.hashCode(), 1000)
        post(ctx, ID_CHAT + slot, NotificationCompat.Builder(ctx, CH_MESSAGES)
            .setSmallIcon(R.drawable.ic_stat_intercom)
            .setContentTitle(title).setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(activity(ctx, 1000 + slot, open))
            .setAutoCancel(true).build())
    }

    fun loggedOut(ctx: Context) = post(ctx, ID_LOGGED_OUT, NotificationCompat.Builder(ctx, CH_SERVICE)
        .setSmallIcon(R.drawable.ic_stat_intercom)
        .setContentTitle(ctx.getString(R.string.logged_out_title))
        .setContentText(ctx.getString(R.string.logged_out_text))
        .setContentIntent(activity(ctx, 7, Intent(ctx, MainActivity::class.java)))
        .setAutoCancel(true).build())
}
