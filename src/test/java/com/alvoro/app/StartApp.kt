package com.alvoro.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (run by start.sh, kept out of the normal test run): launches MainActivity under
 * Robolectric, lets it settle for alvoro.settle.ms and prints the texts of the screen it reaches.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val settle = System.getProperty("alvoro.settle.ms")?.toLongOrNull() ?: 6_000L
        val end = System.currentTimeMillis() + settle
        while (System.currentTimeMillis() < end) {
            compose.waitForIdle()
            Thread.sleep(100)
        }
        println("== screen of MainActivity ==")
        compose.screenTexts().forEach { println("  $it") }
    }
}
