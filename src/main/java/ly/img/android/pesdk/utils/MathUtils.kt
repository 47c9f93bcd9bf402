/*
 * Bounds values into min..max; when min exceeds max, values below min give min and all others give
 * max.
 */
package ly.img.android.pesdk.utils

object MathUtils {
    // Written out instead of coerceIn, which throws when a region is empty (min > max).
    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = if (value < min) min else if (value > max) max else value
}

fun clamp(value: Int, min: Int, max: Int): Int = if (value < min) min else if (value > max) max else value
