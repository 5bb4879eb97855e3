/*
 * Coil view target that gets and sets the drawable directly on the wrapped ImageView, with
 * equality and hash based only on that view.
 */
package app.image.target

import android.graphics.drawable.Drawable
import android.widget.ImageView
import coil.target.GenericViewTarget

open class ImageViewTarget(imageView: ImageView) : GenericViewTarget<ImageView>() {

    override val view = imageView

    override var drawable: Drawable?
        get() = view.drawable
        set(value) = view.setImageDrawable(value)

    override fun equals(other: Any?) = this === other || other is ImageViewTarget && view == other.view

    override fun hashCode() = view.hashCode()
}
