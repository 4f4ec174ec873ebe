// Stand-in for MediaPipe's landmark container (not served).
package com.google.mediapipe.tasks.components.containers

/** A point with x and y normalised to the frame, 0 to 1. */
class NormalizedLandmark(private val x: Float, private val y: Float) {
    fun x() = x
    fun y() = y
}
