package app.imagecache

import coil.size.Dimension
import coil.size.Size

class HardwareBitmapPolicy(val config: Logger?) : HardwareBitmapService {

    companion object {

        /** Images whose width or height is at or below this value do not use hardware bitmaps. */
        private const val MAX_DIMENSION = 100
    }

    /** Allow hardware bitmaps only while file descriptors are available. */
    override fun isSupported() = FileDescriptorCounter.hasAvailableFileDescriptors(config)

    /** Disallow hardware bitmaps for small images (see [MAX_DIMENSION]). */
    override fun isSizeAllowed(size: Size): Boolean {
        // A non-pixel dimension counts as Int.MAX_VALUE, so an undefined side never blocks
        // hardware bitmaps. Both sides must exceed 100 pixels.
        val width = (size.width as? Dimension.Pixels)?.px ?: Int.MAX_VALUE
        if (width <= MAX_DIMENSION) return false

        val height = (size.height as? Dimension.Pixels)?.px ?: Int.MAX_VALUE
        return height > MAX_DIMENSION
    }
}
