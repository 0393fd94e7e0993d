/*
 * A lead: a restaurant the affiliate works on and their claim on it. Beside it the page the claims
 * list reads, the statuses a lead moves through, the status-and-note update, and the calls that
 * claim, save and give up a lead, each answering with the lead the server now holds.
 */
package website.orderapp.affiliate

import kotlinx.serialization.Serializable

@Serializable
data class Lead(
    val id: String,
    val name: String = "",
    val addressLine1: String? = null,
    val addressLine2: String? = null,
    val city: String? = null,
    val postalCode: String? = null,
    val contactName: String? = null,
    val contactPhone: String? = null,
    val contactEmail: String? = null,
    val status: String = "CONTACTED",
    val note: String? = null,
    val restaurantId: String? = null,
    val claimedAt: String? = null,
    val claimedUntil: String? = null,
    val lastActivityAt: String? = null,
    val version: Int = 0,
)

@Serializable
data class LeadPage(val rows: List<LeadView> = emptyList())

enum class LeadStatus { CONTACTED, INTERESTED, SIGNED_UP, NOT_INTERESTED }

@Serializable
data class UpdateLead(val status: String, val note: String?)

private suspend fun leadCall(method: String, path: String, body: Any?): Result<Lead> = runCatching {
    api.json.decodeFromString(Lead.serializer(), api.call(method, path, body?.let(api::encode)).orEmpty())
}

internal suspend fun claimLead(body: LeadRequest) = leadCall("POST", "/api/affiliate/leads", body)

internal suspend fun saveLead(id: String, body: Any) = leadCall("PUT", "/api/affiliate/leads/$id", body)

internal suspend fun givingUpLead(id: String) = leadCall("DELETE", "/api/affiliate/leads/$id", null)
