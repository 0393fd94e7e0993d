/*
 * Checks the Restaurants and Account tabs of MainActivity against StubApi. me() reads the account
 * back through OrderApp.api, the client the screens also use, so tests can compare what a save
 * stored with what the screen shows. The account tests edit the Phone and pitch fields and save.
 * They then check trimming, blank text stored as null, the version number, field errors, and a
 * save refused after a change made elsewhere. The last test points the client at a server that
 * returns empty replies.
 */
package website.orderapp.affiliate

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import website.orderapp.core.Api
import website.orderapp.core.OrderApp

@RunWith(RobolectricTestRunner::class)
class RestaurantsAccountTest {
    @get:Rule(order = 0)
    val api = StubApi()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Blocks the test thread on a GET of the overview and returns its me part.
     */
    private fun me() = runBlocking { OrderApp.api.call<Overview>("GET", "/api/affiliate").me }

    private fun phone() = rule.onNode(hasSetTextAction() and hasText("Phone"))

    private fun openAccount() {
        rule.onNodeWithText("Account").performClick()
        rule.waitForText("+27 82 555 0101")
    }

    private fun save() = rule.onNodeWithText("Save").performScrollTo().performClick()

    @Test
    fun restaurantsShowStatusOrdersAndEarnings() {
        rule.onNodeWithText("Restaurants").performClick()
        rule.waitForText("Bunny Chow Corner")
        rule.onNodeWithText("Durban · listed").assertExists()
        // Dates on this screen print in the d MMM yyyy form, and money as the currency code
        // followed by the amount with two decimals.
        rule.onNodeWithText("132 orders · you earned ZAR 486.50 · earning until 2 Mar 2099", substring = true).assertExists()
        rule.onNodeWithText("Pietermaritzburg · suspended").assertExists()
        rule.onNodeWithText("40 orders · you earned ZAR 91.00 · no longer earning").assertExists()
    }

    @Test
    fun savingTheAccountSendsTheDetailsAndReloads() {
        openAccount()
        rule.onNodeWithText("I eat my way along Florida Road.").assertExists()
        phone().performTextReplacement(" 031 555 0199 ")
        rule.onNode(hasSetTextAction() and hasText("How you find restaurants")).performTextReplacement("  ")
        save()
        rule.waitForText("Saved")
        rule.mainClock.advanceTimeBy(4_100) // the reload waits for the snackbar's 4 s
        val me = me()
        assertEquals("031 555 0199", me.phone)
        assertEquals(null, me.pitch)
        // One save must raise the version to 2.
        assertEquals(2, me.version)
        rule.waitForText("031 555 0199") // the reload shows the saved copy, trimmed
    }

    @Test
    fun refusedSavesShowTheirErrorsAndKeepWhatWasTyped() {
        openAccount()
        phone().performTextReplacement("call me")
        save()
        rule.waitForText("Use digits, spaces and + ( ) . - only.")
        rule.onNodeWithText("call me").assertExists()
        // Saving version 1 directly changes the details behind the screen's back. The screen's
        // next save must then be refused with the conflict text, and what was typed must stay.
        runBlocking { OrderApp.api.call("PUT", "/api/affiliate/profile", """{"phone":"031","version":1}""") } // changed elsewhere
        phone().performTextReplacement("031 555 0199")
        save()
        rule.waitForText("Your details were changed elsewhere. Reload them and try again.")
        rule.onNodeWithText("031 555 0199").assertExists()
    }

    @Test
    fun anEmptyReplyShowsWhyTheAccountDidNotLoad() {
        // Port 0 lets the system pick a free port. Every path answers 204 with no body, length -1.
        // The client is swapped before Account is tapped, so only that load meets the empty reply
        // and shows LiveContent's fallback text.
        val empty = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        empty.createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
        empty.start()
        OrderApp.api = Api("http://127.0.0.1:${empty.address.port}")
        rule.onNodeWithText("Account").performClick()
        rule.waitForText("Could not load this: OrderApp sent an empty reply.")
        empty.stop(0)
    }
}
