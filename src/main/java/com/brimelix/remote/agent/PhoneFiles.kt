package com.brimelix.remote.agent

import android.app.RecoverableSecurityException
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException

/**
 * File access on the phone, executed locally.
 *
 * Two scopes (the path decides):
 *
 *   1) App-private: any path starting with  app:  maps to the app's external
 *      files dir (or the internal files dir if there is none):
 *         app:inbox/note.txt  ->  <external files dir>/inbox/note.txt
 *
 *   2) Shared storage: any OTHER path is a relative path in shared storage,
 *      defaulting to "Download/" when no folder is given. Access goes through
 *      MediaStore.Files. Deleting a file the app did not create may need the
 *      owner's confirmation; that is reported as an error instead of crashing.
 *      Listing only sees files indexed by MediaStore under the path;
 *      use "app:" for anything else.
 */
object PhoneFiles {
    private const val MAX_READ = 64 * 1024
    private const val MAX_LIST = 200

    // ---------- app-private scope ----------
    private fun appFile(ctx: Context, rel: String): File {
        val root = (ctx.getExternalFilesDir(null) ?: ctx.filesDir).canonicalFile
        val f = File(root, rel.trimStart('/')).canonicalFile
        if (f != root && !f.path.startsWith(root.path + File.separator))
            throw IOException("path outside app files: app:$rel")
        return f
    }
    private fun isAppPath(path: String) = path.startsWith("app:")
    private fun appRel(path: String) = path.removePrefix("app:")

    // ---------- shared-storage scope (MediaStore) ----------
    private fun mediaUri(ctx: Context): Uri =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        else MediaStore.Files.getContentUri("external")

    /** Split a logical path into (relative_path, display_name). */
    private fun splitRel(path: String): Pair<String, String> {
        val p = path.trim().trimStart('/')
        val i = p.lastIndexOf('/')
        return if (i < 0) Pair("", p) else Pair(p.substring(0, i + 1), p.substring(i + 1))
    }

    private fun mimeFor(name: String): String {
        val ext = name.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "txt", "md", "log", "html", "csv", "json", "kt", "py" -> "text/plain"
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "pdf" -> "application/pdf"
            "mp3" -> "audio/mpeg"
            "mp4" -> "video/mp4"
            else -> "application/octet-stream"
        }
    }

    /** Resolve an existing MediaStore entry by path, or null. */
    private fun findUri(ctx: Context, relPath: String): Uri? {
        val (rel, name) = splitRel(relPath)
        if (name.isEmpty()) return null
        val sel = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " +
                  MediaStore.MediaColumns.RELATIVE_PATH + "=?"
        val arg = if (rel.isEmpty()) "Download/" else rel
        ctx.contentResolver.query(mediaUri(ctx), arrayOf(MediaStore.MediaColumns._ID),
            sel, arrayOf(name, arg), null)?.use { c ->
            if (c.moveToFirst()) {
                val id = c.getLong(0)
                return Uri.withAppendedPath(mediaUri(ctx), id.toString())
            }
        }
        return null
    }

    // ---------- public ops ----------

    /** List names under a directory (media files for shared storage). */
    fun list(ctx: Context, path: String): String {
        if (isAppPath(path)) {
            val d = appFile(ctx, appRel(path))
            if (!d.exists()) throw IOException("no such directory: $path")
            val kids = d.listFiles()?.sortedBy { it.name } ?: emptyList()
            if (kids.isEmpty()) return "(empty: $path)"
            return kids.take(MAX_LIST).joinToString("\n") { f ->
                if (f.isDirectory) f.name + "/" else f.name + " (" + f.length() + " bytes)"
            }
        }
        val p = path.trim().trimStart('/')
        val dir = if (p.isEmpty()) "Download/" else if (p.endsWith("/")) p else "$p/"
        val sel = MediaStore.MediaColumns.RELATIVE_PATH + "=?"
        val out = mutableListOf<String>()
        ctx.contentResolver.query(mediaUri(ctx),
            arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.RELATIVE_PATH), sel, arrayOf(dir), null)?.use { c ->
            while (c.moveToNext() && out.size < MAX_LIST) {
                val nm = c.getString(0) ?: continue
                val sz = if (c.isNull(1)) 0L else c.getLong(1)
                out.add("$nm (" + sz + " bytes)")
            }
        }
        if (out.isEmpty()) return "(no media-store files under '" + dir +
            "' - path may be empty, app-private (try app:), or needs media permission)"
        return out.joinToString("\n")
    }

    /** Read a text file (bounded). */
    fun read(ctx: Context, path: String): String {
        if (isAppPath(path)) {
            val f = appFile(ctx, appRel(path))
            if (!f.isFile) throw IOException("no such file: $path")
            val bytes = f.readBytes()
            return String(if (bytes.size > MAX_READ) bytes.copyOf(MAX_READ) else bytes, Charsets.UTF_8) +
                (if (bytes.size > MAX_READ) "\n" + '\u2026' + "[truncated at " + MAX_READ + " bytes]" else "")
        }
        val uri = findUri(ctx, path) ?: throw IOException("not found in shared storage: $path (try app: for app-private files)")
        ctx.contentResolver.openInputStream(uri)?.use { ins ->
            val bytes = ins.readBytes()
            return String(if (bytes.size > MAX_READ) bytes.copyOf(MAX_READ) else bytes, Charsets.UTF_8) +
                (if (bytes.size > MAX_READ) "\n" + '\u2026' + "[truncated at " + MAX_READ + " bytes]" else "")
        }
        throw IOException("cannot open: $path")
    }

    /** Write text; overwrites existing, creates new ones via MediaStore. Returns a status string. */
    fun write(ctx: Context, path: String, content: String): String {
        return writeBytes(ctx, path, content.toByteArray(Charsets.UTF_8))
    }

    /** Read raw bytes from either scope. */
    private fun readBytes(ctx: Context, path: String): ByteArray {
        if (isAppPath(path)) {
            val f = appFile(ctx, appRel(path))
            if (!f.isFile) throw IOException("no such file: $path")
            return f.readBytes()
        }
        val uri = findUri(ctx, path) ?: throw IOException("not found: $path")
        return ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IOException("cannot open: $path")
    }

    /** Write raw bytes. Same overwrite-vs-create rules as write(). */
    fun writeBytes(ctx: Context, path: String, bytes: ByteArray): String {
        if (isAppPath(path)) {
            val f = appFile(ctx, appRel(path))
            f.parentFile?.mkdirs()
            f.writeBytes(bytes)
            return "wrote " + bytes.size + " bytes to " + path
        }
        val (rel, name) = splitRel(path)
        if (name.isEmpty()) throw IOException("no file name in path: " + path)
        val relArg = if (rel.isEmpty()) "Download/" else rel
        findUri(ctx, path)?.let { existing ->
            ctx.contentResolver.openOutputStream(existing, "wt")?.use { it.write(bytes) }
                ?: throw IOException("cannot open for overwrite: $path")
            return "wrote " + bytes.size + " bytes to " + path
        }
        val vals = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relArg)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeFor(name))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = ctx.contentResolver.insert(mediaUri(ctx), vals)
            ?: throw IOException("MediaStore insert failed for: $path")
        ctx.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
            ?: throw IOException("cannot open inserted file: $path")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            ctx.contentResolver.update(uri, done, null, null)
        }
        return "wrote " + bytes.size + " bytes to " + path
    }

    /** Move a file (copy raw bytes then delete source). Returns a status string. */
    fun move(ctx: Context, from: String, to: String): String {
        val data = readBytes(ctx, from)
        val status = writeBytes(ctx, to, data)
        delete(ctx, from)
        return "moved " + from + " -> " + to + " (" + data.size + " bytes): " + status
    }

    /** Create a directory (idempotent). Shared storage uses a keep-file placeholder. */
    fun mkdir(ctx: Context, path: String): String {
        if (isAppPath(path)) {
            val d = appFile(ctx, appRel(path))
            if (!d.mkdirs() && !d.isDirectory) throw IOException("cannot create directory: " + path)
            return "created directory " + path
        }
        // MediaStore has no first-class directories; materialize as a placeholder.
        val placeholder = path.trimEnd('/') + "/.jarvis_keep"
        write(ctx, placeholder, "")
        delete(ctx, placeholder)
        return "created directory " + path + " (via shared-storage placeholder)"
    }

    /** Delete a file. Shared files the app did not create may require owner approval. Returns a status string. */
    fun delete(ctx: Context, path: String): String {
        if (isAppPath(path)) {
            val f = appFile(ctx, appRel(path))
            if (!f.exists()) throw IOException("no such file: $path")
            if (!f.delete()) throw IOException("delete failed: $path")
            return "deleted $path"
        }
        val uri = findUri(ctx, path) ?: throw IOException("not found in shared storage: $path")
        try {
            val n = ctx.contentResolver.delete(uri, null, null)
            if (n <= 0) throw IOException("delete affected 0 rows: $path")
            return "deleted $path"
        } catch (e: RecoverableSecurityException) {
            // The confirmation dialog is not shown here; report the requirement instead.
            throw IOException("Android requires the owner's confirmation to delete " + path +
                " (system dialog needed on-device)")
        }
    }

    fun externalRoot(ctx: Context): String =
        (ctx.getExternalFilesDir(null) ?: Environment.getExternalStorageDirectory()).absolutePath
}
