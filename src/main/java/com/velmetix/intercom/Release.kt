/*
 * Holds one release's metadata as an immutable value with generated equality.
 */
package com.velmetix.intercom

data class Release(
    val code: Int, val name: String, val url: String, val sha: String,
    val size: Long, val notes: String, val minCode: Int, val server: String
)
