package com.brimelix.remote

import android.widget.TextView
import com.brimelix.remote.agent.AgentActivity
import com.brimelix.remote.hand.HandTrackingActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in its host here, Robolectric (`mvn -q test -Dtest=AppLauncher`): opens each launcher
 * entry as Android would and prints the text that its screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test fun start() {
        for (screen in listOf(AgentActivity::class.java, HandTrackingActivity::class.java)) {
            val activity = Robolectric.buildActivity(screen).setup().get()
            println("==== " + screen.simpleName)
            for (view in views(activity.window.decorView, TextView::class.java).filter { it.isShown }) {
                println(view.text.ifEmpty { "[" + (view.hint ?: "") + "]" }.trimEnd())
            }
        }
    }
}
