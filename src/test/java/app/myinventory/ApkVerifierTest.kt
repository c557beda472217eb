package app.myinventory

import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApkVerifierTest {
    private val context = RuntimeEnvironment.getApplication()

    /** A copy of a tiny aapt-made APK (versionCode 8) from the test resources. */
    private fun apk(name: String) = File("src/test/resources", name).copyTo(File(context.cacheDir, name), true)

    private fun info(f: File, code: Long = 8, sha: String? = sha256(f), size: Long? = f.length()) =
        UpdateCheck.Info(code, "8.0", f.name, sha, size, null, emptyList())

    @Test
    fun acceptsOnlyTheOfferedApkOfThisPackage() {
        val apk = apk("update-8.apk")
        assertTrue(ApkVerifier.verify(context, apk, info(apk)))
        assertTrue(ApkVerifier.verify(context, apk, info(apk, sha = null, size = null)))
        assertFalse(ApkVerifier.verify(context, apk, info(apk, size = apk.length() + 1)))
        assertFalse(ApkVerifier.verify(context, apk, info(apk, sha = "0".repeat(64))))
        assertFalse(ApkVerifier.verify(context, apk, info(apk, code = 9)))
        val other = apk("other-package.apk")
        assertFalse(ApkVerifier.verify(context, other, info(other)))
        assertFalse(ApkVerifier.verify(context, File(context.cacheDir, "missing.apk"), info(apk, sha = null, size = null)))
    }

    companion object {
        fun sha256(f: File) =
            MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
    }
}
