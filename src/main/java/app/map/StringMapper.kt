/*
 * Turns each string into a Uri via Uri.parse for Coil's mapping step.
 */
package app.map

import android.net.Uri
import coil.map.Mapper
import coil.request.Options

class StringMapper: Mapper<String, Uri> {
    override fun map(data: String, options: Options): Uri {
        return Uri.parse(data)
    }

}
