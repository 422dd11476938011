package com.velmetix.intercom

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.background.systemjob.SystemJobService
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.IntercomServer

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    companion object {
        private lateinit var server: IntercomServer

        /** Before the App starts, so that its Net trusts the office CA for this server's host. */
        @BeforeClass @JvmStatic fun start() {
            server = IntercomServer("office", tls = true, File("target/update.apk"), 6, "1.3.2")
            useServers(server.origin)
        }
        @AfterClass @JvmStatic fun close() = server.close()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val updates = File(app.cacheDir, "updates")
    private val prefs = app.getSharedPreferences("updater", 0)


    private fun apks() = updates.listFiles()?.filter { it.name.endsWith(".apk") } ?: emptyList()
    private fun notification(id: Int) = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    @Test fun theLaunchCheckDownloadsVerifiesAndPrompts() {
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        waitFor("prompt") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(app.getString(R.string.update_ready_title, "1.3.2"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        assertEquals(File("target/update.apk").readBytes().toList(), apks().single().readBytes().toList())
    }

    @Test fun aCorruptDownloadIsRejectedAndBacksOff() {
        updates.mkdirs()
        File(updates, "AcmeApp-1.3.2.apk.part").writeBytes(ByteArray(100) { 7 })
        Updater.backgroundCycle(app)
        assertTrue(apks().isEmpty())
        assertEquals(emptyList<String>(), updates.listFiles()!!.map { it.name })
        assertEquals(1, prefs.getInt("fails", 0))
        assertTrue(prefs.getLong("nextTry", 0) > System.currentTimeMillis())
        Updater.backgroundCycle(app)
        assertEquals("no download while backing off", 1, prefs.getInt("fails", 0))
        assertTrue(apks().isEmpty())
        assertNull(notification(7001))
    }

    @Test fun theInstalledReleaseIsNotDownloadedAgain() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 6
        Updater.backgroundCycle(app)
        assertTrue(apks().isEmpty())
        assertNull(notification(7001))
    }

    @Test fun theBackgroundCycleNotifiesAndTheTapRunsTheUpdate() {
        // WorkManager keeps its instance in static fields, bound to the App of the first test that
        // ran; this App schedules again on a fresh one, as at a real start.
        listOf("sDefaultInstance", "sDelegatedInstance").forEach {
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
        Updater.schedule(app)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("app-update").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        waitFor("job for the worker") { app.getSystemService(JobScheduler::class.java).allPendingJobs
            .any { it.service.className == SystemJobService::class.java.name } }
        Updater.backgroundCycle(app)
        val tap = shadowOf(notification(7001)!!.contentIntent).savedIntent
        assertEquals(Updater.ACTION_UPDATE, tap.action)
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        waitFor("install asked for") { shadowOf(app).peekNextStartedActivity()?.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
    }

    @Test fun installResultsClearTheApkOrCountAFailure() {
        Updater.backgroundCycle(app)
        assertEquals(1, apks().size)
        val result = { status: Int -> app.sendBroadcast(Intent(app, InstallResultReceiver::class.java)
            .setAction(Updater.ACTION_INSTALL_RESULT).putExtra(PackageInstaller.EXTRA_STATUS, status)); shadowOf(android.os.Looper.getMainLooper()).idle() }
        result(PackageInstaller.STATUS_SUCCESS)
        assertTrue(apks().isEmpty())
        assertEquals(0, prefs.getInt("fails", 0))
        Updater.backgroundCycle(app)
        assertEquals(1, apks().size)
        result(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE)
        assertTrue(apks().isEmpty())
        assertEquals(1, prefs.getInt("fails", 0))
        app.sendBroadcast(Intent(app, InstallResultReceiver::class.java).setAction(Updater.ACTION_INSTALL_RESULT)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")))
        waitFor("confirm notification") { notification(7002) != null }
        assertNotNull(notification(7002))
    }
}
