/*
 * The start: runs the app in Robolectric (the Android host here) against the stand-in servers on
 * this machine, the office one over HTTPS and the cloud one over HTTP, pointed at by the
 * "intercom.servers" setting. With a saved token it starts the App, then MainActivity from its
 * launcher intent, lets the service connect and prints the page loaded (or the no-connection
 * overlay) and the connection status the settings screen shows.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.velmetix.intercom.Bus
import com.velmetix.intercom.IntercomService
import com.velmetix.intercom.MainActivity
import com.velmetix.intercom.Prefs
import com.velmetix.intercom.R
import com.velmetix.intercom.SettingsActivity
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    companion object {
        private lateinit var office: IntercomServer
        private lateinit var cloud: IntercomServer

        @BeforeClass @JvmStatic fun servers() {
            office = IntercomServer("office", tls = true)
            cloud = IntercomServer("cloud", tls = false)
            System.setProperty("intercom.servers", "${office.origin},${cloud.origin}")
        }
    }

    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        Prefs.token = IntercomServer.token("101")
        IntercomService.start(app)
        val svc = Robolectric.buildService(IntercomService::class.java, shadowOf(app).nextStartedService).create().get()
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        val web = main.findViewById<WebView>(R.id.web)
        val overlay = main.findViewById<View>(R.id.overlay)
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end &&
            (shadowOf(web).lastLoadedUrl == null && overlay.visibility != View.VISIBLE || Bus.lastConn?.state != "online")) {
            shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
        println(if (overlay.visibility == View.VISIBLE) "overlay: " + main.findViewById<TextView>(R.id.overlayText).text
                else "page: " + shadowOf(web).lastLoadedUrl)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        println("status: " + settings.findViewById<TextView>(R.id.connStatus).text)
        svc.onDestroy()
        office.close(); cloud.close()
    }
}
