/*
 * The intercom server origins, office first (Net.choose prefers the first that answers), and the
 * hosts that may serve updates. The system property "intercom.servers" (comma-separated origins)
 * replaces the built-in list, so a run or a test points the app at a server on this machine.
 */
package com.velmetix.intercom

import com.velmetix.intercom.core.Net

object Config {
    private val DEFAULT_SERVERS = listOf("https://intercom.lan", "https://intercom.velmetix.com")

    val SERVERS: List<String>
        get() = System.getProperty("intercom.servers")
            ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.takeIf { it.isNotEmpty() }
            ?: DEFAULT_SERVERS

    /** The office server is the first listed; its host is the one the office CA is pinned for. */
    val OFFICE_HOST: String get() = Net.hostOf(SERVERS.first())

    val ALLOWED_HOSTS: Set<String> get() = SERVERS.map { Net.hostOf(it) }.toSet()
}
