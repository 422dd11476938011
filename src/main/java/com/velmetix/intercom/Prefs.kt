/*
 * The saved login token, kept in SharedPreferences; null when logged out.
 */
package com.velmetix.intercom

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private lateinit var sp: SharedPreferences

    fun init(ctx: Context) { sp = ctx.getSharedPreferences("intercom", Context.MODE_PRIVATE) }

    var token: String?
        get() = sp.getString("token", null)?.takeIf { it.isNotEmpty() }
        set(v) { sp.edit().apply { if (v.isNullOrEmpty()) remove("token") else putString("token", v) }.apply() }
}
