package com.velmetix.intercom

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import okhttp3.mockwebserver.MockWebServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.IntercomServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        private lateinit var office: IntercomServer
        private lateinit var cloud: IntercomServer

        /** Before the App starts, so that its Net trusts the office CA for the office host. */
        @BeforeClass @JvmStatic fun start() {
            office = IntercomServer("office", tls = true)
            cloud = IntercomServer("cloud", tls = false)
            useServers(office.origin, cloud.origin)
        }
        @AfterClass @JvmStatic fun close() { office.close(); cloud.close() }
    }

    private val app = RuntimeEnvironment.getApplication()

    private fun launch(i: Intent = Intent(Intent.ACTION_MAIN)): Pair<MainActivity, WebView> {
        val a = Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
        val web = a.findViewById<WebView>(R.id.web)
        waitFor("page") { shadowOf(web).lastLoadedUrl != null }
        return a to web
    }

    private fun bridge(web: WebView) = shadowOf(web).getJavascriptInterface("IntercomNative") as MainActivity.Bridge

    @Test fun launchLoadsTheOfficePageWithBridgeAndScripts() {
        useServers(office.origin, cloud.origin)
        val (_, web) = launch()
        assertEquals(office.origin, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, office.origin, null)
        assertEquals(Scripts.DOC_START, shadowOf(web).lastEvaluatedJavascript)
        client.onPageFinished(web, office.origin)
        assertEquals(Scripts.AFTER_LOAD, shadowOf(web).lastEvaluatedJavascript)
        assertEquals("", bridge(web).savedToken())
    }

    @Test fun noServerShowsTheOverlayAndRetryProbesAgain() {
        val dead = MockWebServer().apply { start(); shutdown() }
        useServers(dead.url("/").toString())
        val a = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val overlay = a.findViewById<View>(R.id.overlay)
        waitFor("overlay") { overlay.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.no_connection), a.findViewById<TextView>(R.id.overlayText).text.toString())
        useServers(cloud.origin)
        a.findViewById<View>(R.id.retry).performClick()
        val web = a.findViewById<WebView>(R.id.web)
        waitFor("page after retry") { shadowOf(web).lastLoadedUrl == cloud.origin }
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test fun reportStateSavesTheTokenAndStartsOrStopsTheService() {
        useServers(cloud.origin)
        val (_, web) = launch()
        val b = bridge(web)
        b.reportState("tok-102-gate", "", false)
        assertEquals("tok-102-gate", Prefs.token)
        assertEquals("tok-102-gate", b.savedToken())
        val started = shadowOf(app).nextStartedService
        assertEquals(IntercomService::class.java.name, started.component?.className)
        assertEquals("reconnect", started.action)
        b.reportState("", "", false)
        assertNull(Prefs.token)
        assertEquals(IntercomService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test fun aSharedFileIsServedAtItsSharePathAndHandedToThePage() {
        useServers(cloud.origin)
        val f = File(app.cacheDir, "note.txt").apply { writeText("shared bytes") }
        val share = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)).putExtra(Intent.EXTRA_TEXT, "look")
        val (_, web) = launch(share)
        shadowOf(web).webViewClient.onPageFinished(web, cloud.origin)
        waitFor("share script") { Share.item(0) != null && shadowOf(web).lastEvaluatedJavascript == Share.script(cloud.origin, "look") }
        val request = { url: String -> object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        } }
        val client = shadowOf(web).webViewClient
        val served = client.shouldInterceptRequest(web, request(cloud.origin + Share.PATH + "0"))!!
        assertEquals("shared bytes", served.data.readBytes().decodeToString())
        assertEquals(404, client.shouldInterceptRequest(web, request(cloud.origin + Share.PATH + "1"))!!.statusCode)
        assertNull(client.shouldInterceptRequest(web, request(cloud.origin + "/app.js")))
    }

    @Test fun saveFileWritesToDownloadsOrReportsAFailure() {
        useServers(cloud.origin)
        val (_, web) = launch()
        bridge(web).saveFile("a.txt", "text/plain", "data:text/plain;base64,aGk=")
        bridge(web).saveFile("a.txt", "text/plain", "data:text/plain;base64,aGk=")
        waitFor("toast") { ShadowToast.getLatestToast() != null }
        assertEquals(app.getString(R.string.saved_to_downloads), ShadowToast.getTextOfLatestToast())
        @Suppress("DEPRECATION")
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        assertEquals("hi", File(dir, "a.txt").readText())
        assertEquals("hi", File(dir, "a (1).txt").readText())
        bridge(web).saveFile("b.txt", "text/plain", "blob:nope")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast())
    }
}
