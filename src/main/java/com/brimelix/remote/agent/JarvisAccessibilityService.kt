package com.brimelix.remote.agent

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/** The JARVIS accessibility agent: acts on the screen for the hand gestures once the user turns it on. */
class JarvisAccessibilityService : AccessibilityService() {

    companion object {
        /** The connected agent, or null while it is turned off. */
        @Volatile var instance: JarvisAccessibilityService? = null
            private set
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    fun gestureTap(x: Float, y: Float) = dispatch(stroke(x, y, x, y, 0, 50))

    fun gestureSwipe(x1: Float, y1: Float, x2: Float, y2: Float) = dispatch(stroke(x1, y1, x2, y2, 0, 300))

    /** [times] drags down the screen's horizontal centre, from fraction [from] of its height to [to]. */
    fun gestureScroll(from: Float, to: Float, times: Int): Boolean {
        val m = resources.displayMetrics
        val x = m.widthPixels / 2f
        return dispatch(*Array(times) { stroke(x, m.heightPixels * from, x, m.heightPixels * to, it * 400L, 300) })
    }

    /** "back" presses Back; "scroll" scrolls the first scrollable node of the active window forward. */
    fun performAction(action: String, target: String?, text: String?, extra: String?): Boolean = when (action) {
        "back" -> performGlobalAction(GLOBAL_ACTION_BACK)
        "scroll" -> firstScrollable(rootInActiveWindow)?.performAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) ?: false
        else -> false
    }

    private fun firstScrollable(node: AccessibilityNodeInfo?): AccessibilityNodeInfo? {
        if (node == null || node.isScrollable) return node
        for (i in 0 until node.childCount) firstScrollable(node.getChild(i))?.let { return it }
        return null
    }

    private fun stroke(x1: Float, y1: Float, x2: Float, y2: Float, start: Long, duration: Long) =
        GestureDescription.StrokeDescription(Path().apply { moveTo(x1, y1); lineTo(x2, y2) }, start, duration)

    private fun dispatch(vararg strokes: GestureDescription.StrokeDescription): Boolean {
        val gesture = GestureDescription.Builder()
        strokes.forEach { gesture.addStroke(it) }
        return dispatchGesture(gesture.build(), null, null)
    }
}
