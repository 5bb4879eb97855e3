/*
 * Runs block on the Canvas that this Picture records into and returns the Picture.
 */
package app.graphics

import android.graphics.Canvas
import android.graphics.Picture

internal inline fun Picture.record(width: Int, height: Int, block: (Canvas) -> Unit): Picture {
    val canvas = this.beginRecording(width, height)
    try {
        block.invoke(canvas)
    } finally {
        this.endRecording()
    }
    return this
}
