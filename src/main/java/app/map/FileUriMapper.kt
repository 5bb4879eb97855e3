package app.map

import A4.firstPathSegment
import A4.isAndroidResourceUri
import android.content.ContentResolver
import android.net.Uri
import java.io.File
import u4.Options

class FileUriMapper : Mapper<Uri, File> {

    override fun map(data: Uri, options: Options): File? {
        return when {
            !data.isFileUri() -> null
            // For file URIs only the decoded path is used; scheme-less input keeps the whole
            // string as the path.
            data.scheme == ContentResolver.SCHEME_FILE -> data.path?.let(::File)
            else -> File(data.toString())
        }
    }
    
    /**
     * Resource URIs never match; a leading slash and a first path segment are both required.
     */
    fun Uri.isFileUri(): Boolean {
        return !isAndroidResourceUri() && (scheme == null || scheme == ContentResolver.SCHEME_FILE) && (path ?: "").startsWith('/')
                && firstPathSegment() != null
    }
}
