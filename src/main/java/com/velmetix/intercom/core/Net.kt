package com.velmetix.intercom.core

import java.net.URI
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Per-connection TLS, reachability probes and concurrent target selection.
 *
 * `officeTrust == null` keeps stock system trust for all origins.
 */
class Net(val officeTrust: OfficeTrust?) {
    /** Cloud/normal trust (platform roots). */
    val cloudClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS) // let ws ping/pong keep it alive
        .pingInterval(25, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Office branches: trusts only the office CA. Null when there is no
     * [OfficeTrust].
     */
    val officeClient: OkHttpClient? = officeTrust?.let { ot ->
        cloudClient.newBuilder()
            .sslSocketFactory(ot.sslSocketFactory, ot.trustManager)
            .build()
    }

    private val pool: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "intercom-probe").apply { isDaemon = true }
    }

    fun isOffice(origin: String): Boolean =
        officeTrust != null && hostOf(origin).equals(officeTrust.officeHost, ignoreCase = true)

    fun clientFor(origin: String): OkHttpClient =
        if (isOffice(origin)) officeClient ?: cloudClient else cloudClient

    /**
     * One reachability probe, bounded by `timeoutMs`. Uses a client derived
     * from the origin's client with tight timeouts and no ws pings.
     */
    fun ping(origin: String, timeoutMs: Long): Boolean {
        val client = clientFor(origin).newBuilder()
            .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .pingInterval(0, TimeUnit.SECONDS)
            .build()

        // /api/ping identifies the server by its app name
        pingGet(client, origin, "/api/ping")?.let { (code, body) ->
            if (code == 200) {
                return try { JSONObject(body).optString("app") == "samrat-intercom" } catch (e: Exception) { false }
            }
            // 404: fall back to /api/config
            if (code == 404) {
                pingGet(client, origin, "/api/config")?.let { (c2, b2) ->
                    if (c2 == 200) {
                        return try { JSONObject(b2).has("appName") } catch (e: Exception) { false }
                    }
                }
                return false
            }
        }
        // no answer or unexpected status
        return false
    }

    private fun pingGet(client: OkHttpClient, origin: String, path: String): Pair<Int, String>? {
        return try {
            val req = Request.Builder()
                .url(origin.trimEnd('/') + path)
                .header("Cache-Control", "no-store")
                .build()
            client.newCall(req).execute().use { resp ->
                Pair(resp.code, resp.body?.string() ?: "")
            }
        } catch (e: Exception) {
            null // network/TLS error
        }
    }

    /**
     * Probes all candidates concurrently, then checks them in list order and
     * returns the first that passes, so the first-listed (office) wins when
     * it answers. Empty set → null.
     */
    fun choose(
        servers: List<String>,
        exclude: Set<String> = emptySet(),
        officeTimeoutMs: Long = 2500,
        otherTimeoutMs: Long = 4500,
    ): String? {
        val candidates = servers.distinct().filter { it !in exclude }
        if (candidates.isEmpty()) return null

        // Start all probes concurrently (office listed first → index order preserves office preference).
        val futures = candidates.mapIndexed { i, origin ->
            val timeout = if (i == 0) officeTimeoutMs else otherTimeoutMs
            CompletableFuture.supplyAsync({ ping(origin, timeout) }, pool)
        }

        // Wait on each probe in order, up to its timeout plus 1.5s grace.
        val waitFirst = officeTimeoutMs + 1500 // grace so a slowish-but-passing office wins
        for ((i, f) in futures.withIndex()) {
            val wait = if (i == 0) waitFirst else otherTimeoutMs + 1500
            val ok = try {
                f.get(wait, TimeUnit.MILLISECONDS)
            } catch (e: Exception) {
                false
            }
            if (ok) return candidates[i]
        }
        return null
    }

    companion object {
        fun hostOf(origin: String): String =
            try { URI(origin).host ?: "" } catch (e: Exception) { "" }

        fun wsUrl(origin: String): String =
            origin.trimEnd('/').replaceFirst(Regex("^http"), "ws") + "/ws"
    }
}
