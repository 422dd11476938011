/*
 * Shows a native settings screen whose buttons set, reset and preview the call ringtone, restart
 * the connection service and open system settings through SystemSettings. All status text is rebuilt by
 * refresh, which runs on every resume, after each ringtone change and on each Conn event from Bus.
 * The Bus listener is added in onCreate and removed in onDestroy. The preview ringtone lives in
 * one field, so the next test, the 6 s timer or destruction stops it.
 */
package com.velmetix.intercom

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.widget.Button
import android.widget.TextView

/**
 * Native settings screen.
 */
class SettingsActivity : Activity() {

    private val REQ_RINGTONE = 7
    private var preview: Ringtone? = null
    private val main = Handler(Looper.getMainLooper())

    /**
     * Held in a field so that the same function instance goes to both Bus.add and Bus.remove.
     */
    private val connListener: (Bus.Event) -> Unit = { if (it is Bus.Event.Conn) refresh() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        findViewById<Button>(R.id.pickRingtone).setOnClickListener { pickRingtone() }

        findViewById<Button>(R.id.defaultRingtone).setOnClickListener {
            Notifs.setRingtone(this, null)
            refresh()
        }

        findViewById<Button>(R.id.testRingtone).setOnClickListener { testRing() }

        // Kick reconnect manually.
        findViewById<Button>(R.id.reconnect).setOnClickListener {
            // Without a saved token the button does nothing. Otherwise the service is started and
            // then sent the reconnect action, and a failure of that second start is ignored.
            if (Prefs.token == null) return@setOnClickListener
            IntercomService.start(this)
            try { startService(Intent(this, IntercomService::class.java).setAction("reconnect")) } catch (_: Exception) {}
        }

        findViewById<Button>(R.id.battery).setOnClickListener { SystemSettings.requestIgnoreBattery(this) }
        findViewById<Button>(R.id.fullScreen).setOnClickListener {
            SystemSettings.openFullScreenIntentSettings(this)
        }
        findViewById<Button>(R.id.notifications).setOnClickListener {
            SystemSettings.openNotificationSettings(this)
        }
        findViewById<Button>(R.id.appInfo).setOnClickListener { SystemSettings.openAppDetails(this) }

        findViewById<TextView>(R.id.version).text = "Samrat Intercom v${BuildConfig.VERSION_NAME}"

        Bus.add(connListener)
    }

    override fun onResume() {
        super.onResume()
        // Refreshing here also picks up changes made on the system settings pages or in the picker
        // that the buttons open.
        refresh()
    }

    override fun onDestroy() {
        Bus.remove(connListener)
        preview?.stop()
        super.onDestroy()
    }

    private fun refresh() {
        findViewById<TextView>(R.id.ringtoneName).text = Notifs.ringtoneTitle(this)

        val c = Bus.lastConn
        // The token check comes first, so a logged-out user sees that status even if the last
        // event was online. Example: role office, ext 12 and a server value give the office string
        // plus " · Ext 12", then the server on a second line. A null ext drops the suffix, a null
        // server leaves that line empty, and unknown states fall through to connecting.
        findViewById<TextView>(R.id.connStatus).text = when {
            Prefs.token == null -> getString(R.string.status_not_logged_in)
            c == null || c.state == "stopped" -> getString(R.string.status_stopped)
            c.state == "online" -> {
                val who = if (c.role == "office") R.string.status_online_office else R.string.status_online_cloud
                getString(who) + (c.ext?.let { " · Ext $it" } ?: "") +
                    "\n" + (c.server ?: "")
            }
            c.state == "waiting" -> getString(R.string.status_waiting)
            else -> getString(R.string.status_connecting)
        }

        val pm = getSystemService(PowerManager::class.java)
        val batteryOk = pm.isIgnoringBatteryOptimizations(packageName)
        findViewById<TextView>(R.id.batteryStatus).text =
            getString(if (batteryOk) R.string.battery_ok else R.string.battery_bad)

        // Below API 34 the permission counts as granted, and the short-circuit keeps
        // canUseFullScreenIntent, which exists only from API 34, from being called.
        val fsOk = Build.VERSION.SDK_INT < 34 ||
            getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
        findViewById<TextView>(R.id.fullScreenStatus).text =
            getString(if (fsOk) R.string.fullscreen_ok else R.string.fullscreen_bad)
    }

    /** System ringtone picker, listing all sound types. */
    private fun pickRingtone() {
        val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
            putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL)
            putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.choose_ringtone))
            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
            putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Notifs.appDefaultRingtone(this@SettingsActivity))
            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
            putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Notifs.currentRingtone(this@SettingsActivity))
        }
        try { startActivityForResult(intent, REQ_RINGTONE) } catch (_: Exception) {}
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker returns without RESULT_OK, which leaves the ringtone unchanged.
        if (requestCode == REQ_RINGTONE && resultCode == RESULT_OK && data != null) {
            val uri = data.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            Notifs.setRingtone(this, uri)
            refresh()
        }
    }

    private fun testRing() {
        preview?.stop()
        // getRingtone can return null; in that case nothing plays and preview is set to null.
        val r = RingtoneManager.getRingtone(this, Notifs.currentRingtone(this))
        r?.let {
            if (Build.VERSION.SDK_INT >= 28) it.isLooping = true
            it.play()
        }
        preview = r
        // The delayed stop reads preview when it fires, so a timer from an earlier test stops
        // whichever preview is current at that moment.
        main.postDelayed({ preview?.stop() }, 6000)
    }
}
