package com.caltatro.edge.gate

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app (GateApplication, then MainActivity) under Robolectric and prints what its
 * first screen shows. Not a test: the README's start command runs it by name, pointed at a
 * backend with -Dgate.backendBaseUrl.
 */
@RunWith(RobolectricTestRunner::class)
class GateStart {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        println("Backend: ${BuildConfig.BACKEND_BASE_URL}")
        println(compose.onRoot(useUnmergedTree = true).printToString())
    }
}
