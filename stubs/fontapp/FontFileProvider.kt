// Stand-in for an emoji font provider app installed on the device: serves the bytes of the font file it
// is given at any of its URIs.
package fontapp

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

class FontFileProvider : ContentProvider() {
    lateinit var font: File

    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(font, ParcelFileDescriptor.MODE_READ_ONLY)

    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null

    override fun getType(uri: Uri) = null

    override fun insert(uri: Uri, values: ContentValues?) = null

    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
}
