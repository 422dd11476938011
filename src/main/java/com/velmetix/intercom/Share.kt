/*
 * Receives files shared into the app and hands them to the web client. `uris` collects the shared
 * Uris from an intent. `take` copies up to ten of them into a fresh cache folder and records them
 * in `items`. `item` looks entries up by position so they can be served at `PATH` plus the index.
 * `script` builds JavaScript that passes those URLs, names and types, plus any shared text, to the
 * page. `take` must run first, each call replaces the previous batch, and all access to `items`
 * goes through methods synchronized on this object.
 */
package com.velmetix.intercom

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

// Android share-target. Incoming SEND / SEND_MULTIPLE intents from another app's
// Share sheet are stored in cacheDir and served to the injected web client at an
// internal path; the bootstrap script then calls the client's share flow.
object Share {
    /**
     * 100 shl 20 is 104,857,600 bytes; it is checked against the provider's reported size and
     * again against the bytes actually copied.
     */
    private const val MAX = 100L shl 20                       // 100 MB cap
    /**
     * The script builds each item URL as origin + PATH + index, where the index is the item's
     * position in `items`.
     */
    const val PATH = "/__native_share/"

    /**
     * Only `take` fills this list; readers go through the synchronized `item` and `script`.
     */
    private val items = mutableListOf<Item>()

    data class Item(val file: File, val name: String, val mime: String)

    /** Extract the Uri(s) shared into this activity (intent + clipData both mined). */
    fun uris(i: Intent): List<Uri> {
        val out = mutableListOf<Uri>()
        when (i.action) {
            Intent.ACTION_SEND -> {
                // API 33 added the typed overload; older releases use the deprecated untyped one.
                val u = if (Build.VERSION.SDK_INT >= 33)
                    i.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                else @Suppress("DEPRECATION") i.getParcelableExtra(Intent.EXTRA_STREAM)
                u?.let(out::add)
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                val list = if (Build.VERSION.SDK_INT >= 33)
                    i.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                else @Suppress("DEPRECATION") i.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
                list?.let(out::addAll)
            }
        }
        // The clip data is read only when the extras gave nothing, so a Uri present in both places
        // is not added twice.
        if (out.isEmpty()) i.clipData?.let { cd ->
            for (k in 0 until cd.itemCount) cd.getItemAt(k).uri?.let(out::add)
        }
        return out
    }

    /** Copy shared items into cacheDir (replacing any earlier batch). Returns an error string or null. */
    @Synchronized
    fun take(ctx: Context, list: List<Uri>): String? {
        // Deleting the folder first removes every file from the earlier batch, including ones the
        // page may still hold URLs for.
        val dir = File(ctx.cacheDir, "shared").apply { deleteRecursively(); mkdirs() }
        items.clear()
        var err: String? = null
        // The file on disk is named after the input position, but `items` stays compact, so a
        // skipped Uri shifts later entries down by one index.
        list.take(10).forEachIndexed { idx, u ->
            try {
                // These defaults stand when the provider returns no row or null columns; a size of
                // -1 skips the early check and leaves the limit to the copy loop.
                var name = "file"; var size = -1L
                ctx.contentResolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                    ?.use { c ->
                        if (c.moveToFirst()) {
                            c.getString(0)?.let { name = it }
                            if (!c.isNull(1)) size = c.getLong(1)
                        }
                    }
                // A reported size of 200 MB sets the error and skips only this Uri; `err` keeps
                // just the latest failure message.
                if (size > MAX) { err = ctx.getString(R.string.share_too_big, name); return@forEachIndexed }
                // The MIME type comes from the provider first, then from the lower-cased extension
                // (for example "photo.JPG" gives "jpg"), then falls back to octet-stream.
                val mime = ctx.contentResolver.getType(u)
                    ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
                    ?: "application/octet-stream"
                // A name with no dot gets an extension from its type, for example "file" with
                // image/png becomes "file.png".
                if (!name.contains('.'))
                    MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)?.let { name = "$name.$it" }
                val f = File(dir, idx.toString())
                ctx.contentResolver.openInputStream(u)!!.use { inp ->
                    FileOutputStream(f).use { out ->
                        val buf = ByteArray(65536); var total = 0L; var n: Int
                        // read returns -1 at end of stream, which ends the loop.
                        while (inp.read(buf).also { n = it } >= 0) {
                            total += n
                            // Going over the limit mid-copy throws; the catch below sets the
                            // error, the item is not added, and the partial file stays until the
                            // next `take`.
                            if (total > MAX) throw IllegalStateException("big")
                            out.write(buf, 0, n)
                        }
                    }
                }
                // Replace characters that are not allowed in file names.
                val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
                items.add(Item(f, safe, mime))
            } catch (e: Exception) { err = ctx.getString(R.string.share_too_big, "") }
        }
        return err
    }

    /**
     * Returns null for any index outside the current batch.
     */
    @Synchronized fun item(n: Int): Item? = items.getOrNull(n)

    /** The one-shot bootstrap script that busy-waits (0.5 s × 60) for the client's share hook,
     *  then hands it the items and text. Null when there is nothing to send. */
    @Synchronized fun script(origin: String, text: String?): String? {
        // Returns null only when there are no files and the text is null or blank.
        if (items.isEmpty() && text.isNullOrBlank()) return null
        val arr = JSONArray()
        items.forEachIndexed { i, it -> arr.put(JSONObject().put("url", origin + PATH + i).put("name", it.name).put("mime", it.mime)) }
        // quote produces a quoted, escaped string literal that can be embedded directly in the
        // script.
        val t = JSONObject.quote(text ?: "")
        // Checks at n = 0 through 60, 500 ms apart, about 30 s in all, then shows a toast; the
        // toast call is wrapped in try in case that function is absent on the page.
        return "(function t(n){if(window.chatEnabled&&window.chatShareNative){chatShareNative($arr,$t)}" +
               "else if(n<60){setTimeout(function(){t(n+1)},500)}else{try{toast('Log in first, then share again')}catch(e){}}})(0)"
    }
}
