/*
 * Path set operations, each returning a new Path and leaving both operands unchanged, plus
 * flattening of a path into line segments.
 */
package app.graphics

import android.graphics.Path
import android.graphics.Path.Op
import androidx.annotation.RequiresApi
import androidx.core.graphics.PathSegment
import androidx.core.graphics.PathUtils

/**
 * op(this, path, ...) writes into the empty result, so no copy of this is needed, unlike the other
 * operations, which copy this first.
 */
internal inline fun Path.intersect(path: Path): Path {
    val result = Path()
    result.op(this, path, Op.INTERSECT)
    return result
}

/**
 * PathUtils.flatten needs API 26; acceptableError bounds how far the segments may deviate from the
 * curve.
 */
@RequiresApi(26)
internal inline fun Path.approximate(acceptableError: Float = 0.5F): Iterable<PathSegment> {
    return PathUtils.flatten(this, acceptableError)
}

internal inline fun Path.difference(path: Path): Path {
    val result = Path(this)
    result.op(path, Op.DIFFERENCE)
    return result
}

internal inline fun Path.unite(path: Path): Path {
    val result = Path(this)
    result.op(path, Op.UNION)
    return result
}

/**
 * Another name for unite, giving the same result.
 */
internal inline fun Path.union(path: Path): Path = unite(path)

@JvmName("xor")
internal inline fun Path.xor(path: Path): Path {
    val result = Path(this)
    result.op(path, Op.XOR)
    return result
}
