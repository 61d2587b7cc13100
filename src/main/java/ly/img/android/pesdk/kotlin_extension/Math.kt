/*
 * Raises a value to at least min, returning min when smaller.
 */
package ly.img.android.pesdk.kotlin_extension

fun <T : Comparable<T>> T.butMin(min: T): T = if (this < min) min else this
