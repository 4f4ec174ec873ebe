// Stand-in for Android's media store provider, which Robolectric lacks: the MediaStore.Files table in
// memory, each row's bytes in a file of its own. The host registers it under the "media" authority.
// As on Android, the app can't delete a row that another package owns: that throws
// RecoverableSecurityException.
package stubs

import android.app.PendingIntent
import android.app.RecoverableSecurityException
import android.app.RemoteAction
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

class MediaStoreProvider : ContentProvider() {
    private val db by lazy {
        SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, relative_path TEXT, " +
                "mime_type TEXT, _size INTEGER, is_pending INTEGER DEFAULT 0, owner_package_name TEXT)")
        }
    }

    private fun bytes(id: Long) = File(context!!.cacheDir, "media-store-$id")

    override fun onCreate() = true

    /**
     * Always null in this stub, unlike Android's media store, which gives an item's MIME type.
     */
    override fun getType(uri: Uri): String? = null

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        // The size column follows the stored bytes, as the media scanner keeps it.
        db.query("files", arrayOf("_id"), null, null, null, null, null).use { c ->
            while (c.moveToNext()) db.execSQL("UPDATE files SET _size=? WHERE _id=?", arrayOf(bytes(c.getLong(0)).length(), c.getLong(0)))
        }
        // Only the selection filters rows: an item URI's id is ignored, unlike Android, which
        // limits the query to that item.
        return db.query("files", projection, selection, args, null, null, sort)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        if (!row.containsKey("owner_package_name")) row.put("owner_package_name", context!!.packageName)
        return ContentUris.withAppendedId(uri, db.insertOrThrow("files", null, row))
    }

    /**
     * Only the URI's last segment picks the row; the selection is ignored, unlike Android.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        db.update("files", values, "_id=?", arrayOf(uri.lastPathSegment))

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val id = arrayOf(uri.lastPathSegment)
        val owner = db.query("files", arrayOf("owner_package_name"), "_id=?", id, null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) else null }
        val ctx = context!!
        if (owner != null && owner != ctx.packageName) {
            val ask = PendingIntent.getActivity(ctx, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
            throw RecoverableSecurityException(SecurityException("$uri belongs to $owner"), "Allow deleting this file?",
                RemoteAction(Icon.createWithResource(ctx, android.R.drawable.ic_delete), "Allow", "Allow deleting", ask))
        }
        bytes(ContentUris.parseId(uri)).delete()
        return db.delete("files", "_id=?", id)
    }

    override fun shutdown() = db.close()

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(bytes(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))
}
