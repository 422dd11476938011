/*
 * The launcher: picks a server with Net.choose, loads its web client in the WebView with the
 * IntercomNative bridge and the injected Scripts, and shows a no-connection overlay with Retry when
 * no server answers. It also serves shared files at Share.PATH, runs the scripts that notification
 * intents ask for once the page is loaded, and runs the update check on each resume.
 */
package com.velmetix.intercom

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.FileInputStream

class MainActivity : Activity() {
    private lateinit var web: WebView
    private lateinit var overlay: View
    @Volatile private var origin: String? = null
    private var loaded = false
    /** Scripts to run once the page has loaded. */
    private val pending = mutableListOf<String>()
    private var shareText: String? = null
    private var sharePending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        web = findViewById(R.id.web)
        overlay = findViewById(R.id.overlay)
        findViewById<View>(R.id.retry).setOnClickListener { connect() }
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.addJavascriptInterface(Bridge(), "IntercomNative")
        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                loaded = false
                view.evaluateJavascript(Scripts.DOC_START, null)
            }
            override fun onPageFinished(view: WebView, url: String) {
                loaded = true
                view.evaluateJavascript(Scripts.AFTER_LOAD, null)
                runPending()
            }
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val o = origin ?: return null
                val url = request.url.toString()
                if (!url.startsWith(o.trimEnd('/') + Share.PATH)) return null
                val it = url.substringAfter(Share.PATH).toIntOrNull()?.let { n -> Share.item(n) }
                    ?: return WebResourceResponse("text/plain", null, 404, "Not Found", null, null)
                return WebResourceResponse(it.mime, null, FileInputStream(it.file))
            }
        }
        web.setDownloadListener { url, _, disposition, mime, _ ->
            if (url.startsWith("blob:") || url.startsWith("data:"))
                web.evaluateJavascript(Scripts.saveBlob(url, URLUtil.guessFileName(url, disposition, mime)), null)
        }
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        handle(intent)
        connect()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    override fun onResume() {
        super.onResume()
        Updater.checkOnLaunch(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    /** Probes the servers off the main thread, then loads the chosen one or shows the overlay. */
    private fun connect() {
        overlay.visibility = View.GONE
        Thread {
            val o = (application as App).net.choose(Config.SERVERS)
            runOnUiThread {
                if (o == null) {
                    findViewById<TextView>(R.id.overlayText).setText(R.string.no_connection)
                    overlay.visibility = View.VISIBLE
                } else {
                    origin = o
                    web.loadUrl(o)
                }
            }
        }.start()
    }

    private fun handle(i: Intent) {
        val call = { f: (String, String, String, Boolean) -> String ->
            f(i.getStringExtra("callId") ?: "", i.getStringExtra("from") ?: "", i.getStringExtra("name") ?: "", i.getBooleanExtra("video", false))
        }
        when (i.action) {
            Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE -> {
                val uris = Share.uris(i)
                shareText = i.getStringExtra(Intent.EXTRA_TEXT)
                Thread {
                    val err = Share.take(this, uris)
                    runOnUiThread {
                        err?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
                        sharePending = true
                        runPending()
                    }
                }.start()
            }
            ACTION_ANSWER -> {
                IntercomService.instance?.answered(i.getStringExtra("callId") ?: "")
                queue(call(Scripts::answer))
            }
            ACTION_INCOMING -> queue(call(Scripts::incoming))
            ACTION_CHAT -> i.getStringExtra("peer")?.let { queue(Scripts.openChat(it)) }
            Updater.ACTION_UPDATE -> Updater.checkOnLaunch(this, true)
        }
    }

    private fun queue(script: String) { pending.add(script); runPending() }

    private fun runPending() {
        if (!loaded) return
        val o = origin ?: return
        if (sharePending) {
            sharePending = false
            Share.script(o.trimEnd('/'), shareText)?.let { pending.add(it) }
        }
        pending.forEach { web.evaluateJavascript(it, null) }
        pending.clear()
    }

    /** Writes a data URL's bytes to Downloads under a free name. */
    private fun save(name: String, dataUrl: String): Boolean = try {
        require(dataUrl.startsWith("data:") && dataUrl.contains(";base64,"))
        val bytes = Base64.decode(dataUrl.substringAfter(";base64,"), Base64.DEFAULT)
        @Suppress("DEPRECATION")
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "download" }
        val stem = safe.substringBeforeLast('.')
        val ext = safe.substring(stem.length)
        var f = File(dir, safe)
        var n = 1
        while (f.exists()) f = File(dir, "$stem (${n++})$ext")
        f.writeBytes(bytes)
        true
    } catch (e: Exception) { false }

    /** The JavaScript bridge the injected scripts call. */
    inner class Bridge {
        @JavascriptInterface
        fun openSettings() = startActivity(Intent(this@MainActivity, SettingsActivity::class.java))

        @JavascriptInterface
        fun savedToken(): String = Prefs.token ?: ""

        /** Saves or clears the page's login token, starting or stopping the service with it. */
        @JavascriptInterface
        fun reportState(token: String, callState: String, wsReady: Boolean) {
            IntercomService.instance?.pageState(callState)
            val t = token.ifEmpty { null }
            if (t == Prefs.token) return
            Prefs.token = t
            if (t == null) IntercomService.stop(this@MainActivity)
            else IntercomService.start(this@MainActivity, "reconnect")
        }

        @JavascriptInterface
        fun saveFile(name: String, mime: String, dataUrl: String) {
            val ok = save(name, dataUrl)
            runOnUiThread {
                Toast.makeText(this@MainActivity, if (ok) R.string.saved_to_downloads else R.string.save_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        const val ACTION_ANSWER = "com.velmetix.intercom.ANSWER"
        const val ACTION_INCOMING = "com.velmetix.intercom.INCOMING"
        const val ACTION_CHAT = "com.velmetix.intercom.CHAT"
    }
}
