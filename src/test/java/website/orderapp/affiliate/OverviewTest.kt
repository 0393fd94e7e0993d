/*
 * Checks the Overview tab that MainActivity opens on, against the account StubApi serves. That
 * account has code THANDI7, is waiting for approval, has not accepted the terms, and comes with
 * counts and a statement. Each test first waits for text from the loaded data, since the screen
 * shows only a spinner until the first load ends. Further tests accept the terms on screen, see a
 * refused acceptance reach the snackbar, and inspect the intent the share button starts.
 */
package website.orderapp.affiliate

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import website.orderapp.core.OrderApp
import website.orderapp.core.ui.Invite

@RunWith(RobolectricTestRunner::class)
class OverviewTest {
    @get:Rule(order = 0)
    val api = StubApi()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun overviewShowsApprovalTermsCodeShareCountsAndStatement() {
        rule.waitForText("THANDI7")
        rule.onNodeWithText("Waiting for approval", substring = true).assertExists()
        rule.onNodeWithText("Accept the affiliate terms").assertExists()
        rule.onNodeWithContentDescription("QR code of your sign-up link").assertExists()
        rule.onNodeWithText("you earn 15.0% of the commission on its orders for 12 months", substring = true).assertExists()
        rule.onNodeWithText("Restaurants: 2 (1 listed) · orders this month: 21 · active claims: 0").assertExists()
        rule.onNodeWithText("OrderApp owes you ZAR 161.50").assertExists()
        // Newest first, each with its KINDS label; the amount keeps its sign.
        val labels = listOf("Adjustment", "Paid to you", "Commission share")
        // Order is checked by vertical position. The tops, taken in label order, must already be
        // ascending, so Adjustment lies above Paid to you, which lies above Commission share.
        val tops = labels.map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
        rule.onNodeWithText("ZAR -25.00").assertExists()
    }

    @Test
    fun acceptingTheTermsReloadsWithoutTheCard() {
        rule.waitForText("I accept the terms")
        rule.onNodeWithText("I accept the terms").performScrollTo().performClick()
        // After the reload the terms card must be gone while the code still shows.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Accept the affiliate terms").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("THANDI7").assertExists()
    }

    @Test
    fun aRefusedAcceptanceShowsInTheSnackbar() {
        rule.waitForText("I accept the terms")
        // Accepting through the API first makes the on-screen accept a second one. The test
        // expects the refusal's text in the snackbar.
        runBlocking { OrderApp.api.call("POST", "/api/affiliate/terms", null) } // accepted elsewhere meanwhile
        rule.onNodeWithText("I accept the terms").performScrollTo().performClick()
        rule.waitForText("You have already accepted the terms.")
    }

    @Test
    fun shareSendsTheInviteMessageThroughAChooser() {
        rule.waitForText("Share the Restaurant app")
        rule.onNodeWithText("Share the Restaurant app").performScrollTo().performClick()
        // Under Robolectric the started intent is recorded instead of run. The shared text sits in
        // an ACTION_SEND intent wrapped as the EXTRA_INTENT of an ACTION_CHOOSER.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, "THANDI7" in text && Invite.link("THANDI7") in text)
    }
}
