package com.velmetix.intercom

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateCoreTest {
    private val sha = "ab".repeat(32)
    private val hosts = setOf("up.example")
    private val server = "https://up.example/"

    private fun manifest(url: String, sha: String = this.sha) = JSONObject().put("platforms", JSONObject().put("android",
        JSONObject().put("url", url).put("sha256", sha).put("versionCode", 7).put("version", "1.4")
            .put("size", 10).put("minSupportedVersionCode", 6))).toString()

    @Test fun manifestAcceptedOnlyFromAllowedHttpsHostsWithAValidSha() {
        val r = UpdateCore.parseManifest(manifest("/app/a.apk", sha.uppercase()), server, hosts)!!
        assertEquals("https://up.example/app/a.apk", r.url)
        assertEquals(sha, r.sha)
        assertEquals(6, r.minCode)
        assertNotNull(UpdateCore.parseManifest(manifest("https://up.example/a.apk"), server, hosts))
        assertNull("http", UpdateCore.parseManifest(manifest("http://up.example/a.apk"), server, hosts))
        assertNull("host off the list", UpdateCore.parseManifest(manifest("https://evil.example/a.apk"), server, hosts))
        assertNull("another allowed host than the server's",
            UpdateCore.parseManifest(manifest("https://b.example/a.apk"), server, hosts + "b.example"))
        assertNull("short sha", UpdateCore.parseManifest(manifest("/a.apk", "ab".repeat(31)), server, hosts))
        assertNull("relative url resolved off the list", UpdateCore.parseManifest(manifest("/a.apk"), "https://other.example", hosts))
        assertNull("not a manifest", UpdateCore.parseManifest("{}", server, hosts))
    }

    @Test fun legacyShapeIsCheckedAgainstTheAllowList() {
        val o = JSONObject().put("versionCode", 7).put("versionName", "1.4").put("apkUrl", "https://up.example/a.apk").put("sha256", sha)
        val r = UpdateCore.parseLegacy(o.toString(), server, hosts)!!
        assertEquals(7, r.code)
        assertFalse(UpdateCore.isMandatory(r, 5))
        assertNull(UpdateCore.parseLegacy(o.put("apkUrl", "http://up.example/a.apk").toString(), server, hosts))
    }

    @Test fun newerAndMandatoryCompareVersionCodes() {
        val r = UpdateCore.parseManifest(manifest("/a.apk"), server, hosts)!!
        assertTrue(UpdateCore.isNewer(r, 5))
        assertFalse(UpdateCore.isNewer(r, 7))
        assertTrue(UpdateCore.isMandatory(r, 5))
        assertFalse(UpdateCore.isMandatory(r, 6))
    }

    @Test fun backoffDoublesFromFiveMinutesUpToFourHours() {
        val min = 60_000L
        assertEquals(5 * min, UpdateCore.backoffMs(1, 0.5))
        assertEquals(5 * min, UpdateCore.backoffMs(0, 0.5))
        assertEquals(10 * min, UpdateCore.backoffMs(2, 0.5))
        assertEquals(160 * min, UpdateCore.backoffMs(6, 0.5))
        assertEquals(240 * min, UpdateCore.backoffMs(7, 0.5))
        assertEquals(240 * min, UpdateCore.backoffMs(100, 0.5))
        assertEquals(4 * min, UpdateCore.backoffMs(1, 0.0))
    }

    @Test fun fileMatchesBySizeThenHash() {
        val f = File.createTempFile("apk", null).apply { writeText("hello"); deleteOnExit() }
        val hash = UpdateCore.sha256Hex(f)
        val r = Release(6, "1.3.2", "https://up.example/a.apk", hash, 5, "", 0, server)
        assertTrue(UpdateCore.fileMatches(f, r))
        assertTrue("no size given", UpdateCore.fileMatches(f, r.copy(size = 0)))
        assertFalse("size", UpdateCore.fileMatches(f, r.copy(size = 6)))
        assertFalse("hash", UpdateCore.fileMatches(f, r.copy(sha = sha)))
        assertFalse("missing file", UpdateCore.fileMatches(File(f.path + ".gone"), r))
    }
}
