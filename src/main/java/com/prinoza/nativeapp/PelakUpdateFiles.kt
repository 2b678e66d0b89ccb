/*
 * Downloads an app update APK into a cache subfolder, checks it against the running app and hands
 * it to the system installer. A single Mutex makes cleanupInstalled and download run one at a
 * time, so one never deletes or renames files while the other is writing them. download accepts
 * only URLs that pass trustedUrl and streams into a .part file under size and free-space limits.
 * It then renames that file to update-<code>.apk and keeps it only if valid confirms the package
 * name, version code and signers. install takes the returned file, or first sends the user to the
 * unknown-sources setting.
 */
package com.prinoza.nativeapp

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal object PelakUpdateFiles {
    /**
     * MAX_BYTES caps both the declared Content-Length and the bytes actually read, while
     * RESERVE_BYTES is free space that must remain beyond the download.
     */
    const val MAX_BYTES = 100L * 1024L * 1024L
    private const val RESERVE_BYTES = 100L * 1024L * 1024L
    private val lock = Mutex()
    /**
     * Only names of the form update-<digits>.apk count as finished updates, and .part files are
     * matched separately by their suffix.
     */
    private val filename = Regex("update-([0-9]+)\\.apk")

    private fun directory(context: Context): File = File(context.cacheDir, "pelak-updates")

    /**
     * Any failed require throws IllegalArgumentException. Only an https URL on the fixed host
     * passes, with the default port, no user info, query or fragment, and a path like
     * /downloads/PELAK-Native-v1.2.3-preview.apk. A plain v1 fails because at least one dotted
     * part is required, and v1.2.3.4.5 fails because at most three may follow.
     */
    internal fun trustedUrl(raw: String): String {
        val uri = URI(raw)
        require(
            uri.scheme == "https" && uri.host == "updates.example" && uri.port == -1 &&
                uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null
        )
        require(Regex("""/downloads/PELAK-Native-v[0-9]+(?:\.[0-9]+){1,3}-preview\.apk""").matches(uri.rawPath))
        return uri.toASCIIString()
    }

    /**
     * Once the running build's VERSION_CODE reaches 41, a file named update-41.apk is removed. If
     * the folder is missing, listFiles returns null and the call does nothing.
     */
    suspend fun cleanupInstalled(context: Context) = lock.withLock {
        withContext(Dispatchers.IO) {
            directory(context).listFiles()?.forEach { file ->
                val code = filename.matchEntire(file.name)?.groupValues?.get(1)?.toLongOrNull()
                // Leftover partial downloads and update files whose code is this build's or lower are
                // removed
                if (file.name.endsWith(".part") || code != null && code <= BuildConfig.VERSION_CODE) {
                    file.delete()
                }
            }
        }
    }

    /**
     * Any exception, such as an archive that cannot be parsed, yields false through getOrDefault.
     * The archive's signers must equal the installed app's as a set of encoded certificate
     * strings, and an empty installed set always fails, so two empty sets never match.
     */
    private fun valid(context: Context, file: File, expectedCode: Int): Boolean = runCatching {
        if (!file.isFile || file.length() !in 1..MAX_BYTES) return false
        val pm = context.packageManager
        // From API 28 the certificates come from signingInfo, and older releases use the
        // deprecated signatures field.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val pkg = pm.getPackageArchiveInfo(file.absolutePath, flags) ?: return false
        val installed = pm.getPackageInfo(context.packageName, flags)
        fun signers(info: PackageInfo) = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") info.signatures).orEmpty().map { it.toCharsString() }.toSet()
        val installedSigners = signers(installed)
        pkg.packageName == context.packageName && PackageInfoCompat.getLongVersionCode(pkg) == expectedCode.toLong() && expectedCode > BuildConfig.VERSION_CODE && installedSigners.isNotEmpty() && signers(pkg) == installedSigners
    }.getOrDefault(false)

    /**
     * If a valid update-<code>.apk already exists, it is returned without any network access.
     * onProgress runs on the main thread, and only when Content-Length is present.
     */
    suspend fun download(context: Context, code: Int, rawUrl: String, onProgress: (Int) -> Unit): File = lock.withLock {
        withContext(Dispatchers.IO) {
            require(code > BuildConfig.VERSION_CODE)
            val url = trustedUrl(rawUrl)
            val dir = directory(context)
            if (!dir.isDirectory && !dir.mkdirs()) throw IllegalStateException("فضای ذخیره‌سازی در دسترس نیست.")
            val apk = File(dir, "update-$code.apk")
            val part = File(dir, "update-$code.part")
            // Every partial file and every other version's APK is removed, and a failed delete
            // aborts the call with IllegalStateException.
            dir.listFiles()?.filter { it.name.endsWith(".part") || filename.matches(it.name) && it != apk }?.forEach { check(it.delete()) { "پاک‌سازی فایل موقت ممکن نشد." } }
            if (valid(context, apk, code)) return@withContext apk
            if (apk.exists() && !apk.delete()) throw IllegalStateException("پاک‌سازی فایل ناقص ممکن نشد.")
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 15_000
                connection.readTimeout = 20_000
                // Redirects are not followed, so a 3xx response fails the HTTP_OK check.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                // Identity encoding keeps Content-Length in line with the bytes read, which the
                // later size checks compare against.
                connection.setRequestProperty("Accept-Encoding", "identity")
                if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("دریافت فایل ناموفق بود.")
                val declared = connection.getHeaderField("Content-Length")?.toLongOrNull()
                if (declared != null && declared !in 1..MAX_BYTES) throw IllegalStateException("اندازه فایل به‌روزرسانی معتبر نیست.")
                // Without a Content-Length, the code demands room for MAX_BYTES plus the reserve,
                // 200 MiB in all.
                if (dir.usableSpace < (declared ?: MAX_BYTES) + RESERVE_BYTES) throw IllegalStateException("فضای آزاد گوشی کافی نیست؛ ابتدا کمی فضا خالی کنید.")
                var downloaded = 0L
                var last = -1
                val buffer = ByteArray(64 * 1024)
                connection.inputStream.use { input -> part.outputStream().use { output ->
                    while (true) {
                        // Cancellation is checked before every read of up to 64 KiB, and the
                        // finally block then removes the partial file.
                        currentCoroutineContext().ensureActive()
                        val count = input.read(buffer)
                        if (count < 0) break
                        downloaded += count
                        if (downloaded > MAX_BYTES || declared != null && downloaded > declared) throw IllegalStateException("اندازه فایل معتبر نیست.")
                        if (dir.usableSpace < count + RESERVE_BYTES) throw IllegalStateException("فضای آزاد گوشی کافی نیست.")
                        output.write(buffer, 0, count)
                        // With 1,000,000 declared and 650,000 read, 65 is sent once, and later
                        // reads that still give 65 are skipped.
                        if (declared != null) (downloaded * 100 / declared).toInt().takeIf { it != last }?.let { last = it; withContext(Dispatchers.Main) { onProgress(it) } }
                    }
                } }
                // Zero bytes always fail, while a short download fails only when Content-Length
                // was given.
                if (downloaded <= 0 || declared != null && downloaded != declared) throw IllegalStateException("دانلود کامل نشد.")
                currentCoroutineContext().ensureActive()
                // The APK is checked after the rename, and on failure it is deleted so that the
                // next call downloads it again.
                if (!part.renameTo(apk)) throw IllegalStateException("ذخیره فایل ناموفق بود.")
                if (!valid(context, apk, code)) {
                    apk.delete()
                    throw IllegalStateException("هویت، نسخه یا امضای فایل معتبر نیست؛ نصب متوقف شد.")
                }
                apk
            } finally {
                connection.disconnect()
                // After a successful rename the .part file no longer exists, so this delete only
                // matters after an error or cancellation.
                part.delete()
            }
        }
    }

    /**
     * From API 26, if the app may not yet request installs, this opens that setting and returns
     * false, and the caller must call again later.
     */
    fun install(context: Context, apk: File): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
            context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
            return false
        }
        // The authority is the package name plus .updates, and the read grant lets the installer
        // open the content URI.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", apk)
        context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        return true
    }
}
