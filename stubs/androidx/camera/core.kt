// Stand-in for the CameraX core calls the app makes: there is no camera device here. Bound image
// analysis delivers blank frames to its analyzer, one at a time, as a real front camera would.
package androidx.camera.core

import android.graphics.Bitmap
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

annotation class ExperimentalGetImage

class CameraSelector private constructor() {
    companion object {
        val DEFAULT_FRONT_CAMERA = CameraSelector()
    }
}

abstract class UseCase

interface ImageProxy : AutoCloseable {
    fun toBitmap(): Bitmap
}

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    /** No picture is drawn: the stand-in camera has none to show. */
    fun setSurfaceProvider(provider: SurfaceProvider) {}

    class Builder {
        fun build() = Preview()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        fun setBackpressureStrategy(strategy: Int) = this
        fun setOutputImageFormat(format: Int) = this
        fun build() = ImageAnalysis()
    }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null
    @Volatile private var bound = false

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    internal fun bind() { bound = true; nextFrame() }

    internal fun unbind() { bound = false }

    /** Sends one frame about 33 ms on; the next follows once this one is closed (KEEP_ONLY_LATEST). */
    private fun nextFrame() {
        val exec = executor ?: return
        val an = analyzer ?: return
        if (!bound) return
        val frame = object : ImageProxy {
            private val closed = AtomicBoolean()
            override fun toBitmap(): Bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
            override fun close() { if (closed.compareAndSet(false, true)) nextFrame() }
        }
        try {
            exec.execute { Thread.sleep(33); if (bound) an.analyze(frame) }
        } catch (e: RejectedExecutionException) {
            bound = false
        }
    }
}
