// The system document picker's side, for the start command and the tests: a content provider that hands a file of
// this machine to the app as the picked document, a content:// URI whose display name is the file's name.
package com.gardato.arnavisensorconfigurator.stubs.host

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import org.robolectric.Robolectric

class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = "application/octet-stream"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        /** The URI the picker hands back for [file], with the provider set up to answer for it. */
        fun offer(file: File): Uri {
            Robolectric.setupContentProvider(PickedFiles::class.java, "picked.files")
            return Uri.Builder().scheme("content").authority("picked.files").path(file.absolutePath).build()
        }
    }
}
