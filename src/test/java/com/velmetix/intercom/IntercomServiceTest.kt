package com.velmetix.intercom

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.velmetix.intercom.core.IntercomClient
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.IntercomServer

@RunWith(RobolectricTestRunner::class)
class IntercomServiceTest {
    companion object {
        private lateinit var server: IntercomServer

        @BeforeClass @JvmStatic fun start() { server = IntercomServer("cloud", tls = false) }
        @AfterClass @JvmStatic fun close() = server.close()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)
    private lateinit var svc: ServiceController<IntercomService>
    private val peers = mutableListOf<Peer>()

    /** Starts the service the way the app does and waits until it is online. */
    @Before fun online() {
        useServers(server.origin)
        Prefs.token = IntercomServer.token("101")
        IntercomService.start(app)
        svc = Robolectric.buildService(IntercomService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitFor("online") { svc.get().client.state == IntercomClient.State.ONLINE && Bus.lastConn?.state == "online" }
    }

    @After fun stop() {
        if (IntercomService.instance != null) svc.destroy()
        peers.forEach { it.close() }
    }

    private fun peer(ext: String) = Peer(server.origin, IntercomServer.token(ext)).also { peers.add(it); it.next("hello") }
    private fun frame(type: String, vararg kv: Pair<String, Any>) = JSONObject().put("type", type).apply { kv.forEach { put(it.first, it.second) } }
    private fun posted(channel: String): Notification? = shadowOf(nm).allNotifications.firstOrNull { it.channelId == channel }

    /** The gate calls reception and waits until it rings there. */
    private fun ring(gate: Peer): Pair<String, Notification> {
        gate.send(frame("call", "to" to "101"))
        val id = gate.next("calling").getString("callId")
        waitFor("ringing") { posted(Notifs.callChannelId()) != null }
        return id to posted(Notifs.callChannelId())!!
    }

    @Test fun theBackoffKeepsGrowingWhileWaitingPastTheConnectBound() {
        val down = MockWebServer().apply { repeat(7) {
            enqueue(MockResponse().setBody("{\"app\":\"samrat-intercom\"}")); enqueue(MockResponse().setResponseCode(503)) } }
        // Delayed tasks are only recorded, and the test runs them itself.
        val timers = CopyOnWriteArrayList<Pair<Long, Runnable>>()
        val exec = object : ScheduledThreadPoolExecutor(1) {
            override fun schedule(command: Runnable, delay: Long, unit: TimeUnit): ScheduledFuture<*> =
                if (delay == 0L) super.schedule(command, delay, unit)
                else super.schedule(Runnable {}, 1, TimeUnit.DAYS).also { timers.add(unit.toMillis(delay) to command) }
        }
        val client = IntercomClient((app as App).net, { listOf(down.url("/").toString()) }, { "t" }, exec, object : IntercomClient.Listener {})
        client.start()
        for (d in listOf(1000L, 2000, 4000, 8000, 16000)) {
            waitFor("retry in $d ms") { timers.any { it.first == d } }
            if (d < 16000) exec.execute(timers.first { it.first == d }.second)
        }
        val scheduled = timers.size
        exec.execute(timers.last { it.first == 10_000L }.second)
        repeat(2) { exec.submit {}.get() }
        assertEquals("no early reconnect", scheduled, timers.size)
        client.stop(); exec.shutdown(); down.shutdown()
    }

    @Test fun settingsShowTheOnlineStatus() {
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.status_online_cloud) + " · Ext 101\n" + server.origin,
            s.findViewById<TextView>(R.id.connStatus).text.toString())
        svc.get().client.stop()
        waitFor("stopped") { s.findViewById<TextView>(R.id.connStatus).text.toString() == app.getString(R.string.status_stopped) }
        Prefs.token = null
        s.findViewById<Button>(R.id.defaultRingtone).performClick()
        assertEquals(app.getString(R.string.status_not_logged_in), s.findViewById<TextView>(R.id.connStatus).text.toString())
    }

    @Test fun aNewRingtoneGivesANewCallChannelWithItsSound() {
        val before = Notifs.callChannelId()
        val uri = android.net.Uri.parse("content://media/internal/audio/media/7")
        Notifs.setRingtone(app, uri)
        assertNotEquals(before, Notifs.callChannelId())
        assertEquals(uri, nm.getNotificationChannel(Notifs.callChannelId()).sound)
        assertNull(nm.getNotificationChannel(before))
        Notifs.setRingtone(app, null)
        assertEquals(Notifs.appDefaultRingtone(app), nm.getNotificationChannel(Notifs.callChannelId()).sound)
        assertEquals(app.getString(R.string.ringtone_app_default), Notifs.ringtoneTitle(app))
    }

    @Test fun anIncomingCallRingsFullScreenAndDeclineRejectsIt() {
        val gate = peer("102")
        val (id, n) = ring(gate)
        assertEquals("Gate", n.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(svc.get().isBusy())
        val screen = shadowOf(n.fullScreenIntent).savedIntent
        val call = Robolectric.buildActivity(IncomingCallActivity::class.java, screen).setup().get()
        assertEquals("Gate", call.findViewById<TextView>(R.id.callerName).text.toString())
        assertEquals(app.getString(R.string.incoming_voice), call.findViewById<TextView>(R.id.callerSub).text.toString())
        call.findViewById<Button>(R.id.decline).performClick()
        assertEquals(id, gate.next("ended").getString("callId"))
        assertNull(posted(Notifs.callChannelId()))
        assertTrue(call.isFinishing)
    }

    @Test fun answerOpensThePageThatAcceptsTheCall() {
        val (id, n) = ring(peer("102"))
        val call = Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(n.fullScreenIntent).savedIntent).setup().get()
        call.findViewById<Button>(R.id.answer).performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity.ACTION_ANSWER, open.action)
        val web = Robolectric.buildActivity(MainActivity::class.java, open).setup().get().findViewById<WebView>(R.id.web)
        waitFor("page") { shadowOf(web).lastLoadedUrl != null }
        shadowOf(web).webViewClient.onPageFinished(web, server.origin)
        assertEquals(Scripts.answer(id, "102", "Gate", false), shadowOf(web).lastEvaluatedJavascript)
        assertNull(posted(Notifs.callChannelId()))
    }

    @Test fun aCallEndedBeforeAnswerPostsAMissedCall() {
        val gate = peer("102")
        val (id, _) = ring(gate)
        gate.send(frame("hangup", "callId" to id))
        waitFor("missed") { posted(Notifs.CH_MISSED) != null }
        assertEquals(app.getString(R.string.missed_call), posted(Notifs.CH_MISSED)!!.extras.getString(Notification.EXTRA_TITLE))
        assertNull(posted(Notifs.callChannelId()))
    }

    @Test fun aChatPostsANotificationThatOpensThatChat() {
        peer("103").send(frame("chat", "to" to "101", "text" to "Parcel at the gate"))
        waitFor("chat") { posted(Notifs.CH_MESSAGES) != null }
        val n = posted(Notifs.CH_MESSAGES)!!
        assertEquals("Parcel at the gate", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val open = shadowOf(n.contentIntent).savedIntent
        val web = Robolectric.buildActivity(MainActivity::class.java, open).setup().get().findViewById<WebView>(R.id.web)
        waitFor("page") { shadowOf(web).lastLoadedUrl != null }
        shadowOf(web).webViewClient.onPageFinished(web, server.origin)
        assertEquals(Scripts.openChat("103"), shadowOf(web).lastEvaluatedJavascript)
    }

    @Test fun aChatSentWhileLoggedOutIsNotifiedAfterTheNextLogin() {
        val gate = peer("102")
        svc.destroy()
        gate.next("directory")
        gate.send(frame("chat", "to" to "101", "text" to "Left at reception"))
        online()
        waitFor("offline chat") { posted(Notifs.CH_MESSAGES) != null }
        assertEquals("Left at reception", posted(Notifs.CH_MESSAGES)!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test fun aSecondLoginKicksAndStopsTheService() {
        peer("101")
        waitFor("stopped") { Bus.lastConn?.state == "stopped" && shadowOf(svc.get()).isStoppedBySelf }
        assertEquals(app.getString(R.string.logged_out_title),
            shadowOf(nm).allNotifications.first { it.extras.getString(Notification.EXTRA_TITLE) == app.getString(R.string.logged_out_title) }
                .extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun theWatchdogChecksALiveServiceAndRestartsADeadOne() {
        WatchdogReceiver().onReceive(app, Intent("check"))
        assertEquals("check", shadowOf(app).nextStartedService.action)
        svc.destroy()
        assertNull(IntercomService.instance)
        WatchdogReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val restart = shadowOf(app).nextStartedService
        assertEquals(IntercomService::class.java.name, restart.component?.className)
        svc = Robolectric.buildService(IntercomService::class.java, restart).create().startCommand(0, 2)
        waitFor("online again") { svc.get().client.state == IntercomClient.State.ONLINE }
        assertNotNull(IntercomService.instance)
    }
}
