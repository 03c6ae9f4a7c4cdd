/*
 * All entries live in one map guarded by lock, and get and put touch only that map. Disk work
 * (load and flush) runs on the single-threaded executor, so it happens one task at a time and in
 * order. Until hydrate has run, puts are also kept in pending. Load replaces the map with the
 * file's contents and then lays pending back on top. Each put arranges a delayed flush, so a burst
 * of writes reaches disk together.
 */
package app.bridge

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * The app's storage: the page's entries and the native "sub." and "notifications." keys, kept as
 * one JSON object in the app's private files. Reads come from [cache]; [flush] writes it to
 * [storeFile] on [executor], keeping the previous file as [fallbackFile].
 */
object KeyValueStore {
    private const val FILE_NAME = "dispx_store.json"

    @JvmField val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    @JvmField val lock = Any()
    @JvmField val cache = HashMap<String, String>()
    /** Values put before the file was loaded; they win over the file's. */
    @JvmField val pending = HashMap<String, String>()
    @JvmField @Volatile var storeFile: File? = null
    /** The last good copy of [storeFile], read when that one is missing or unreadable. */
    @JvmField @Volatile var fallbackFile: File? = null
    @JvmField @Volatile var freeSpace = Long.MAX_VALUE
    @JvmField @Volatile var spaceCheckedAt = 0L
    @JvmField @Volatile var flushScheduled = false
    @JvmField @Volatile var lastError: String? = null
    /** Set while the expired screen shows the entries: the page may read them, not write. */
    @JvmField @Volatile var readOnly = false
    /** The file holds plain JSON, private to the app. */
    const val encrypted = false
    @Volatile private var hydrated = false

    @JvmStatic fun isHydrated() = hydrated

    /** Loads the store of this app's files (DeferredTask mode 3) and waits for it; once per file. */
    @JvmStatic fun hydrate(context: Context) {
        val file = File(context.filesDir, FILE_NAME)
        // Returns early only when the same path was already loaded; a context with another files
        // directory reloads.
        if (hydrated && file == storeFile) return
        storeFile = file
        fallbackFile = File(context.filesDir, "$FILE_NAME.bak")
        val done = CountDownLatch(1)
        executor.execute(DeferredTask(3, done))
        if (!done.await(10, TimeUnit.SECONDS)) Log.e("DispxStore", "store load timed out")
        hydrated = true
    }

    @JvmStatic fun load() {
        val loaded = HashMap<String, String>()
        // Tries the main file, then the copy; the first that parses is used and the other ignored.
        // A missing file throws inside the try and is skipped just like bad JSON.
        for (file in listOfNotNull(storeFile, fallbackFile)) {
            val json = try { JSONObject(file.readText()) } catch (e: Exception) { continue }
            for (key in json.keys()) loaded[key] = json.getString(key)
            break
        }
        synchronized(lock) {
            cache.clear()
            cache.putAll(loaded)
            // pending goes on last, so a value put before hydration beats the file's value for the
            // same key: file {a:1} with pending {a:2} gives a=2.
            cache.putAll(pending)
            pending.clear()
        }
        Log.i("DispxStore", "loaded ${loaded.size} entries")
    }

    @JvmStatic fun flush() {
        val file = storeFile ?: return
        val json = synchronized(lock) {
            // Cleared under the lock before the snapshot, so a put after this point schedules a
            // new flush rather than being lost.
            flushScheduled = false
            JSONObject(cache as Map<*, *>).toString()
        }
        try {
            // The copy is taken before the new write, so the fallback holds the previous flush's
            // contents.
            if (file.exists()) file.copyTo(fallbackFile!!, overwrite = true)
            // Writing a temp file and renaming it over the store means a failed write leaves the
            // old file whole.
            val temp = File(file.path + ".tmp")
            temp.writeText(json)
            if (!temp.renameTo(file)) throw IOException("cannot replace $file")
        } catch (e: IOException) {
            lastError = e.message
            Log.e("DispxStore", "flush failed", e)
        }
    }

    /** Flushes on the store's thread, waiting at most [timeoutMs]. */
    @JvmStatic fun flush(timeoutMs: Long) {
        try {
            executor.submit(BackendTask(1)).get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            Log.w("DispxStore", "flush did not finish in $timeoutMs ms", e)
        }
    }

    @JvmStatic fun get(key: String): String? = synchronized(lock) { cache[key] }

    /** Native writes, such as the "sub." and "notifications." keys, flushed like the page's. */
    @JvmStatic fun put(key: String, value: String) {
        synchronized(lock) {
            cache[key] = value
            // Before hydration the value also goes to pending, or load would overwrite it with the
            // file's.
            if (!hydrated) pending[key] = value
        }
        // Only the first put since the last flush began arranges a task. It runs 300 ms later, so
        // puts in that window share one write.
        if (!flushScheduled) {
            flushScheduled = true
            executor.schedule(BackendTask(1), 300L, TimeUnit.MILLISECONDS)
        }
    }

    /** The page's keys: under a product prefix, so never a native one. */
    @JvmStatic fun isValidKey(key: String) =
        ProductInfo.storagePrefixes.any { key.length > it.length && key.startsWith(it) }

    /** Deletes the files and their copies, then writes back what the cache still holds. */
    @JvmStatic fun deleteFiles() {
        storeFile?.delete()
        fallbackFile?.delete()
        // Runs on the caller's thread and recreates the store file from the cache. No fallback
        // copy is made, because the store file no longer exists when flush checks it.
        flush()
    }

    /** The numbers of content, private and entitlement ("sub.") keys. */
    @JvmStatic fun counts(): Triple<Int, Int, Int> = synchronized(lock) {
        // Private keys are those under a prefix followed by "private.", and content is every valid
        // key minus them. For prefix P, the keys Pentry.a, Pprivate.x and sub.license give (1, 1,
        // 1).
        val private = cache.keys.count { key -> ProductInfo.storagePrefixes.any { key.startsWith(it + "private.") } }
        Triple(cache.keys.count { isValidKey(it) } - private, private, cache.keys.count { it.startsWith("sub.") })
    }

    @JvmStatic fun entryCounts() = counts()
}
