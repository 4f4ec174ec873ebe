package com.brimelix.remote.agent

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.MediaStoreProvider
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class PhoneFilesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val appRoot get() = ctx.getExternalFilesDir(null)!!

    private lateinit var mediaStore: MediaStoreProvider

    /** The host's media store, as Android has one. */
    @Before fun registerMediaStore() {
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
    }

    @After fun closeMediaStore() = mediaStore.shutdown()

    private fun fails(message: String, call: () -> Unit) =
        assertEquals(message, assertThrows(IOException::class.java) { call() }.message)

    @Test fun listShowsNamesAndSizes() {
        PhoneFiles.write(ctx, "app:inbox/b.txt", "hello")
        PhoneFiles.mkdir(ctx, "app:inbox/a")
        assertEquals("a/\nb.txt (5 bytes)", PhoneFiles.list(ctx, "app:inbox"))
        PhoneFiles.mkdir(ctx, "app:empty")
        assertEquals("(empty: app:empty)", PhoneFiles.list(ctx, "app:empty"))
        fails("no such directory: app:nope") { PhoneFiles.list(ctx, "app:nope") }

        PhoneFiles.write(ctx, "note.txt", "hi there")
        PhoneFiles.write(ctx, "Documents/x.md", "x")
        assertEquals("note.txt (8 bytes)", PhoneFiles.list(ctx, ""))
        assertEquals("x.md (1 bytes)", PhoneFiles.list(ctx, "/Documents"))
        assertTrue(PhoneFiles.list(ctx, "Music").startsWith("(no media-store files under 'Music/'"))
    }

    @Test fun readIsBoundedAt64KiB() {
        PhoneFiles.write(ctx, "app:a.txt", "alpha")
        PhoneFiles.write(ctx, "Download/b.txt", "beta")
        assertEquals("alpha", PhoneFiles.read(ctx, "app:a.txt"))
        assertEquals("beta", PhoneFiles.read(ctx, "b.txt"))

        val big = "x".repeat(64 * 1024 + 10)
        val cut = "x".repeat(64 * 1024) + "\n\u2026[truncated at 65536 bytes]"
        PhoneFiles.write(ctx, "app:big.log", big)
        PhoneFiles.write(ctx, "Download/big.log", big)
        assertEquals(cut, PhoneFiles.read(ctx, "app:big.log"))
        assertEquals(cut, PhoneFiles.read(ctx, "Download/big.log"))

        fails("no such file: app:none.txt") { PhoneFiles.read(ctx, "app:none.txt") }
        fails("not found in shared storage: none.txt (try app: for app-private files)") { PhoneFiles.read(ctx, "none.txt") }
    }

    @Test fun writeCreatesAndOverwrites() {
        assertEquals("wrote 11 bytes to app:n/o.txt", PhoneFiles.write(ctx, "app:n/o.txt", "first draft"))
        assertEquals("wrote 3 bytes to app:n/o.txt", PhoneFiles.write(ctx, "app:n/o.txt", "end"))
        assertEquals("end", PhoneFiles.read(ctx, "app:n/o.txt"))

        assertEquals("wrote 11 bytes to Documents/o.txt", PhoneFiles.write(ctx, "Documents/o.txt", "first draft"))
        assertEquals("wrote 3 bytes to Documents/o.txt", PhoneFiles.writeBytes(ctx, "Documents/o.txt", byteArrayOf(1, 2, 3)))
        assertEquals("o.txt (3 bytes)", PhoneFiles.list(ctx, "Documents"))
        ctx.contentResolver.query(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
            arrayOf("mime_type", "is_pending"), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("text/plain", it.getString(0))
            assertEquals(0, it.getInt(1))
        }
        fails("no file name in path: Documents/") { PhoneFiles.write(ctx, "Documents/", "x") }
    }

    @Test fun moveCrossesScopes() {
        PhoneFiles.write(ctx, "app:song.mp3", "la la")
        assertEquals("moved app:song.mp3 -> Music/song.mp3 (5 bytes): wrote 5 bytes to Music/song.mp3",
            PhoneFiles.move(ctx, "app:song.mp3", "Music/song.mp3"))
        assertFalse(File(appRoot, "song.mp3").exists())
        PhoneFiles.move(ctx, "Music/song.mp3", "app:back/song.mp3")
        assertEquals("la la", PhoneFiles.read(ctx, "app:back/song.mp3"))
        fails("not found: Music/song.mp3") { PhoneFiles.move(ctx, "Music/song.mp3", "app:again.mp3") }
    }

    @Test fun mkdirInBothScopes() {
        assertEquals("created directory app:a/b", PhoneFiles.mkdir(ctx, "app:a/b"))
        assertEquals("created directory app:a/b", PhoneFiles.mkdir(ctx, "app:a/b"))
        assertTrue(File(appRoot, "a/b").isDirectory)
        PhoneFiles.write(ctx, "app:file", "")
        fails("cannot create directory: app:file") { PhoneFiles.mkdir(ctx, "app:file") }

        assertEquals("created directory Pictures/trip/ (via shared-storage placeholder)", PhoneFiles.mkdir(ctx, "Pictures/trip/"))
        assertTrue(PhoneFiles.list(ctx, "Pictures/trip").startsWith("(no media-store files"))
    }

    @Test fun deleteInBothScopesAndAnotherOwnersFile() {
        PhoneFiles.write(ctx, "app:old.txt", "x")
        assertEquals("deleted app:old.txt", PhoneFiles.delete(ctx, "app:old.txt"))
        fails("no such file: app:old.txt") { PhoneFiles.delete(ctx, "app:old.txt") }

        PhoneFiles.write(ctx, "old.txt", "x")
        assertEquals("deleted old.txt", PhoneFiles.delete(ctx, "old.txt"))
        fails("not found in shared storage: old.txt") { PhoneFiles.delete(ctx, "old.txt") }

        ctx.contentResolver.insert(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), ContentValues().apply {
            put("_display_name", "theirs.jpg"); put("relative_path", "DCIM/"); put("owner_package_name", "com.other.camera")
        })
        fails("Android requires the owner's confirmation to delete DCIM/theirs.jpg (system dialog needed on-device)") {
            PhoneFiles.delete(ctx, "DCIM/theirs.jpg")
        }
    }

    @Test fun appPathsStayInTheAppsFiles() {
        fails("path outside app files: app:../../secret") { PhoneFiles.read(ctx, "app:../../secret") }
        assertEquals(appRoot.absolutePath, PhoneFiles.externalRoot(ctx))
    }
}
