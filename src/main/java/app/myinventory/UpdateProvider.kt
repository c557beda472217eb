/*
 * Gives the package installer read-only access to downloaded update APKs through content URIs. The
 * authority is the package name plus ".updates", and the last path segment is the file name.
 * uriFor builds these URIs, and openFile turns one back into a file in UpdateDownloader's
 * directory. All other provider operations do nothing.
 */
package app.myinventory

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/** Serves the downloaded update APKs (files of [UpdateDownloader.dir]) to the package installer. */
class UpdateProvider : ContentProvider() {
    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Only the last segment is used. A URI without one throws FileNotFoundException.
        val name = uri.lastPathSegment ?: throw FileNotFoundException(uri.toString())
        // Opened read-only, whatever mode the caller asks for.
        return ParcelFileDescriptor.open(
            File(UpdateDownloader.dir(context!!), name), ParcelFileDescriptor.MODE_READ_ONLY
        )
    }

    override fun getType(uri: Uri) = "application/vnd.android.package-archive"

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * Only the file name goes into the URI, so the file must be in UpdateDownloader.dir for
         * openFile to find it.
         */
        fun uriFor(context: Context, file: File): Uri =
            Uri.Builder().scheme("content").authority("${context.packageName}.updates").appendPath(file.name).build()
    }
}
