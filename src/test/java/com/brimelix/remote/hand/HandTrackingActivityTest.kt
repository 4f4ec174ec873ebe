@file:Suppress("DEPRECATION") // the shadows record through obtain()

package com.brimelix.remote.hand

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.graphics.RectF
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import com.brimelix.remote.R
import com.brimelix.remote.agent.AgentActivityTest
import com.brimelix.remote.agent.JarvisAccessibilityService
import com.brimelix.remote.awaitMain
import com.brimelix.remote.connectAgent
import com.brimelix.remote.lastStroke
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class HandTrackingActivityTest {
    companion object {
        /** A hand: wrist low in the frame, palm 0.2 tall; [up] names the raised fingers (index 0 to pinky 3). */
        fun hand(vararg up: Int, thumb: Pair<Float, Float> = 0.55f to 0.85f): List<NormalizedLandmark> {
            val p = MutableList(21) { NormalizedLandmark(0.5f, 0.75f) }
            p[0] = NormalizedLandmark(0.5f, 0.9f)
            p[9] = NormalizedLandmark(0.5f, 0.7f)
            p[3] = NormalizedLandmark(0.35f, 0.75f)
            p[4] = NormalizedLandmark(thumb.first, thumb.second)
            for (f in 0..3) {
                val x = 0.4f + 0.07f * f
                p[6 + 4 * f] = NormalizedLandmark(x, 0.6f)
                p[8 + 4 * f] = NormalizedLandmark(x, if (f in up) 0.4f else 0.72f)
            }
            return p
        }
        val OUT = 0.2f to 0.7f
    }

    private var agent: ServiceController<JarvisAccessibilityService>? = null

    @After fun tearDown() {
        ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get().unbindAll()
        HandLandmarker.shownHand = emptyList()
        agent?.unbind()?.destroy()
    }

    private fun open() = Robolectric.buildActivity(HandTrackingActivity::class.java).setup().get()
    private fun click(a: HandTrackingActivity, id: Int) = a.findViewById<View>(id).performClick()
    private fun text(a: HandTrackingActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun await(a: HandTrackingActivity, id: Int, expected: String) =
        awaitMain({ text(a, id) }) { text(a, id) == expected }

    @Test fun openAsksForTheCameraWhenNotGranted() {
        val a = open()
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        assertEquals(9001, asked.requestCode)
        assertEquals("Ready. Press START TRACKING.", text(a, R.id.statusText))

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        assertNull(shadowOf(open()).lastRequestedPermission)
    }

    @Test fun startTracksFramesAndStopEndsThem() {
        val a = open()
        click(a, R.id.btnStart)
        await(a, R.id.statusText, "Tracking gestures - show your hand to the camera.")
        assertFalse(a.findViewById<View>(R.id.btnStart).isEnabled)
        HandLandmarker.shownHand = hand(0, 1)
        await(a, R.id.gestureText, "Gesture: peace")

        click(a, R.id.btnStop)
        await(a, R.id.statusText, "Tracking stopped.")
        assertEquals("No gesture detected", text(a, R.id.gestureText))
        assertTrue(a.findViewById<View>(R.id.btnStart).isEnabled)
        assertFalse(a.findViewById<View>(R.id.btnStop).isEnabled)
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("No gesture detected", text(a, R.id.gestureText))
    }

    @Test fun eachHandShapeIsRecognised() {
        val a = open()
        click(a, R.id.btnStart)
        await(a, R.id.gestureText, "No gesture detected")
        val shapes = listOf(
            hand(0, thumb = 0.42f to 0.42f) to "Gesture: pinch",
            hand(0, 1, 2, 3, thumb = 0.42f to 0.42f) to "Gesture: ok",
            hand() to "Gesture: fist",
            hand(thumb = OUT.first to 0.5f) to "Gesture: thumbs up",
            hand(0, 1) to "Gesture: peace",
            hand(0) to "Gesture: point",
            hand(0, 1, 2, thumb = OUT) to "Gesture: open palm",
            hand(thumb = 0.1f to 0.9f) to "No gesture detected",
        )
        for ((shape, expected) in shapes) {
            HandLandmarker.shownHand = shape
            await(a, R.id.gestureText, expected)
        }
        HandLandmarker.shownHand = hand(0).take(20)
        await(a, R.id.gestureText, "No gesture detected")
    }

    @Test fun gesturesActThroughTheAgent() {
        val a = open()
        click(a, R.id.btnStart)
        HandLandmarker.shownHand = hand(0)
        await(a, R.id.statusText, "Turn on the JARVIS accessibility agent so gestures can act.")

        agent = connectAgent()
        val service = agent!!.get()
        val agentShadow = shadowOf(service)
        await(a, R.id.statusText, "Tapped 128,188")
        assertEquals(RectF(128f, 188f, 128f, 188f), lastStroke(service))
        click(a, R.id.btnMirror)
        await(a, R.id.statusText, "Tapped 192,188")

        HandLandmarker.shownHand = hand(0, 1)
        await(a, R.id.statusText, "Peace sign -> Back")
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), agentShadow.globalActionsPerformed)
        Thread.sleep(400) // within 650 ms of the first Back: no second one
        assertEquals(1, agentShadow.globalActionsPerformed.size)

        HandLandmarker.shownHand = hand(thumb = OUT.first to 0.5f)
        await(a, R.id.statusText, "Thumbs up -> Scroll up")
        assertEquals(3, agentShadow.gesturesDispatched.last().description().strokeCount)
        assertEquals(RectF(160f, 235f, 160f, 352.5f), lastStroke(service))

        val list = AccessibilityNodeInfo.obtain().apply { isScrollable = true }
        agentShadow.setRootInActiveWindow(AccessibilityNodeInfo.obtain().also { shadowOf(it).addChild(list) })
        HandLandmarker.shownHand = hand(0, 1, 2, thumb = OUT)
        await(a, R.id.statusText, "Open palm -> Scroll")
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD), shadowOf(list).performedActions)
        // Moved 0.2 to the frame's left at the next sample: on the mirrored screen that is a swipe right.
        HandLandmarker.shownHand = hand(0, 1, 2, thumb = OUT).map { NormalizedLandmark(it.x() - 0.2f, it.y()) }
        await(a, R.id.statusText, "Swiped swipe right")
        assertEquals(RectF(64f, 235f, 256f, 235f), lastStroke(service))

        HandLandmarker.shownHand = hand()
        await(a, R.id.statusText, "Fist -> hold")
    }

    @Test fun mirrorFlipsPreviewAndOverlay() {
        val a = open()
        click(a, R.id.btnMirror)
        assertEquals("MIRRORED", text(a, R.id.btnMirror))
        assertEquals(-1f, a.findViewById<View>(R.id.previewView).scaleX)
        assertTrue(a.findViewById<HandOverlayView>(R.id.handOverlay).mirrored)
        click(a, R.id.btnMirror)
        assertEquals("MIRROR", text(a, R.id.btnMirror))
        assertEquals(1f, a.findViewById<View>(R.id.previewView).scaleX)
    }

    @Test fun connectLaptopShowsTheConsolesLink() {
        val a = open()
        click(a, R.id.btnConnectLaptop)
        await(a, R.id.statusText, "No laptop link stored yet - open the JARVIS console once.")
        AgentActivityTest.saveSettings("http://127.0.0.1:8766", "vj-1")
        click(a, R.id.btnConnectLaptop)
        await(a, R.id.statusText, "Laptop http://127.0.0.1:8766  (key present)")
    }

    @Config(shadows = [NoHandModel::class])
    @Test fun missingModelReportsAndGivesTheButtonsBack() {
        val a = open()
        click(a, R.id.btnStart)
        await(a, R.id.statusText, "Hand model failed to load: hand_landmarker.task")
        assertTrue(a.findViewById<Button>(R.id.btnStart).isEnabled)
        assertFalse(a.findViewById<Button>(R.id.btnStop).isEnabled)
    }
}
