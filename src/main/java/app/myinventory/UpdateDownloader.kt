/*
 * Downloads a versioned APK into a cache subdirectory on a daemon thread, resuming a ".part" file
 * with an HTTP Range request, then renames it and checks it with ApkVerifier before reporting.
 * start() deletes other files in that directory and reuses an already verified APK if one exists.
 * Listener callbacks run on the main looper and are dropped once cancelled is set.
 */
package app.myinventory

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** Downloads the release APK into the app cache and verifies it before reporting it ready. */
class UpdateDownloader(
    context: Context,
    private val info: UpdateCheck.Info,
    private val url: String,
    private val listener: Listener
) {
    interface Listener {
        fun onProgress(done: Long, total: Long)
        fun onReady(file: File)
        fun onFailed()
    }

    private val appContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * Volatile because cancel() writes it from the caller's thread while the download and main
     * threads read it.
     */
    @Volatile private var cancelled = false

    val apkFile: File get() = File(dir(appContext), "my-inventory-${info.versionCode}.apk")
    private val partFile: File get() = File(dir(appContext), "my-inventory-${info.versionCode}.apk.part")

    fun start() {
        cancelled = false
        thread(isDaemon = true, name = "update-download") {
            try {
                cleanupOtherVersions()
                val dest = apkFile
                // A leftover APK that passes verification is reported without any network access;
                // one that fails is deleted and downloaded again.
                if (dest.isFile) {
                    if (ApkVerifier.verify(appContext, dest, info)) {
                        post { listener.onReady(dest) }
                        return@thread
                    }
                    dest.delete() // unverified leftover
                }
                download()
                // A cancelled run reports nothing and leaves the part file for cancel() to delete.
                if (cancelled) return@thread
                // A failed rename throws, which the catch turns into onFailed unless cancelled.
                if (!partFile.renameTo(dest)) throw IOException("rename failed")
                if (ApkVerifier.verify(appContext, dest, info)) {
                    post { listener.onReady(dest) }
                } else {
                    dest.delete()
                    partFile.delete()
                    post { listener.onFailed() }
                }
            } catch (_: Throwable) {
                if (!cancelled) post { listener.onFailed() }
            }
        }
    }

    fun cancel() {
        cancelled = true
        // The part file is deleted after a 300 ms pause on its own thread, so cancel() does not
        // block its caller.
        thread(isDaemon = true) { Thread.sleep(300); partFile.delete() }
    }

    private fun download() {
        // Resume from an existing partial file when there is one.
        var existing = if (partFile.isFile) partFile.length() else 0L
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 15_000
            // Redirects are not followed, so any 3xx status reaches the else branch and fails.
            instanceFollowRedirects = false
            useCaches = false
            if (existing > 0) setRequestProperty("Range", "bytes=$existing-")
        }
        try {
            val status = conn.responseCode
            val append = when (status) {
                HttpURLConnection.HTTP_PARTIAL -> true
                // The server ignored Range and sent the whole file, so the count restarts and the
                // part file is overwritten, not appended.
                HttpURLConnection.HTTP_OK -> { existing = 0; false }
                // The part file is deleted here, so the next start() requests from byte zero.
                416 -> { partFile.delete(); throw IOException("range not satisfiable") }
                else -> throw IOException("HTTP $status")
            }
            val contentLength = conn.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
            // With 4000 bytes on disk and a Content-Length of 6000, total is 10000; without a
            // usable length it falls back to info.sizeBytes or -1 for unknown.
            val total = if (contentLength > 0) existing + contentLength else info.sizeBytes ?: -1L
            var done = existing

            conn.inputStream.use { input ->
                FileOutputStream(partFile, append).use { output ->
                    val buf = ByteArray(32 * 1024)
                    var lastTick = 0L
                    while (!cancelled) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        done += n
                        val now = System.currentTimeMillis()
                        // Progress posts are throttled to about one per 150 ms.
                        if (now - lastTick > 150) {
                            lastTick = now
                            // Captured because done keeps growing before the posted block runs.
                            val soFar = done
                            post { listener.onProgress(soFar, total) }
                        }
                    }
                }
            }
            if (cancelled) return
            // The length check applies only when total is known.
            if (total > 0 && done != total) throw IOException("incomplete")
            // An unknown total reports done as the total.
            post { listener.onProgress(done, if (total > 0) total else done) }
        } finally {
            conn.disconnect()
        }
    }

    private fun cleanupOtherVersions() {
        val current = setOf(apkFile.name, partFile.name)
        dir(appContext).listFiles()?.filter { it.name !in current }?.forEach { it.delete() }
    }

    private fun post(block: () -> Unit) {
        // Checked again on the main thread, so a cancel between posting and running drops the
        // callback.
        if (!cancelled) main.post { if (!cancelled) block() }
    }

    companion object {
        fun dir(context: Context) = File(context.cacheDir, "updates").apply { mkdirs() }
    }
}
