/*
 * The full-screen incoming-call screen: the caller's name, voice or video, Answer and Decline.
 * Answer opens MainActivity so the page accepts the call; Decline rejects it through the service.
 * An "ended" for this call closes the screen.
 */
package com.velmetix.intercom

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

class IncomingCallActivity : Activity() {
    private var callId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true) }
        else @Suppress("DEPRECATION") window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        setContentView(R.layout.activity_incoming)
        callId = intent.getStringExtra("callId") ?: ""
        val video = intent.getBooleanExtra("video", false)
        findViewById<TextView>(R.id.callerName).text = intent.getStringExtra("name")
        findViewById<TextView>(R.id.callerSub).setText(if (video) R.string.incoming_video else R.string.incoming_voice)
        findViewById<Button>(R.id.answer).setOnClickListener {
            IntercomService.instance?.answered(callId)
            startActivity(Intent(this, MainActivity::class.java).setAction(MainActivity.ACTION_ANSWER)
                .putExtras(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            finish()
        }
        findViewById<Button>(R.id.decline).setOnClickListener {
            IntercomService.instance?.decline(callId)
            finish()
        }
        current = this
    }

    override fun onDestroy() {
        if (current === this) current = null
        super.onDestroy()
    }

    companion object {
        private var current: IncomingCallActivity? = null

        /** Closes the screen if it shows this call. Main thread. */
        fun dismiss(callId: String) { current?.takeIf { it.callId == callId }?.finish() }
    }
}
