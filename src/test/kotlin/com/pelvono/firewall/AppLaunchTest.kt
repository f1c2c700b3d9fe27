package com.pelvono.firewall

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.ViewGroup
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app the way its launcher does (MainActivity) and visits the five tabs, writing a
 * picture of each to target/tab-N.png. The README's start command runs this class alone.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppLaunchTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsAndShowsEachOfItsFiveTabs() {
        val titles = listOf(
            R.string.firewall_page_title, R.string.monitor_page_title, R.string.dns_manager_title,
            R.string.stats_title, R.string.engine_rules_title,
        )
        val tabs = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
        titles.forEachIndexed { index, title ->
            tabs[index].performClick()
            // The Stats tab loads network usage in the background: its picture shows the result.
            val loading = compose.activity.getString(R.string.network_stats_loading)
            compose.waitUntil(10_000) { compose.onAllNodesWithText(loading).fetchSemanticsNodes().isEmpty() }
            val text = compose.activity.getString(title)
            assertTrue(text, compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty())
            val view = compose.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target").mkdirs()
            File("target/tab-${index + 1}.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The screen draws the app's own text: some dark pixels on the light background.
            val dark = (0 until bitmap.height step 4).sumOf { y ->
                (0 until bitmap.width step 4).count { x -> Color.red(bitmap.getPixel(x, y)) < 100 }
            }
            assertTrue("tab ${index + 1} drew text", dark > 0)
        }
    }
}
