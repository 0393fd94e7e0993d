/*
 * Test support: a rule that starts the API stand-in on this machine and readies OrderApp's API on
 * it before the activity starts, and a wait for text that the API's answer brings.
 */
package website.orderapp.affiliate

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.rules.ExternalResource
import website.orderapp.core.Api
import website.orderapp.core.OrderApp
import website.orderapp.stubs.AffiliateApiStub

class StubApi : ExternalResource() {
    lateinit var stub: AffiliateApiStub

    override fun before() {
        stub = AffiliateApiStub().start()
        OrderApp.api = Api(stub.baseUrl)
    }

    override fun after() = stub.stop()
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(30_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
