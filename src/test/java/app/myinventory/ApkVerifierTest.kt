/*
 * Runs ApkVerifier.verify under Robolectric against small APKs copied from the test resources. The
 * first test accepts the matching APK, with and without the optional checks, and rejects a wrong
 * size, a wrong digest, a wrong versionCode, another package and a missing file. The second
 * registers archive info with one known signer, because the runtime reads none, and checks both a
 * matching and a wrong certificate digest.
 */
package app.myinventory

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApkVerifierTest {
    private val context = RuntimeEnvironment.getApplication()

    /** A copy of a tiny aapt-made APK (versionCode 8) from the test resources. */
    private fun apk(name: String) = File("src/test/resources", name).copyTo(File(context.cacheDir, name), true)

    /**
     * The defaults describe the file itself: its own digest and size and versionCode 8. The
     * certificate digest is null, so no signer check runs.
     */
    private fun info(f: File, code: Long = 8, sha: String? = sha256(f), size: Long? = f.length()) =
        UpdateCheck.Info(code, "8.0", f.name, sha, size, null, emptyList())

    @Test
    fun acceptsOnlyTheOfferedApkOfThisPackage() {
        val apk = apk("update-8.apk")
        assertTrue(ApkVerifier.verify(context, apk, info(apk)))
        // Null size and digest skip those two checks, leaving only the package name and
        // versionCode to match.
        assertTrue(ApkVerifier.verify(context, apk, info(apk, sha = null, size = null)))
        assertFalse(ApkVerifier.verify(context, apk, info(apk, size = apk.length() + 1)))
        // A digest of the right length that is not the file's.
        assertFalse(ApkVerifier.verify(context, apk, info(apk, sha = "0".repeat(64))))
        // The archive's versionCode is 8, so an offer of 9 fails.
        assertFalse(ApkVerifier.verify(context, apk, info(apk, code = 9)))
        val other = apk("other-package.apk")
        // The archive is intact, but its package name is not this app's.
        assertFalse(ApkVerifier.verify(context, other, info(other)))
        // The file does not exist, so no archive info is read and verify returns false.
        assertFalse(ApkVerifier.verify(context, File(context.cacheDir, "missing.apk"), info(apk, sha = null, size = null)))
    }

    @Test
    fun checksTheSignerWhenTheManifestNamesOne() {
        val apk = apk("update-8.apk")
        val der = byteArrayOf(1, 2, 3)
        // Robolectric's package manager reads no signers, so the archive's info is registered.
        shadowOf(context.packageManager).setPackageArchiveInfo(apk.path, PackageInfo().apply {
            packageName = context.packageName
            longVersionCode = 8
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(der))) }
        })
        assertTrue(ApkVerifier.verify(context, apk, info(apk).copy(certSha256 = sha256(der))))
        assertFalse(ApkVerifier.verify(context, apk, info(apk).copy(certSha256 = "0".repeat(64))))
    }

    companion object {
        /**
         * Uses the same lowercase hex format that ApkVerifier compares against.
         */
        fun sha256(bytes: ByteArray) =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        fun sha256(f: File) = sha256(f.readBytes())
    }
}
