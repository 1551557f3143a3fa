// Stand-in for the IntelliJ Platform: a range of offsets.
package com.intellij.openapi.util

interface Segment {
    val startOffset: Int
    val endOffset: Int
}
