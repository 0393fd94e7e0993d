/*
 * Drives the Claims tab of MainActivity under Robolectric. StubApi is rule order 0 and the
 * activity rule is order 1, so the stub is up before the activity launches and loads. Tests tap
 * and type as a person would, then check both the screen and the lead fields the stub stored. The
 * first lead claimed in a test is looked up under id L1.
 */
package website.orderapp.affiliate

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import website.orderapp.core.OrderApp

@RunWith(RobolectricTestRunner::class)
class ClaimsTest {
    @get:Rule(order = 0)
    val api = StubApi()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Scrolls the node into view before clicking, so controls further down a scrolled form can
     * still be reached.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun type(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(text)

    /**
     * Reads one stored field of a lead as text. getValue throws when the id is absent, and a
     * missing field or a JSON null gives null.
     */
    private fun stored(id: String, field: String) = api.stub.leads.getValue(id)[field]?.jsonPrimitive?.contentOrNull

    /** A lead claimed elsewhere, then the Claims tab and that lead opened. */
    private fun openClaimedLead() {
        // Claims the lead straight through the API, so it is already stored when the Claims tab
        // loads its list.
        runBlocking { OrderApp.api.call("POST", "/api/affiliate/leads", """{"name":"Curry Den","addressLine1":"1 Main Rd","city":"Durban"}""") }
        rule.onNodeWithText("Claims").performClick()
        rule.waitForText("Curry Den")
        tap("Curry Den")
        rule.waitForText("You have worked this lead since", substring = true)
    }

    @Test
    fun claimingARestaurantListsItAsYours() {
        rule.onNodeWithText("Claims").performClick()
        rule.waitForText("No claims yet.")
        tap("Claim a restaurant")
        // Padded and blank inputs: the test expects the name stored trimmed and the blank contact
        // name stored as null.
        type("Name", " Pizza Palace ")
        type("Street address", "12 Long St")
        type("City", "Cape Town")
        type("Contact name", "  ")
        type("Notes", "Owner in after 5")
        tap("Claim this restaurant")
        rule.waitForText("Claimed Pizza Palace.")
        rule.waitForText("12 Long St, Cape Town")
        rule.onNodeWithText("Contacted · yours until", substring = true).assertExists()
        assertEquals("Pizza Palace", stored("L1", "name"))
        assertEquals(null, stored("L1", "contactName"))
        assertEquals("Owner in after 5", stored("L1", "note"))
    }

    @Test
    fun aBlankNameComesBackUnderName() {
        rule.onNodeWithText("Claims").performClick()
        rule.waitForText("Claim a restaurant")
        tap("Claim a restaurant")
        tap("Claim this restaurant")
        rule.waitForText("Give the restaurant's name.")
        rule.onNodeWithText("Claim this restaurant").assertExists()
        // A refused claim must leave the stub with no lead at all.
        assertEquals(0, api.stub.leads.size)
    }

    @Test
    fun savingALeadSendsStatusAndNote() {
        openClaimedLead()
        tap("Interested")
        type("Notes", "Call back Friday")
        tap("Save")
        rule.waitForText("Lead saved.")
        assertEquals("INTERESTED", stored("L1", "status"))
        assertEquals("Call back Friday", stored("L1", "note"))
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForText("Interested · yours until", substring = true)
    }

    @Test
    fun aFailedSaveShowsInTheFailureHint() {
        openClaimedLead()
        // With the stub's leads emptied, the save targets a lead that no longer exists, and the
        // screen must show the server's text for that.
        api.stub.leads.clear() // the lead is gone meanwhile
        tap("Save")
        rule.waitForText("No such lead.")
    }

    @Test
    fun givingUpALeadAsksFirstThenEndsTheClaim() {
        openClaimedLead()
        tap("Give up this lead")
        rule.waitForText("Give up Curry Den?")
        rule.onNodeWithText("Cancel").performClick()
        // Waits for the dialog to close before asking the API, then checks that Cancel left the
        // claim active.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Give up Curry Den?").fetchSemanticsNodes().isEmpty() }
        runBlocking { assertEquals(1, OrderApp.api.call<Overview>("GET", "/api/affiliate").activeLeads) }
        tap("Give up this lead")
        // This time the claim must end: the row shows it and the active count drops to 0.
        rule.onNodeWithText("Give it up").performClick()
        rule.waitForText("Contacted · claim ended")
        runBlocking { assertEquals(0, OrderApp.api.call<Overview>("GET", "/api/affiliate").activeLeads) }
    }
}
