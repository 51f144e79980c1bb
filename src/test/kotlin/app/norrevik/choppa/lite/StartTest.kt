/*
 * Checks that launching MainActivity runs under the LiteApp application class and that the main
 * screen's prompt is on show.
 */
package app.norrevik.choppa.lite

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsFromTheManifestToTheMainScreen() {
        // The application object is built from the manifest's application entry, so this cast
        // check fails if that entry names another class.
        assertTrue(rule.activity.application is LiteApp)
        rule.onNodeWithText("Record a sound. Tap the chops.").assertExists()
    }
}
