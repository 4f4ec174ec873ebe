/*
 * Runs the front camera through CameraX, hands each frame to a MediaPipe hand landmarker in
 * live-stream mode, and turns the returned landmarks into named gestures that drive taps, swipes,
 * scrolls and Back through the accessibility service. Control flows from the analyzer worker
 * (analyse) into detectAsync, and results come back asynchronously in handleResult, which
 * classifies, draws the overlay and dispatches at most one action per 650 ms. The busy flag is
 * shared by those two paths so only one frame is in detection at a time. startTracking must build
 * the landmarker and executor before startCamera, which aborts if the executor is gone.
 */
package com.brimelix.remote.hand

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarkerResult
import com.brimelix.remote.R
import com.brimelix.remote.agent.JarvisAccessibilityService

class HandTrackingActivity : AppCompatActivity() {

    /**
     * Indices into the 21-point MediaPipe hand landmark list; handleResult rejects hands with
     * fewer points, so these are always in range.
     */
    companion object {
        private const val TAG = "JarvisHand"
        private const val MODEL = "hand_landmarker.task" // in assets/
        private const val WRIST = 0
        private const val THUMB_TIP = 4; private const val THUMB_IP = 3
        private const val INDEX_TIP = 8; private const val INDEX_PIP = 6
        private const val MIDDLE_TIP = 12; private const val MIDDLE_PIP = 10
        private const val RING_TIP = 16; private const val RING_PIP = 14
        private const val PINKY_TIP = 20; private const val PINKY_PIP = 18
        private const val MIDDLE_MCP = 9
    }

    private lateinit var previewView: PreviewView
    private lateinit var overlay: HandOverlayView
    private lateinit var gestureText: TextView
    private lateinit var statusText: TextView
    private lateinit var btnMirror: Button
    private lateinit var btnStart: Button
    private lateinit var btnStop: Button
    private lateinit var btnConnectLaptop: Button

    /**
     * Built lazily on the first START and reused across stop/start; only onDestroy closes it.
     */
    private var landmarker: HandLandmarker? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private var analysisExecutor: java.util.concurrent.ExecutorService? = null
    /**
     * Text changes go through this main-looper handler because handleResult and the analyzer run
     * off the main thread.
     */
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Set on the analyzer worker when a frame is submitted and cleared by the result listener or
     * any failure path; while it is true, incoming frames are closed without detection.
     */
    @Volatile private var busy = false
    private var tracking = false

    private var lastActionTs = 0L
    /**
     * A lastPalmX of -1 means there is no previous palm sample, which suppresses swipe detection.
     */
    private var lastPalmX = -1f; private var lastPalmY = -1f; private var lastPalmTs = 0L
    private var loggedHand = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hand_tracking)
        previewView = findViewById(R.id.previewView)
        overlay = findViewById(R.id.handOverlay)
        gestureText = findViewById(R.id.gestureText)
        statusText = findViewById(R.id.statusText)
        btnMirror = findViewById(R.id.btnMirror)
        btnStart = findViewById(R.id.btnStart)
        btnStop = findViewById(R.id.btnStop)
        btnConnectLaptop = findViewById(R.id.btnConnectLaptop)

        btnStart.setOnClickListener { startTracking() }
        btnStop.setOnClickListener { stopTracking() }
        btnConnectLaptop.setOnClickListener { connectToLaptop() }
        btnMirror.setOnClickListener {
            overlay.mirrored = !overlay.mirrored
            // A negative scaleX flips the preview horizontally; the same mirrored flag also flips
            // tap x and swipe direction later.
            previewView.scaleX = if (overlay.mirrored) -1f else 1f
            btnMirror.text = if (overlay.mirrored) "MIRRORED" else "MIRROR"
        }
        previewView.scaleX = if (overlay.mirrored) -1f else 1f

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 9001)
        }
        updateStatus("Ready. Press START TRACKING.")
    }

    private fun startTracking() {
        // Prevents a second executor and camera binding on repeated START presses.
        if (tracking) return
        btnStart.isEnabled = false; btnStop.isEnabled = true
        try {
            // On failure the buttons are restored and tracking stays false, so START can be
            // retried.
            if (landmarker == null) landmarker = buildLandmarker()
        } catch (e: Exception) {
            Log.e(TAG, "could not start the hand model", e)
            updateStatus("Hand model failed to load: ${e.message}")
            btnStart.isEnabled = true; btnStop.isEnabled = false; return
        }
        tracking = true
        // one worker thread so frames are handled in order
        analysisExecutor = java.util.concurrent.Executors.newSingleThreadExecutor()
        startCamera()
        updateStatus("Tracking gestures - show your hand to the camera.")
    }

    private fun stopTracking() {
        // Unbinding stops new frames; nulling the executor makes a still-pending provider callback
        // in startCamera stop instead of binding.
        tracking = false
        try { cameraProvider?.unbindAll() } catch (_: Exception) {}
        analysisExecutor?.shutdown(); analysisExecutor = null
        btnStart.isEnabled = true; btnStop.isEnabled = false
        overlay.update(emptyList(), "", "", false)
        ui.post { gestureText.text = "No gesture detected" }
        updateStatus("Tracking stopped.")
    }

    /**
     * LIVE_STREAM mode delivers results to the listener rather than returning them, so
     * handleResult runs once per detected frame; with one hand requested, only hands[0] is ever
     * read.
     */
    private fun buildLandmarker(): HandLandmarker {
        val base = BaseOptions.builder().setModelAssetPath(MODEL).build()
        val opts = HandLandmarker.HandLandmarkerOptions.builder()
            .setBaseOptions(base)
            .setRunningMode(RunningMode.LIVE_STREAM)
            .setResultListener { result, _ -> handleResult(result) }
            .setNumHands(1)
            .setMinHandDetectionConfidence(0.5f)
            .setMinHandPresenceConfidence(0.5f)
            .setMinTrackingConfidence(0.5f)
            .build()
        return HandLandmarker.createFromOptions(this, opts)
    }

    private fun startCamera() {
        // The provider arrives via a future; the listener runs on the main executor, so view
        // access inside it is on the UI thread.
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            try {
                val provider = providerFuture.get().also { cameraProvider = it }
                val preview = Preview.Builder().build().apply {
                    setSurfaceProvider(previewView.surfaceProvider)
                }
                // KEEP_ONLY_LATEST drops frames the worker cannot keep up with instead of queueing
                // them, which pairs with the busy check in analyse.
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    .build()
                // frames are analysed on the dedicated worker, not on the main thread
                val exec = analysisExecutor ?: run { updateStatus("Tracking was stopped."); return@addListener }
                analysis.setAnalyzer(exec) { proxy -> analyse(proxy) }
                // Clearing earlier bindings first keeps a restart from stacking use cases on the
                // same lifecycle.
                provider.unbindAll()
                // Tied to this activity's lifecycle, so CameraX releases the camera when the
                // activity is destroyed.
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, preview, analysis)
            } catch (e: Exception) {
                Log.e(TAG, "camera failed", e)
                updateStatus("Camera failed: ${e.message}")
            }
        }, ContextCompat.getMainExecutor(this))
    }

    @androidx.annotation.OptIn(androidx.camera.core.ExperimentalGetImage::class)
    private fun analyse(proxy: ImageProxy) {
        try {
            // Dropping the frame here still reaches the finally block, which closes the proxy so
            // CameraX can deliver the next one.
            if (busy) return
            busy = true
            val bmp = proxy.toBitmapSafe()
            if (bmp == null) { busy = false; return }
            val mp = BitmapImageBuilder(bmp).build()
            val lm = landmarker
            if (lm == null) { busy = false; return }
            // Elapsed-realtime nanoseconds divided by 1000; this clock only grows, which
            // live-stream detection requires of successive timestamps.
            val ts = SystemClock.elapsedRealtimeNanos() / 1000L
            // detectAsync returns at once; busy stays true until handleResult clears it.
            try { lm.detectAsync(mp, ts) } catch (e: Exception) { busy = false; Log.w(TAG, "detectAsync failed", e) }
        } catch (e: Exception) {
            busy = false; Log.w(TAG, "frame failed", e)
        } finally {
            try { proxy.close() } catch (_: Exception) {}
        }
    }

    private fun handleResult(result: HandLandmarkerResult) {
        // Cleared first so the next frame can be submitted while this result is processed.
        busy = false
        val hands = result.landmarks()
        if (hands.isNotEmpty() && hands[0].size >= 21 && !loggedHand) {
            loggedHand = true; Log.i(TAG, "hand detected (${hands[0].size} landmarks)")
        }
        // On losing the hand the palm sample is reset, so a hand reappearing elsewhere is not read
        // as a swipe.
        if (hands.isEmpty() || hands[0].size < 21) {
            overlay.update(emptyList(), "", "", tracking)
            ui.post { if (gestureText.text != "No gesture detected") gestureText.text = "No gesture detected" }
            lastPalmX = -1f; return
        }
        val h = hands[0]
        // compute the gesture (pure landmark math) and the palm centre
        var (gesture, action) = classify(h)
        val palmX = h[MIDDLE_MCP].x(); val palmY = h[MIDDLE_MCP].y()
        // An open palm that moved more than 0.15 since the last palm sample is a swipe, named after
        // its larger shift; x is flipped when mirrored, as for taps, and y grows downward.
        val moveX = (palmX - lastPalmX) * (if (overlay.mirrored) -1f else 1f); val moveY = palmY - lastPalmY
        // Example: lastPalmX 0.40, palmX 0.62, moveY 0.05, not mirrored, gives moveX 0.22 > 0.15
        // and |moveX| ≥ |moveY|, so swipe_right; mirrored, moveX is -0.22 and it becomes
        // swipe_left.
        if (gesture == "open_palm" && lastPalmX >= 0f && kotlin.math.abs(moveX).coerceAtLeast(kotlin.math.abs(moveY)) > 0.15f) {
            gesture = if (kotlin.math.abs(moveX) >= kotlin.math.abs(moveY)) (if (moveX < 0f) "swipe_left" else "swipe_right")
                else if (moveY < 0f) "swipe_up" else "swipe_down"
            action = "Open palm -> ${gesture.replace('_', ' ')}"
        }

        overlay.update(hands, gesture, action, tracking)
        ui.post { gestureText.text = if (gesture.isEmpty()) "No gesture detected" else "Gesture: ${gesture.replace('_', ' ')}" }

        // ---- act on the gesture, at most one action per 650 ms ----
        val now = System.currentTimeMillis()
        // Wall-clock cooldown: a recognised gesture within 650 ms of the last action does nothing
        // and leaves the palm sample untouched.
        if (gesture.isNotEmpty() && now - lastActionTs >= 650) {
            when (gesture) {
                "pinch", "ok", "point" -> { // tap or confirm at the fingertip position
                    val tip = h[INDEX_TIP]
                    actTap(tip.x(), tip.y())
                    lastActionTs = now
                }
                "fist" -> { // hold / dead zone — no scroll
                    updateStatus("Fist -> hold")
                    lastActionTs = now
                }
                "peace" -> { // press Back
                    JarvisAccessibilityService.instance?.performAction("back", null, null, null)
                    updateStatus("Peace sign -> Back")
                    lastActionTs = now
                }
                "thumbs_up" -> { // scroll up
                    JarvisAccessibilityService.instance?.gestureScroll(0.5f, 0.75f, 3)
                    updateStatus("Thumbs up -> Scroll up")
                    lastActionTs = now
                }
                "open_palm" -> { // open palm scroll
                    JarvisAccessibilityService.instance?.performAction("scroll", null, null, null)
                    updateStatus("Open palm -> Scroll")
                    lastActionTs = now
                }
                "swipe_up", "swipe_down", "swipe_left", "swipe_right" -> {
                    // Requires the previous sample to be 40–700 ms old; otherwise no swipe fires
                    // and no cooldown is used, though the sample is still refreshed below. dx here
                    // is unmirrored, but the magnitude test uses absolute values, so it matches
                    // the classification check.
                    if (lastPalmX >= 0f && now - lastPalmTs in 40..700) {
                        val dx = palmX - lastPalmX; val dy = palmY - lastPalmY
                        val mag = kotlin.math.abs(dx).coerceAtLeast(kotlin.math.abs(dy))
                        if (mag > 0.15f) { actSwipe(gesture); lastActionTs = now }
                    }
                }
            }
            // Samples are only taken on frames with a gesture past the cooldown, so swipe movement
            // is measured from the last such frame.
            lastPalmX = palmX; lastPalmY = palmY; lastPalmTs = now
        }
    }

    /** Landmark-only gesture recogniser -> (gesture, action-label). */
    private fun classify(h: List<com.google.mediapipe.tasks.components.containers.NormalizedLandmark>): Pair<String, String> {
        // Distances use only normalised x and y; depth is ignored.
        fun dist(a: Int, b: Int) = kotlin.math.hypot(h[a].x() - h[b].x(), h[a].y() - h[b].y())
        // palm size as the reference scale
        val scale = kotlin.math.hypot(h[MIDDLE_MCP].x() - h[WRIST].x(), h[MIDDLE_MCP].y() - h[WRIST].y()).coerceAtLeast(0.001f)
        // finger "extended" = tip is farther from the wrist than its PIP joint
        fun ext(tip: Int, pip: Int) = dist(tip, WRIST) > dist(pip, WRIST) * 1.15f
        val indexUp = ext(INDEX_TIP, INDEX_PIP)
        val midUp = ext(MIDDLE_TIP, MIDDLE_PIP)
        val ringUp = ext(RING_TIP, RING_PIP)
        val pinkyUp = ext(PINKY_TIP, PINKY_PIP)
        // The thumb uses a looser 1.02 ratio against its IP joint than the 1.15 used for the
        // fingers.
        val thumbOut = dist(THUMB_TIP, WRIST) > dist(THUMB_IP, WRIST) * 1.02f
        // Example: scale 0.2 and a thumb-index gap of 0.09 give 0.45, under the 0.55 pinch
        // threshold.
        val pinchD = dist(THUMB_TIP, INDEX_TIP) / scale

        val upCount = listOf(indexUp, midUp, ringUp, pinkyUp).count { it }
        // Order matters: ok is tested before pinch and both before the finger counts, so a
        // touching thumb and index win over fist, peace or palm.
        return when {
            pinchD < 0.55f && midUp && ringUp && pinkyUp -> "ok" to "OK sign -> confirm"
            pinchD < 0.55f -> "pinch" to "Pinch -> click"
            upCount == 0 && !thumbOut -> "fist" to "Fist -> hold"
            // y grows downward, so the thumb tip must sit at least 0.08 above the wrist.
            upCount == 0 && thumbOut && h[THUMB_TIP].y() < h[WRIST].y() - 0.08f -> "thumbs_up" to "Thumbs up -> scroll up"
            indexUp && midUp && !ringUp && !pinkyUp -> "peace" to "Peace sign -> back"
            indexUp && !midUp && !ringUp && !pinkyUp -> "point" to "Point -> tap"
            // Reached only after peace and point fail, so any three or four raised fingers count.
            upCount >= 3 -> "open_palm" to "Open palm -> scroll"
            else -> "" to ""
        }
    }

    /**
     * nx and ny are normalised 0..1 and scaled to the full display size; if the service is absent,
     * only a status hint is shown.
     */
    private fun actTap(nx: Float, ny: Float) {
        val svc = JarvisAccessibilityService.instance ?: run {
            updateStatus("Turn on the JARVIS accessibility agent so gestures can act.")
            return
        }
        // Example on a 1080-pixel-wide screen: nx 0.3 maps to x 324, or 756 when mirrored.
        val x = if (overlay.mirrored) (1f - nx) * screenWidth() else nx * screenWidth()
        val y = ny * screenHeight()
        val ok = svc.gestureTap(x, y)
        updateStatus(if (ok) "Tapped ${x.toInt()},${y.toInt()}" else "Tap refused")
    }

    private fun actSwipe(gesture: String) {
        // Without the service, the swipe is skipped without any status message.
        val svc = JarvisAccessibilityService.instance ?: return
        val w = screenWidth(); val h = screenHeight()
        // Each swipe runs between 20%/80% or 30%/70% of the screen along its axis; the else branch
        // is swipe_down.
        val ok = when (gesture) {
            "swipe_up" -> svc.gestureSwipe(w * 0.5f, h * 0.7f, w * 0.5f, h * 0.3f)
            "swipe_left" -> svc.gestureSwipe(w * 0.8f, h * 0.5f, w * 0.2f, h * 0.5f)
            "swipe_right" -> svc.gestureSwipe(w * 0.2f, h * 0.5f, w * 0.8f, h * 0.5f)
            else -> svc.gestureSwipe(w * 0.5f, h * 0.3f, w * 0.5f, h * 0.7f)
        }
        updateStatus(if (ok) "Swiped ${gesture.replace('_', ' ')}" else "Swipe refused")
    }

    private fun screenWidth() = resources.displayMetrics.widthPixels.toFloat()
    private fun screenHeight() = resources.displayMetrics.heightPixels.toFloat()

    /**
     * Reads the stored link and key from the "jarvis" preferences and only reports them; the key's
     * value is never shown, just whether it is present.
     */
    private fun connectToLaptop() {
        val sp = getSharedPreferences("jarvis", MODE_PRIVATE)
        val base = sp.getString("base", "") ?: ""; val key = sp.getString("key", "") ?: ""
        if (base.isEmpty()) { updateStatus("No laptop link stored yet - open the JARVIS console once."); return }
        updateStatus("Laptop $base  (key ${if (key.isEmpty()) "MISSING" else "present"})")
    }

    /**
     * Posting makes this callable from the analyzer, the result listener and the main thread
     * alike.
     */
    private fun updateStatus(msg: String) { ui.post { statusText.text = msg } }

    override fun onDestroy() {
        super.onDestroy()
        // Closing the landmarker here and nulling it makes a late analyse call see null and skip
        // the frame.
        try { landmarker?.close() } catch (_: Exception) {}
        landmarker = null
        try { analysisExecutor?.shutdown() } catch (_: Exception) {}
    }
}
