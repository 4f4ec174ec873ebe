@file:Suppress("DEPRECATION") // the shadow records gestures whose bounds come from the two-argument computeBounds

package com.brimelix.remote

import android.accessibilityservice.AccessibilityService
import android.graphics.RectF
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.brimelix.remote.agent.JarvisAccessibilityService
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The views of type [T] under [root], in layout order. */
fun <T : View> views(root: View, type: Class<T>): List<T> = when {
    type.isInstance(root) -> listOf(type.cast(root)!!)
    root is ViewGroup -> (0 until root.childCount).flatMap { views(root.getChildAt(it), type) }
    else -> emptyList()
}

/** Runs the main looper until [done] holds (work on other threads posts to it), for 10 s at most. */
fun awaitMain(what: () -> String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
    assertTrue(what(), done())
}

/** Turns the JARVIS accessibility agent on: the service is created and connected, as the system does. */
fun connectAgent(): ServiceController<JarvisAccessibilityService> =
    Robolectric.buildService(JarvisAccessibilityService::class.java).create().bind().also {
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it.get())
    }

/** The bounds of the first stroke of the last gesture [agent] dispatched. */
fun lastStroke(agent: JarvisAccessibilityService) =
    RectF().also { shadowOf(agent).gesturesDispatched.last().description().getStroke(0).path.computeBounds(it, true) }
