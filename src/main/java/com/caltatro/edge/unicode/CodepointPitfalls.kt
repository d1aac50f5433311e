package com.caltatro.edge.unicode

/**
 * Code point checks for text a printer's built-in fonts cannot shape.
 */
object CodepointPitfalls {

    /** Myanmar (U+1000..U+109F), Myanmar Extended-A (U+AA60..U+AA7F), Extended-B (U+A9E0..U+A9FF). */
    private val MYANMAR_RANGES = listOf('\u1000'..'\u109F', '\uAA60'..'\uAA7F', '\uA9E0'..'\uA9FF')

    /** True when [s] holds any Myanmar code point (all three blocks lie in the BMP). */
    fun containsMyanmar(s: String): Boolean = s.any { c -> MYANMAR_RANGES.any { c in it } }
}
