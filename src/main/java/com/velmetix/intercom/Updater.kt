/*
 * Checks a list of update servers for a newer release, downloads and verifies its APK, and hands
 * it to the platform installer. It runs either from a launch check tied to an Activity or from a
 * background WorkManager cycle. Both paths go through runCycle, which fetches the release,
 * compares it with the installed code, honours a stored backoff and keeps a verified file under the
 * cache's updates folder; the caller then picks a silent install, a dialog prompt or a
 * notification. Failure counts, retry time, last check, skipped code and ready metadata live in
 * the "updater" preferences, and install results come back through onInstallResult.
 */
package com.velmetix.intercom

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * App-wide OTA engine (one install path for every device).
 *   on launch   manifest check; prompt + download + verify
 *   cyclically  a background worker every few hours does the same,
 *               independent of the launcher, which then installs only
 *               with user consent (or silently on a Device Owner APK)
 * A failed cycle never touches the installed app: each fetch, download,
 * and verify step is try/caught and falls through to a backoff. The
 * current build keeps running untouched.
 */
object Updater {

    /**
     * Set on the PendingIntent handed to the session commit, so the installer's result reaches
     * InstallResultReceiver and from there onInstallResult.
     */
    const val ACTION_INSTALL_RESULT = "com.velmetix.intercom.INSTALL_RESULT"
    /**
     * Action on the MainActivity intent opened by tapping the notification from notifyReady.
     */
    const val ACTION_UPDATE = "com.velmetix.intercom.UPDATE"
    const val LEGACY_PATH = "/app/android/latest.json"
    /**
     * Appended to each server origin; fetchRelease tries this path before LEGACY_PATH.
     */
    const val MANIFEST_PATH = "/app/manifest.json"
    private const val TAG = "Updater"
    /**
     * An unforced checkOnLaunch is skipped if lastCheck is less than 60 s old. runCycle writes
     * lastCheck, so a background cycle also suppresses a launch check within that minute.
     */
    private const val MIN_GAP_MS = 60_000L
    private const val PERIOD_HOURS = 3L
    /**
     * Lets the checkOnLaunch worker thread post its dialog and toast work back to the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    // Serialises in-process check runs; an overlapping run returns an
    // empty outcome.
    private val running = AtomicBoolean(false)

    private fun sp(ctx: Context) = ctx.getSharedPreferences("updater", Context.MODE_PRIVATE)
    /**
     * Recreates the folder on every call if needed; clearReady empties it, including any partial
     * download.
     */
    private fun dir(ctx: Context) = File(ctx.cacheDir, "updates").apply { mkdirs() }
    /**
     * The path depends only on the release name, so a later cycle for the same release finds and
     * re-verifies the same file.
     */
    private fun apkFile(ctx: Context, r: Release) = File(dir(ctx), "AcmeApp-${r.name}.apk")

    /**
     * Writes to logcat and to a file log. Once the file passes 64 KiB (65,536 bytes) it is emptied
     * before appending, so it stays near that size plus one line. File errors are swallowed, so
     * logging cannot break an update step.
     */
    fun log(ctx: Context, msg: String) {
        Log.w(TAG, msg)
        try {
            val f = File(ctx.filesDir, "updater.log")
            if (f.length() > 64 * 1024) f.writeText("")
            f.appendText("${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(Date())} $msg\n")
        } catch (_: Exception) {}
    }

    // ---- discovery -------------------------------------------------------

    private fun http(ctx: Context, origin: String) =
        (ctx.applicationContext as App).net.clientFor(origin).newBuilder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(0, TimeUnit.SECONDS)
            .build()

    /** Walk every server in order. At each origin the v2 manifest is tried
     *  first, then the v1 latest.json; the first usable release wins. */
    fun fetchRelease(ctx: Context): Release? {
        // Origins are tried in Config order. An exception at one origin (network, parse) is logged
        // and the loop moves on to the next.
        for (origin in Config.SERVERS) {
            try {
                val client = http(ctx, origin)
                // The parser also gets Config.ALLOWED_HOSTS; a null result means no usable v2
                // release here, and the v1 file is tried next.
                val m = fetchText(client, origin, MANIFEST_PATH)
                    ?.let { UpdateCore.parseManifest(it, origin, Config.ALLOWED_HOSTS) }
                if (m != null) return m
                // The return inside let leaves fetchRelease itself with the legacy release.
                fetchText(client, origin, LEGACY_PATH)
                    ?.let { UpdateCore.parseLegacy(it, origin, Config.ALLOWED_HOSTS) }
                    ?.let { return it }
                log(ctx, "manifest $origin: none usable")
            } catch (e: Exception) {
                log(ctx, "manifest $origin: ${e.javaClass.simpleName} ${e.message}")
            }
        }
        // Reached only when no origin gave a usable release. runCycle treats this as "no server
        // reachable".
        return null
    }

    /**
     * A non-2xx reply yields null rather than an exception; transport errors still throw to
     * fetchRelease. `use` closes the response in both cases.
     */
    private fun fetchText(client: OkHttpClient, origin: String, path: String): String? =
        client.newCall(Request.Builder().url("$origin$path")
            .header("Cache-Control", "no-cache").build()).execute().use {
            if (it.isSuccessful) it.body?.string() else null
        }

    /** Manifest answered and names a strictly newer build? */
    fun fetch(ctx: Context): Release? {
        // The installed build's code, the same value runCycle compares against.
        val local = installedCode(ctx)
        return fetchRelease(ctx)?.takeIf { UpdateCore.isNewer(it, local) }
    }

    // ---- download + verify ----------------------------------------------

    /** Returns the verified local APK, downloading (resumably) if needed. */
    private fun downloadVerified(ctx: Context, r: Release): File? {
        // A cached APK is reused only if it passes full verification again; otherwise it is
        // deleted.
        apkFile(ctx, r).let { existing ->
            if (existing.exists() && verified(ctx, existing, r)) return existing
            existing.delete()
        }
        // The partial download sits next to the final name so an interrupted transfer can resume
        // on the next cycle.
        val part = File(apkFile(ctx, r).path + ".part")
        return try {
            // Use the client for the URL's own origin.
            val origin = r.url.substringBefore("/app/")
            val resume = if (part.exists()) part.length() else 0L
            val req = Request.Builder().url(r.url).apply {
                // Range is requested only for a non-empty partial file that is either of unknown
                // expected size or still short of it. With size 10,000 and 4,000 bytes on disk the
                // header is "bytes=4000-". At 10,000 bytes no range is sent and the file is
                // fetched whole again.
                if (resume > 0 && (r.size <= 0 || resume < r.size)) header("Range", "bytes=$resume-")
            }.build()
            http(ctx, origin).newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    log(ctx, "download HTTP ${resp.code}")
                    return fail(ctx, "download HTTP ${resp.code}")
                }
                // Bytes are appended only when the server honoured the range with 206. A plain 200
                // to a range request overwrites the partial file from the start, so the two bodies
                // never mix.
                val append = resp.code == 206 && resume > 0
                FileOutputStream(part, append).use { out -> resp.body!!.byteStream().copyTo(out, 64 * 1024) }
            }
            // A rejected file is deleted so the next attempt starts over instead of resuming from
            // bad bytes.
            if (!verified(ctx, part, r)) {
                part.delete()
                return fail(ctx, "downloaded file rejected (checksum/size/package)")
            }
            // Only a verified file gets the final name, so apkFile existing means it passed
            // verification at least once.
            if (!part.renameTo(apkFile(ctx, r))) return fail(ctx, "could not store the download")
            // Keep only this verified APK.
            dir(ctx).listFiles()?.forEach { if (it.name.endsWith(".apk") && it != apkFile(ctx, r)) it.delete() }
            apkFile(ctx, r)
        } catch (e: Exception) {
            // On an exception the partial file stays, so a later cycle can resume it; fail returns
            // null here.
            fail(ctx, "download: ${e.javaClass.simpleName} ${e.message}")
        }
    }

    /** Integrity first (exact size + sha256), then inspect the archive we
     *  are actually about to install. */
    private fun verified(ctx: Context, f: File, r: Release): Boolean {
        // Size and SHA-256 are checked first, so the archive is parsed only when it is byte-exact.
        if (!UpdateCore.fileMatches(f, r)) {
            log(ctx, "verify: size/sha256 mismatch for ${f.name}")
            return false
        }
        val info = try {
            // A file the package manager cannot parse gives null and is rejected below.
            ctx.packageManager.getPackageArchiveInfo(f.path, 0)
        } catch (_: Exception) { null }
        // Uses the long version code on API 28 and up, the deprecated int before that, and -1 when
        // there is no info.
        val code = when { info == null -> -1L
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> info.longVersionCode
            else -> @Suppress("DEPRECATION") info.versionCode.toLong() }
        // The archive must be this app's package and carry a version code at least the manifest's.
        // A manifest code of 7 with an archive code of 6 is rejected.
        if (info == null || info.packageName != ctx.packageName || code < r.code) {
            log(ctx, "verify: not a valid newer build of this app (pkg=${info?.packageName} code=$code)")
            return false
        }
        return true
    }

    // ---- policy: backoff -------------------------------------------------

    private fun <T> fail(ctx: Context, why: String): T? {
        // Raises the stored failure count by one and asks UpdateCore.backoffMs for a delay based
        // on it. The result becomes nextTry and sets the delay of the one-shot retry worker.
        val n = sp(ctx).getInt("fails", 0) + 1
        val backoff = UpdateCore.backoffMs(n)
        sp(ctx).edit()
            .putInt("fails", n)
            .putLong("nextTry", System.currentTimeMillis() + backoff)
            .putString("lastError", why)
            .apply()
        // The delay is shown in whole minutes: 90,000 ms reads as 1 min.
        log(ctx, "update failed ($why); attempt $n, next try in ${backoff / 60_000} min. " +
            "Still running ${BuildConfig.VERSION_NAME}.")
        scheduleRetry(ctx, backoff)
        // The generic nullable return lets callers of any nullable return type write `return
        // fail(...)`.
        return null
    }

    private fun ok(ctx: Context) {
        // Clears the failure count and retry time together, so backoffActive turns false at once.
        sp(ctx).edit().putInt("fails", 0).putLong("nextTry", 0).remove("lastError").apply()
    }

    @Suppress("DEPRECATION")
    private fun installedCode(ctx: Context) = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode

    /**
     * True only while now is before nextTry; a nextTry of 0 after ok always reads inactive.
     */
    private fun backoffActive(ctx: Context) =
        System.currentTimeMillis() < sp(ctx).getLong("nextTry", 0)

    /** Result of one full cycle: manifest -> backoff gate -> verified download.
     *  `apk` is non-null only when a downloaded APK is ready to install. */
    class Outcome(val release: Release?, val apk: File?, val mandatory: Boolean)

    /**
     * One cycle fetches the release, checks it is newer, applies the backoff gate, then downloads
     * and verifies. force skips the gate and keeps an unreachable-server result out of the failure
     * count.
     */
    fun runCycle(ctx: Context, force: Boolean): Outcome {
        // A second caller arriving during a run gets an empty Outcome at once and does not wait.
        if (!running.compareAndSet(false, true)) return Outcome(null, null, false)
        return try {
            // lastCheck is written before any network work, so even a failing cycle throttles the
            // next launch check.
            sp(ctx).edit().putLong("lastCheck", System.currentTimeMillis()).apply()
            val r = fetchRelease(ctx)
            // A forced check with no server only logs. An unforced one counts as a failure and
            // starts a backoff.
            if (r == null) {
                if (force) log(ctx, "manual check: no server reachable")
                else fail<Unit>(ctx, "no server reachable")
                return Outcome(null, null, false)
            }
            // Nothing newer: backoff is reset and any cached APK and its ready keys are removed.
            val installed = installedCode(ctx)
            if (!UpdateCore.isNewer(r, installed)) {
                ok(ctx); clearReady(ctx)
                return Outcome(null, null, false)
            }
            val mandatory = UpdateCore.isMandatory(r, installed)
            // While backing off, an APK from an earlier cycle is still offered through readyFile,
            // which checks only its size.
            if (!force && backoffActive(ctx)) {
                log(ctx, "update ${r.name} available, backing off")
                return Outcome(r, readyFile(ctx, r), mandatory)
            }
            val apk = downloadVerified(ctx, r)
            if (apk != null) {
                ok(ctx)
                // Ready metadata is stored only after a successful verified download.
                sp(ctx).edit().putInt("readyCode", r.code).putString("readyName", r.name)
                    .putString("readyNotes", r.notes).putLong("readySize", r.size)
                    .putBoolean("readyMandatory", mandatory).apply()
                log(ctx, "update ${r.name} downloaded and verified")
            }
            Outcome(r, apk, mandatory)
        } catch (e: Exception) {
            // Any unexpected exception counts as a failure; finally always releases the run flag,
            // even after the early returns above.
            fail<Unit>(ctx, "cycle: ${e.javaClass.simpleName} ${e.message}")
            Outcome(null, null, false)
        } finally { running.set(false) }
    }

    /** A previously downloaded APK still awaiting install. */
    private fun readyFile(ctx: Context, r: Release): File? {
        val f = apkFile(ctx, r)
        // Accepts the cached file when its length equals the release size, or whenever the release
        // size is unknown (zero or less).
        return if (f.isFile && f.length() == r.size || f.isFile && r.size <= 0) f else null
    }

    private fun clearReady(ctx: Context) {
        // Deletes every file in the updates folder, both finished and partial downloads.
        dir(ctx).listFiles()?.forEach { it.delete() }
        sp(ctx).edit().remove("readyCode").remove("readyName").apply()
    }

    // ---- Device Owner: silent installs -----------------------------------

    fun isDeviceOwner(ctx: Context) = try {
        // A missing service or any exception counts as not a Device Owner.
        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        dpm.isDeviceOwnerApp(ctx.packageName)
    } catch (_: Exception) { false }

    // True while the running intercom service reports itself busy.
    private fun busy(): Boolean =
        IntercomService.instance?.isBusy() == true

    // ---- launcher check --------------------------------------------------

    /** On-launch check, throttled to one per MIN_GAP_MS unless forced.
     *  Device Owner installs silently when idle; otherwise a consent
     *  prompt (Install Now always; Later for optional builds only). */
    fun checkOnLaunch(a: Activity, force: Boolean = false) {
        // The throttle reads the same lastCheck that runCycle writes.
        val last = sp(a).getLong("lastCheck", 0L)
        if (!force && System.currentTimeMillis() - last < MIN_GAP_MS) return
        // runCycle does blocking network and file work, so it runs on its own thread and posts
        // results to the main looper.
        Thread {
            val out = runCycle(a.applicationContext, force)
            val r = out.release
            val apk = out.apk
            main.post {
                // A finishing Activity cannot host a dialog or toast, so the result is dropped.
                if (a.isFinishing) return@post
                if (r == null) {
                    // Only forced checks surface a result toast; a launch
                    // check that finds nothing or fails stays silent.
                    if (force) Toast.makeText(a, R.string.update_none, Toast.LENGTH_SHORT).show()
                    return@post
                }
                // A release without a ready APK (failed download or backing off with no cached
                // file) shows a toast only on a forced check.
                if (apk == null) { if (force) Toast.makeText(a, R.string.update_failed, Toast.LENGTH_LONG).show(); return@post }
                // Silent iff Device Owner and idle.
                if (isDeviceOwner(a) && !busy()) { installVerified(a, apk, r.code); return@post }
                // A forced check installs at once, without the prompt or the skipped-code check.
                if (force) { installVerified(a, apk, r.code); return@post }
                // Prompt. Optional builds honour "Later" (per code);
                // mandatory builds cannot be deferred.
                if (!out.mandatory && sp(a).getInt("skipped", 0) == r.code) return@post
                // No prompt while the intercom service reports itself busy; a later launch check
                // offers it again.
                if (busy()) return@post
                prompt(a, r, apk, out.mandatory)
            }
        }.start()
    }

    /**
     * The message joins the release notes and the fixed body with a blank line, dropping blank
     * notes. Later stores the version code in "skipped", and only optional builds get that button.
     */
    private fun prompt(a: Activity, r: Release, apk: File, mandatory: Boolean) {
        val b = AlertDialog.Builder(a)
            .setTitle(a.getString(R.string.update_ready_title, r.name))
            .setMessage(listOf(r.notes, a.getString(R.string.update_ready_body))
                .filter { it.isNotBlank() }.joinToString("\n\n"))
            .setPositiveButton(R.string.update_install) { _, _ -> installVerified(a, apk, r.code) }
        if (!mandatory) b.setNegativeButton(R.string.later) { _, _ ->
            sp(a).edit().putInt("skipped", r.code).apply() }
        b.show()
    }

    /** Installs through a PackageInstaller session (silent on a Device Owner
     *  APK), falling back to the classic install intent if the session fails.
     *  Without Device Owner status or install permission, opens the
     *  unknown-sources settings instead. */
    fun installVerified(ctx: Context, f: File, @Suppress("UNUSED_PARAMETER") code: Int) {
        val deviceOwner = isDeviceOwner(ctx)
        // Without Device Owner status and without permission to request installs, the user is sent
        // to this app's unknown-sources settings and nothing is installed on this call.
        if (!deviceOwner && !ctx.packageManager.canRequestPackageInstalls()) {
            Toast.makeText(ctx, R.string.update_allow_install, Toast.LENGTH_LONG).show()
            try {
                ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Exception) {}
            return
        }
        // Any exception from the session path falls back to the classic view intent.
        try { installWithSession(ctx, f, deviceOwner) }
        catch (e: Exception) {
            log(ctx, "session install failed (${e.message}); using the classic installer")
            installClassic(ctx, f)
        }
    }

    /** PackageInstaller session. On a Device Owner APK the commit is silent;
     *  otherwise the system confirms once. Completion reports back on a
     *  PendingIntent -> InstallResultReceiver. */
    private fun installWithSession(ctx: Context, f: File, deviceOwner: Boolean) {
        val pi = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply {
                // Limits the session to this app's own package.
                setAppPackageName(ctx.packageName)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    // On API 31 and up, requests that the install need no user action.
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        // The session id doubles as the PendingIntent request code, giving each session its own
        // PendingIntent.
        val id = pi.createSession(params)
        pi.openSession(id).use { s ->
            // A failed copy abandons the session, so its staged bytes do not stay behind.
            try {
                f.inputStream().use { ins ->
                    s.openWrite("app.apk", 0, f.length()).use { out ->
                        ins.copyTo(out, 64 * 1024); s.fsync(out)
                    }
                }
            } catch (e: Exception) { s.abandon(); throw e }
            val cb = Intent(ctx, InstallResultReceiver::class.java)
                .setAction(ACTION_INSTALL_RESULT).setPackage(ctx.packageName)
            // On API 31 and up the PendingIntent is mutable, so the installer can add the status
            // extras that onInstallResult reads.
            val pending = PendingIntent.getBroadcast(ctx, id, cb,
                PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        PendingIntent.FLAG_MUTABLE else 0))
            log(ctx, "committing install session $id (deviceOwner=$deviceOwner)")
            // The commit returns at once; success or failure arrives later through the broadcast.
            s.commit(pending.intentSender)
        }
    }

    /** Classic install intent (system confirm dialog). */
    fun installClassic(ctx: Context, f: File) {
        try {
            // The file is shared through the FileProvider with authority "<package>.files", with
            // read permission granted to the installer.
            val uri = FileProvider.getUriForFile(ctx,
                "${ctx.packageName}.files", f)
            ctx.startActivity(Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (e: Exception) {
            // A failed launch counts toward the backoff like a failed download.
            fail<Unit>(ctx, "classic install: ${e.message}")
            Toast.makeText(ctx, R.string.update_failed, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Same as installClassic.
     */
    fun install(ctx: Context, f: File) = installClassic(ctx, f)

    /** Result of a PackageInstaller commit (via InstallResultReceiver). A
     *  refused/failed install (other than a user abort) clears the verified
     *  APK and counts as a failure so back-off engages. */
    internal fun onInstallResult(ctx: Context, intent: Intent) {
        // A missing status extra is read as a generic failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                log(ctx, "installed; app is restarting on the new version")
                clearReady(ctx)
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Launch the system confirm dialog, or post a tap-to-install
                // notification if the app isn't in the foreground.
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // In the foreground the confirm screen opens directly; if that throws, or the app
                // is in the background, a notification carries it instead.
                if (App.inForeground) {
                    try { ctx.startActivity(confirm) } catch (_: Exception) { notifyConfirm(ctx, confirm) }
                } else notifyConfirm(ctx, confirm)
            }
            else -> {
                log(ctx, "install result $status: $msg")
                // Free the verified APK so the next cycle downloads it again.
                if (status != PackageInstaller.STATUS_FAILURE_ABORTED) {
                    clearReady(ctx)
                    fail<Unit>(ctx, "install refused ($status) $msg")
                }
            }
        }
    }

    // ---- notifications ---------------------------------------------------

    private fun channel(ctx: Context): NotificationManager {
        // Creating the "updates" channel on each call is harmless, since re-creating an existing
        // channel id does not duplicate it.
        val n = ctx.getSystemService(NotificationManager::class.java)
        n.createNotificationChannel(NotificationChannel(
            "updates", ctx.getString(R.string.update_channel), NotificationManager.IMPORTANCE_DEFAULT))
        return n
    }

    private fun notifyConfirm(ctx: Context, confirm: Intent) {
        val n = channel(ctx)
        // Request code 11 and id 7002 differ from notifyReady's 9 and 7001, so the two
        // notifications do not replace each other.
        val pi = PendingIntent.getActivity(ctx, 11, confirm,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val note = NotificationCompat.Builder(ctx, "updates")
            .setSmallIcon(R.drawable.ic_stat_intercom)
            .setContentTitle(ctx.getString(R.string.update_tap_title))
            .setContentText(ctx.getString(R.string.update_tap))
            .setContentIntent(pi).setAutoCancel(true).build()
        // A SecurityException, such as when notifications are not permitted, is swallowed and no
        // notice is shown.
        try { n.notify(7002, note) } catch (_: SecurityException) {}
    }

    /** "Update ready - tap to install" notification. */
    internal fun notifyReady(ctx: Context, r: Release) {
        val n = channel(ctx)
        // Tapping the notification opens MainActivity with ACTION_UPDATE.
        val tap = Intent(ctx, MainActivity::class.java).setAction(ACTION_UPDATE)
        val pi = PendingIntent.getActivity(ctx, 9, tap,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val note = NotificationCompat.Builder(ctx, "updates")
            .setSmallIcon(R.drawable.ic_stat_intercom)
            .setContentTitle(ctx.getString(R.string.update_ready_title, r.name))
            .setContentText(r.notes.ifBlank { ctx.getString(R.string.update_tap) })
            .setContentIntent(pi).setAutoCancel(true).build()
        try { n.notify(7001, note) } catch (_: SecurityException) {}
    }

    // ---- scheduling ------------------------------------------------------

    /** Periodic worker every PERIOD_HOURS hours, network required. */
    fun schedule(ctx: Context) {
        val work = PeriodicWorkRequestBuilder<UpdateWorker>(PERIOD_HOURS, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // The unique name and UPDATE policy keep a single periodic job, so repeated calls do not
        // stack workers.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("app-update",
            ExistingPeriodicWorkPolicy.UPDATE, work)
    }

    /**
     * Delegates to schedule and uses the same PERIOD_HOURS period.
     */
    @Suppress("unused")
    fun scheduleDaily(ctx: Context) = schedule(ctx)

    /** One-shot retry after a failure, at the backoff interval. */
    private fun scheduleRetry(ctx: Context, delayMs: Long) {
        try {
            val work = OneTimeWorkRequestBuilder<UpdateWorker>()
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setConstraints(Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // REPLACE keeps only the newest retry pending, with the most recent backoff delay.
            WorkManager.getInstance(ctx).enqueueUniqueWork("app-update-retry",
                ExistingWorkPolicy.REPLACE, work)
        } catch (_: Exception) {}
    }

    /** A background cycle (worker/receiver): download if available, then
     *  install silently (idle + Device Owner) or post a notification.
     *  Never touches the running app on any failure. */
    internal fun backgroundCycle(ctx: Context) {
        // Unforced, so the backoff gate applies and an unreachable server counts as a failure.
        val out = runCycle(ctx, force = false)
        val r = out.release ?: return
        val apk = out.apk ?: return
        // A Device Owner installs as soon as the service is idle; otherwise the user is notified,
        // unless they skipped this optional build.
        if (isDeviceOwner(ctx) && !busy()) { installVerified(ctx, apk, r.code); return }
        if (!out.mandatory && sp(ctx).getInt("skipped", 0) == r.code) return
        notifyReady(ctx, r)
    }

}
