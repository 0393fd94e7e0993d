/*
 * Runs the shared Api client against AffiliateApiStub, with no screen involved. The first test
 * checks that error replies and an unreachable server come back as ApiException, carrying status,
 * field errors and shown text. The second checks that affiliateBody encodes the three affiliate
 * request types and returns null for anything else. It sets OrderApp.api first because it decodes
 * with that client's json.
 */
package website.orderapp.affiliate

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import website.orderapp.core.Api
import website.orderapp.core.ApiException
import website.orderapp.core.OrderApp
import website.orderapp.stubs.AffiliateApiStub

class ApiTest {
    /**
     * Runs call and returns the ApiException it throws. If the call returns normally, fail throws
     * an AssertionError, which this catch does not take, so the test fails. The cast to Nothing
     * only gives the try branch a type.
     */
    private fun failure(call: suspend () -> Unit): ApiException = try {
        runBlocking { call() }
        fail("no ApiException") as Nothing
    } catch (e: ApiException) {
        e
    }

    @Test
    fun errorRepliesBecomeApiExceptionsWithTheServersText() {
        val stub = AffiliateApiStub().start()
        val api = Api(stub.baseUrl)
        val refused = failure { api.call("POST", "/api/affiliate/leads", """{"name":"  "}""") }
        assertEquals(422, refused.status)
        assertEquals("Give the restaurant's name.", refused.fieldError("name"))
        assertEquals("Check the details marked.", refused.shown)
        assertEquals(404, failure { api.call("PUT", "/api/affiliate/leads/L9", "{}") }.status)
        stub.stop()
        // Once the stub has stopped, nothing answers at its base URL, and the test expects status
        // 0 with text starting "Could not reach OrderApp".
        val unreachable = failure { api.call("GET", "/api/affiliate", null) }
        assertEquals(0, unreachable.status)
        assertTrue(unreachable.shown.startsWith("Could not reach OrderApp"))
    }

    @Test
    fun affiliateBodyEncodesTheRequestsAndNothingElse() {
        OrderApp.api = Api("http://localhost")
        val lead = LeadRequest("Curry Den", "1 Main Rd", null, "Durban", null, null, null, null, null, "ask for Raj")
        assertEquals("Curry Den", OrderApp.api.json.decodeFromString(LeadRequest.serializer(), affiliateBody(lead)!!).name)
        val details = DetailsRequest("031 555 0199", "Durban", null, null, 3)
        assertEquals(details, OrderApp.api.json.decodeFromString(DetailsRequest.serializer(), affiliateBody(details)!!))
        val update = UpdateLead("INTERESTED", "call back Friday")
        assertEquals(update, OrderApp.api.json.decodeFromString(UpdateLead.serializer(), affiliateBody(update)!!))
        // Values of any other type, a plain string or a Lead here, get null rather than a body.
        assertNull(affiliateBody("a string"))
        assertNull(affiliateBody(Lead("L1")))
    }
}
