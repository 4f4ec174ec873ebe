// Stand-in for MediaPipe's hand landmarker: the library is not served and its model can't be had.
// It loads the model asset it is given, so a missing model fails as the real one does, and reports
// for each frame the hand it is being shown: whoever drives the run sets shownHand (21 landmarks);
// by default no hand is shown.
package com.google.mediapipe.tasks.vision.handlandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode

class HandLandmarkerResult internal constructor(private val landmarks: List<List<NormalizedLandmark>>) {
    fun landmarks() = landmarks
}

class HandLandmarker private constructor(private val listener: (HandLandmarkerResult, MPImage) -> Unit) : AutoCloseable {
    @Volatile private var closed = false

    /** Reports the shown hand for [image] to the result listener. */
    fun detectAsync(image: MPImage, timestampMs: Long) {
        check(!closed) { "hand landmarker is closed" }
        val hand = shownHand
        listener(HandLandmarkerResult(if (hand.isEmpty()) emptyList() else listOf(hand)), image)
    }

    override fun close() { closed = true }

    class HandLandmarkerOptions private constructor(
        val baseOptions: BaseOptions,
        val resultListener: (HandLandmarkerResult, MPImage) -> Unit,
    ) {
        class Builder {
            private var base: BaseOptions? = null
            private var listener: ((HandLandmarkerResult, MPImage) -> Unit)? = null
            fun setBaseOptions(options: BaseOptions) = apply { base = options }
            fun setRunningMode(mode: RunningMode) = this
            fun setResultListener(listener: (HandLandmarkerResult, MPImage) -> Unit) = apply { this.listener = listener }
            fun setNumHands(count: Int) = this
            fun setMinHandDetectionConfidence(value: Float) = this
            fun setMinHandPresenceConfidence(value: Float) = this
            fun setMinTrackingConfidence(value: Float) = this
            fun build() = HandLandmarkerOptions(base!!, listener!!)
        }

        companion object {
            fun builder() = Builder()
        }
    }

    companion object {
        /** The hand in front of the stand-in camera: 21 landmarks, or empty for none. */
        @Volatile var shownHand: List<NormalizedLandmark> = emptyList()

        fun createFromOptions(context: Context, options: HandLandmarkerOptions): HandLandmarker {
            context.assets.open(options.baseOptions.modelAssetPath).use { it.readBytes() }
            return HandLandmarker(options.resultListener)
        }
    }
}
