/*
 * Loads images into ImageView targets with Coil. Each method builds an ImageRequest with a
 * placeholder, adds a rounded-corner transform in some cases, and enqueues it on the context's
 * image loader. Corner radii come from dimension resources resolved through the activity found for
 * the view's context. A null view or null data returns without doing anything.
 */
package app.tools

import android.content.Context
import android.widget.ImageView
import androidx.annotation.DimenRes
import coil.imageLoader
import coil.request.ImageRequest
import coil.transform.RoundedCornersTransformation
import com.obleza.webplayer.R

/**
 * 图片加载工具类
 */
object ImageUtils {

    private fun getDimen(context: Context?, @DimenRes id: Int): Int {
        // Returns 0 when findActivity yields no activity, so the transformation then keeps square
        // corners.
        return AppHelper.findActivity(context)?.resources?.getDimensionPixelSize(id) ?: 0
    }

    fun loadImage(imageView: ImageView?, url: Any?) {
        // A null view or URL is ignored, leaving the view's current drawable in place.
        if (imageView == null || url == null) return

        val imageLoader = imageView.context.imageLoader
        // url is passed through as Any, so whatever data types Coil accepts can be loaded here.
        val request = ImageRequest.Builder(imageView.context)
            .data(url)
            .target(imageView)
            .crossfade(300)
            .placeholder(R.drawable.img_placeholder)
            .build()
        // enqueue returns at once; the image is set on the view when loading finishes.
        imageLoader.enqueue(request)
    }

    fun loadRoundedImage(imageView: ImageView?, url: Any?) {
        if (imageView == null || url == null) return

        val imageLoader = imageView.context.imageLoader
        val request = ImageRequest.Builder(imageView.context)
            .data(url)
            .target(imageView)
            .placeholder(R.drawable.img_placeholder_round)
            .transformations(RoundedCornersTransformation(getDimen(imageView.context, R.dimen.rounded_image_radius).toFloat()))
            .build()
        imageLoader.enqueue(request)
    }

    /**
     * Same request as loadImage but without the 300 ms crossfade.
     */
    fun loadImageDefault(imageView: ImageView?, url: Any?) {
        if (imageView == null || url == null) return

        val imageLoader = imageView.context.imageLoader
        val request = ImageRequest.Builder(imageView.context)
            .data(url)
            .target(imageView)
            .placeholder(R.drawable.img_placeholder)
            .build()
        imageLoader.enqueue(request)
    }

    /**
     * Rounds by avatar_radius and uses the round placeholder.
     */
    fun loadAvatar(imageView: ImageView?, url: Any?) {
        if (imageView == null || url == null) return

        val imageLoader = imageView.context.imageLoader
        val request = ImageRequest.Builder(imageView.context)
            .data(url)
            .target(imageView)
            .placeholder(R.drawable.img_placeholder_round)
            .transformations(RoundedCornersTransformation(getDimen(imageView.context, R.dimen.avatar_radius).toFloat()))
            .build()
        imageLoader.enqueue(request)
    }

    /**
     * Uses the same avatar_radius as loadAvatar but with the square placeholder.
     */
    fun loadThumbnail(imageView: ImageView?, url: Any?) {
        if (imageView == null || url == null) return

        val imageLoader = imageView.context.imageLoader
        val request = ImageRequest.Builder(imageView.context)
            .data(url)
            .target(imageView)
            .placeholder(R.drawable.img_placeholder)
            .transformations(RoundedCornersTransformation(getDimen(imageView.context, R.dimen.avatar_radius).toFloat()))
            .build()
        imageLoader.enqueue(request)
    }
}
