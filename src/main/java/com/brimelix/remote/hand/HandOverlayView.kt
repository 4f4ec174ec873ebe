package com.brimelix.remote.hand

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.camera.core.ImageProxy
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark

/** Draws the tracked hand's landmarks and the gesture's label over the camera preview. */
class HandOverlayView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var mirrored = false
        set(value) { field = value; postInvalidate() }

    @Volatile private var hands: List<List<NormalizedLandmark>> = emptyList()
    @Volatile private var label = ""
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GREEN }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.YELLOW; textSize = 48f }

    /** Called from the landmarker's thread; the drawing itself happens on the main thread. */
    fun update(hands: List<List<NormalizedLandmark>>, gesture: String, action: String, tracking: Boolean) {
        this.hands = if (tracking) hands else emptyList()
        label = if (tracking) action else ""
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        for (hand in hands) for (p in hand) {
            val x = if (mirrored) 1f - p.x() else p.x()
            canvas.drawCircle(x * width, p.y() * height, 10f, dot)
        }
        if (label.isNotEmpty()) canvas.drawText(label, 24f, 64f, text)
    }
}

/** The frame as a Bitmap, or null where it can't be converted. */
fun ImageProxy.toBitmapSafe(): Bitmap? = try { toBitmap() } catch (e: Exception) { null }
