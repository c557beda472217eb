package app.myinventory

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.security.MessageDigest

/** Checks a downloaded APK against the update manifest before it is offered for install. */
object ApkVerifier {

    /**
     * True only when the size and SHA-256 match the manifest (each when given) and the package
     * manager reads the file as this package at the offered versionCode, signed by the manifest's
     * certificate (when given). Anything unreadable gives false.
     */
    fun verify(context: Context, file: File, info: UpdateCheck.Info): Boolean = try {
        if (info.sizeBytes != null && file.length() != info.sizeBytes) false
        else if (info.sha256 != null && sha256(file) != info.sha256) false
        else {
            // Signing certificates are asked for only when the manifest names one, so a check
            // without one does not rest on the signature reader (Robolectric's reads none).
            val flags = if (info.certSha256 == null) 0
            else if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
            else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
            val pi = context.packageManager.getPackageArchiveInfo(file.path, flags)
            @Suppress("DEPRECATION")
            val code = if (Build.VERSION.SDK_INT >= 28) pi?.longVersionCode else pi?.versionCode?.toLong()
            @Suppress("DEPRECATION")
            val signers = if (Build.VERSION.SDK_INT >= 28) pi?.signingInfo?.apkContentsSigners else pi?.signatures
            pi != null && pi.packageName == context.packageName && code == info.versionCode &&
                (info.certSha256 == null || signers.orEmpty().any { hex(sha().digest(it.toByteArray())) == info.certSha256 })
        }
    } catch (_: Throwable) {
        false
    }

    private fun sha() = MessageDigest.getInstance("SHA-256")

    /** Streams the file, so a large APK is never held in memory whole. */
    private fun sha256(file: File): String {
        val md = sha()
        file.forEachBlock(64 * 1024) { buf, n -> md.update(buf, 0, n) }
        return hex(md.digest())
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
