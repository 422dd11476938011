/*
 * The application: creates the one Net (with the office CA pinned for the office host), tracks
 * whether an activity is in the foreground, provides WorkManager's configuration, schedules the
 * background update and starts the service when a token is saved.
 */
package com.velmetix.intercom

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.work.Configuration
import com.velmetix.intercom.core.Net
import com.velmetix.intercom.core.OfficeTrust

class App : Application(), Configuration.Provider {
    lateinit var net: Net
        private set
    private var started = 0

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        inForeground = false
        net = Net(OfficeTrust.load(resources.openRawResource(R.raw.office_ca), Config.OFFICE_HOST))
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(a: Activity) { inForeground = ++started > 0 }
            override fun onActivityStopped(a: Activity) { inForeground = --started > 0 }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        Notifs.init(this)
        Updater.schedule(this)
        if (Prefs.token != null) IntercomService.start(this)
    }

    companion object {
        @Volatile var inForeground = false
            private set
    }
}
