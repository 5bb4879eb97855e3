/*
 * Region helpers that return a new Region for intersection, difference, union, xor and inversion,
 * leaving the receiver unchanged, and that walk the rectangles a Region is made of with
 * RegionIterator.
 */
package app.graphics

import android.graphics.Point
import android.graphics.Rect
import android.graphics.Region
import android.graphics.Region.Op
import android.graphics.RegionIterator

internal inline fun Region.intersectRect(rect: Rect): Region {
    val result = Region(this)
    result.op(rect, Op.INTERSECT)
    return result
}

@JvmName ("intersectRegion")
internal inline infix fun Region.intersect(region: Region): Region {
    val result = Region(this)
    result.op(region, Op.INTERSECT)
    return result
}

/**
 * Lets callers write point in region.
 */
internal inline operator fun Region.contains(point: Point): Boolean = this.contains(point.x, point.y)

internal inline fun Region.forEach(action: (Rect) -> Unit) {
    val iterator = RegionIterator(this)
    while (true) {
        // A new Rect each step, so action may keep the one it receives.
        val rect = Rect()
        if (!iterator.next(rect)) return
        action(rect)
    }
}

internal inline operator fun Region.iterator(): Iterator<Rect> {
    return object : Iterator<Rect> {
        /**
         * Looks one rectangle ahead: nextFound is filled when the iterator is built, so hasNext
         * only reads it.
         */
        val iterator = RegionIterator(this@iterator)
        val currentRect = Rect()
        var nextFound = iterator.next(currentRect)
        override operator fun next(): Rect {
            if (!nextFound) throw IndexOutOfBoundsException()

            // currentRect is reused by the look-ahead below, so a copy is returned; calling next
            // once the rectangles run out throws IndexOutOfBoundsException.
            val rect = Rect(currentRect)
            nextFound = iterator.next(currentRect)

            return rect
        }

        override fun hasNext(): Boolean = nextFound
    }
}

internal inline fun Region.minus(rect: Rect): Region {
    val result = Region(this)
    result.op(rect, Op.DIFFERENCE)
    return result
}

@JvmName("differenceRegion")
internal inline operator fun Region.minus(region: Region): Region {
    val result = Region(this)
    result.op(region, Op.DIFFERENCE)
    return result
}

/**
 * Takes the bounding rectangle minus the region, so only uncovered parts inside the bounds come
 * back; two separate rectangles yield the gap between them within their shared bounds.
 */
internal inline operator fun Region.not(): Region {
    val result = Region(bounds)
    result.op(this, Op.DIFFERENCE)
    return result
}

@JvmName("unionRect")
infix fun Region.or(rect: Rect): Region {
    val result = Region(this)
    result.union(rect)
    return result
}

@JvmName("unionRegion")
internal inline infix fun Region.or(region: Region): Region {
    val result = Region(this)
    result.op(region, Op.UNION)
    return result
}

internal inline fun Region.combine(rect: Rect): Region {
    val result = Region(this)
    result.union(rect)
    return result
}

internal inline fun Region.combine(region: Region): Region {
    val result = Region(this)
    result.op(region, Op.UNION)
    return result
}

/**
 * Same result as the not operator: the bounds rectangle minus this region.
 */
internal inline val Region.inverted: Region
    get() {
        val result = Region(bounds)
        result.op(this, Op.DIFFERENCE)
        return result
    }

internal inline infix fun Region.xor(rect: Rect): Region {
    val result = Region(this)
    result.op(rect, Op.XOR)
    return result
}

internal inline infix fun Region.xor(region: Region): Region {
    val result = Region(this)
    result.op(region, Op.XOR)
    return result
}
