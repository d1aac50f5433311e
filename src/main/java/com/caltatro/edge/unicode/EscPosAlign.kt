package com.caltatro.edge.unicode

/**
 * Justification for `ESC a n`; [n] is the command's argument.
 */
enum class EscPosAlign(val n: Byte) {
    LEFT(0),
    CENTER(1),
    RIGHT(2),
}
