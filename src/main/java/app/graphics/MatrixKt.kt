/*
 * Builders that return a fresh android.graphics.Matrix for a rotation about a pivot, a scale or a
 * translation, plus helpers to combine two matrices and read out the values.
 */
package app.graphics

import android.graphics.Matrix

internal inline fun rotationMatrix(rotate: Float, pivotX: Float = 0F, pivotY: Float = 0F): Matrix {
    val matrix = Matrix()
    matrix.setRotate(rotate, pivotX, pivotY)
    return matrix
}

internal inline fun scaleMatrix(sx: Float = 1F, sy: Float = 1F): Matrix {
    val matrix = Matrix()
    matrix.setScale(sx, sy)
    return matrix
}

/**
 * Copies this and then pre-concatenates, so the result is this × matrix: points get the argument's
 * transform first, then this one's, and neither input changes.
 */
internal inline fun Matrix.concatMatrix(matrix: Matrix): Matrix {
    val result = Matrix(this)
    result.preConcat(matrix)
    return result
}

internal inline fun translationMatrix(dx: Float = 0F, dy: Float = 0F): Matrix {
    val matrix = Matrix()
    matrix.setTranslate(dx, dy)
    return matrix
}

/**
 * getValues fills the nine entries in row-major order into the new array.
 */
internal inline fun Matrix.toFloatArray(): FloatArray {
    val matrix = FloatArray(9)
    this.getValues(matrix)
    return matrix
}
