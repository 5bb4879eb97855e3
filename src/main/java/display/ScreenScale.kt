package display

import kotlin.random.Random

/**
 * Random values for the episode bars' animation and the download range.
 */
object ScreenScale {

    /** A random factor in [0, 1): how far a bar moves in one frame. */
    fun factor(): Float = Random.nextFloat()

    /** A random value from [from] to [until], both included. */
    fun randomBetween(from: Long, until: Long): Long =
        if (until <= from) from else Random.nextLong(from, until + 1)
}
