/*
 * Turns an update manifest, in either the per-platform or the flat shape, into a `Release`,
 * rejecting it when any checked field fails. It also decides whether that release is newer or
 * mandatory, computes the retry delay after failures, and verifies a downloaded file by size and
 * then SHA-256. It keeps no state.
 */
package com.velmetix.intercom

import java.io.File
import java.net.URI
import java.security.MessageDigest
import org.json.JSONObject

/** Pure, Android-free update logic. */
object UpdateCore {

    /**
     * 64 hex characters, the length of a SHA-256 digest written as hex.
     */
    private val HEX64 = Regex("^[0-9a-fA-F]{64}$")

    /**
     * A URL that fails to parse counts as not allowed; the host must appear in the set exactly as
     * written.
     */
    private fun allowedUrl(url: String, hosts: Set<String>): Boolean = try {
        val u = URI(url)
        u.scheme == "https" && u.host != null && u.host in hosts
    } catch (e: Exception) { false }

    /**
     * Parse a per-platform manifest. Returns null — i.e. reject the whole manifest —
     * on ANY malformed field: bad sha, non-https or off-allow-list URL, missing key.
     * A relative platform url is resolved against [server] and the RESOLVED url is re-checked.
     */
    fun parseManifest(json: String, server: String, hosts: Set<String>): Release? = try {
        val a = JSONObject(json).getJSONObject("platforms").getJSONObject("android")
        var url = a.getString("url")
        // A path starting with "/" is joined to the server with its trailing slashes trimmed, so
        // exactly one slash separates them.
        if (url.startsWith("/")) url = server.trimEnd('/') + url
        val sha = a.getString("sha256")
        // Besides the allow-list, the resolved URL must have the same host as the server the
        // manifest came from.
        if (!allowedUrl(url, hosts) || URI(url).host != URI(server).host) null
        else if (!HEX64.matches(sha)) null
        else Release(
            a.getInt("versionCode"), a.optString("version"),
            url, sha.lowercase(), a.optLong("size"), a.optString("notes"),
            a.optInt("minSupportedVersionCode", 0), server,
        )
    } catch (e: Exception) { null }

    /**
     * Parser for the flat manifest shape {versionCode, versionName, apkUrl, sha256, size, notes}.
     * Returns null on any malformed field.
     */
    fun parseLegacy(json: String, server: String, hosts: Set<String>): Release? = try {
        val o = JSONObject(json)
        val url = o.getString("apkUrl")
        val sha = o.getString("sha256")
        // This shape is checked against the allow-list only, and its minimum code is always 0, so
        // `isMandatory` is never true for it.
        if (!allowedUrl(url, hosts) || !HEX64.matches(sha)) null
        else Release(o.getInt("versionCode"), o.optString("versionName"), url, sha.lowercase(),
                     o.optLong("size"), o.optString("notes"), 0, server)
    } catch (e: Exception) { null }

    fun isNewer(r: Release, installedCode: Int) = r.code > installedCode
    /**
     * Example: with minCode 12 and installed code 10, the release is mandatory.
     */
    fun isMandatory(r: Release, installedCode: Int) = r.minCode > installedCode

    /** 5 min → 4 h cap, doubling per failure, ±20 % jitter. */
    fun backoffMs(fails: Int, rnd: Double = Math.random()): Long {
        val base = 5L * 60_000
        val cap = 240L * 60_000
        // fails 1 gives 5 min, 2 gives 10, and so on up to 6 at 160; 7 would be 320, so it caps at
        // 240. Zero or negative fails count as 1, and the shift is capped at 20.
        val exp = minOf(cap, base * (1L shl minOf(maxOf(fails - 1, 0), 20)))
        // rnd in [0, 1) scales the delay to between 0.8 and 1.2 times.
        val jitter = 0.8 + 0.4 * rnd
        return (exp * jitter).toLong()
    }

    fun sha256Hex(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { inp -> val buf = ByteArray(65536); var n: Int
            while (inp.read(buf).also { n = it } >= 0) md.update(buf, 0, n) }
        // Each byte becomes two lower-case hex digits.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Size bound first, hash second. */
    fun fileMatches(f: File, r: Release): Boolean {
        if (!f.isFile) return false
        // A size of 0 or less, as from a missing field, skips the length check.
        if (r.size > 0 && f.length() != r.size) return false
        return sha256Hex(f).equals(r.sha, ignoreCase = true)
    }
}
