package com.velmetix.intercom.core

import com.velmetix.intercom.R
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.IntercomServer

@RunWith(RobolectricTestRunner::class)
class NetTest {
    private val office = IntercomServer("office", tls = true)
    private val cloud = IntercomServer("cloud", tls = false)
    private val trust = OfficeTrust.load(RuntimeEnvironment.getApplication().resources.openRawResource(R.raw.office_ca), "localhost")
    private val net = Net(trust)

    @After fun close() { office.close(); cloud.close() }

    /** A server that answers /api/ping and /api/config with these codes and bodies. */
    private fun other(ping: Int, config: String?) = MockWebServer().apply {
        enqueue(MockResponse().setResponseCode(ping).setBody(if (ping == 200) "{\"app\":\"other\"}" else ""))
        config?.let { enqueue(MockResponse().setBody(it)) }
        start()
    }

    @Test fun choosePrefersTheOfficeAndFallsBackToTheCloud() {
        assertNotNull(trust)
        assertEquals(office.origin, net.choose(listOf(office.origin, cloud.origin)))
        assertEquals("trailing slash", office.origin + "/", net.choose(listOf(office.origin + "/", cloud.origin)))
        val dead = MockWebServer().apply { start(); shutdown() }
        assertEquals(cloud.origin, net.choose(listOf(dead.url("/").toString(), cloud.origin)))
        assertEquals("office excluded", cloud.origin, net.choose(listOf(office.origin, cloud.origin), setOf(office.origin)))
        assertEquals(null, net.choose(listOf(dead.url("/").toString())))
    }

    @Test fun pingNeedsTheAppsNameOrItsConfig() {
        val wrongName = other(200, null)
        val noConfig = other(404, "{}")
        val config = other(404, "{\"appName\":\"Samrat\"}")
        val o = { s: MockWebServer -> s.url("/").toString().trimEnd('/') }
        assertEquals(cloud.origin, net.choose(listOf(o(wrongName), cloud.origin)))
        assertEquals(cloud.origin, net.choose(listOf(o(noConfig), cloud.origin)))
        assertEquals(o(config), net.choose(listOf(o(config), cloud.origin)))
        config.takeRequest()
        assertEquals("/api/config", config.takeRequest().path)
        listOf(wrongName, noConfig, config).forEach { it.shutdown() }
    }

    @Test fun officeTrustAcceptsOnlyItsCaForTheOfficeHost() {
        val ca = HeldCertificate.decode(File("stubs/office-ca.pem").readText())
        val leaf = { host: String, by: HeldCertificate? ->
            HeldCertificate.Builder().addSubjectAlternativeName(host).apply { by?.let { signedBy(it) } }.build().certificate }
        val t = trust!!
        assertTrue(t.accepts("localhost", leaf("localhost", ca)))
        assertFalse("other name", t.accepts("localhost", leaf("intercom.lan", ca)))
        assertFalse("other host", t.accepts("intercom.lan", leaf("intercom.lan", ca)))
        assertFalse("self-signed", t.accepts("localhost", leaf("localhost", null)))
        assertTrue(net.isOffice(office.origin))
        assertEquals("wss://h.example/ws", Net.wsUrl("https://h.example/"))
        assertEquals("ws://h.example/ws", Net.wsUrl("http://h.example"))
    }

    @Test fun clientGoesOnlineThroughWsUrlAndLogsOutOnARefusedToken() {
        val events = LinkedBlockingQueue<String>()
        val listener = object : IntercomClient.Listener {
            override fun onState(state: IntercomClient.State, server: String?, role: String?) { events.add("$state $role") }
            override fun onHello(me: JSONObject, users: org.json.JSONArray) { events.add("me " + me.optString("ext")) }
            override fun onLoggedOut(reason: String) { events.add("out $reason") }
        }
        val exec = Executors.newSingleThreadScheduledExecutor()
        fun awaitEvent(e: String) { while (true) if ((events.poll(15, TimeUnit.SECONDS) ?: error("no $e")) == e) return }
        val c = IntercomClient(net, { listOf(office.origin) }, { IntercomServer.token("101") }, exec, listener)
        c.start()
        awaitEvent("ONLINE office")
        awaitEvent("me 101")
        c.stop()
        IntercomClient(net, { listOf(cloud.origin) }, { "wrong" }, exec, listener).start()
        awaitEvent("out auth-failed")
        exec.shutdownNow()
    }
}
