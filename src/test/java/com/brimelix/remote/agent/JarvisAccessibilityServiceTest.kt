@file:Suppress("DEPRECATION") // the shadows record through obtain()

package com.brimelix.remote.agent

import android.graphics.RectF
import android.view.accessibility.AccessibilityNodeInfo
import com.brimelix.remote.connectAgent
import com.brimelix.remote.lastStroke
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JarvisAccessibilityServiceTest {
    @Test fun swipeDispatchesAStrokeBetweenThePointsWhileOn() {
        val agent = connectAgent()
        val svc = agent.get()
        assertSame(svc, JarvisAccessibilityService.instance)
        assertTrue(svc.gestureSwipe(256f, 329f, 64f, 329f))
        assertEquals(RectF(64f, 329f, 256f, 329f), lastStroke(svc))
        agent.unbind()
        assertNull(JarvisAccessibilityService.instance)
    }

    @Test fun scrollLooksForTheFirstScrollableNode() {
        val agent = connectAgent()
        val svc = agent.get()
        assertFalse(svc.performAction("scroll", null, null, null))
        val list = AccessibilityNodeInfo.obtain().apply { isScrollable = true }
        val pane = AccessibilityNodeInfo.obtain().also { shadowOf(it).addChild(list) }
        shadowOf(svc).setRootInActiveWindow(AccessibilityNodeInfo.obtain().also {
            shadowOf(it).addChild(AccessibilityNodeInfo.obtain()); shadowOf(it).addChild(pane)
        })
        assertTrue(svc.performAction("scroll", null, null, null))
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD), shadowOf(list).performedActions)
        agent.unbind()
    }
}
