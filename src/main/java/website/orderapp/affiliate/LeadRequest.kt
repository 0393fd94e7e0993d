/*
 * Holds one lead as a serializable record: a required name plus nullable address, contact, status
 * and note fields, and an optional version.
 */
package website.orderapp.affiliate

import kotlinx.serialization.Serializable

@Serializable
data class LeadRequest(
    val name: String,
    val addressLine1: String?,
    val addressLine2: String?,
    val city: String?,
    val postalCode: String?,
    val contactName: String?,
    val contactPhone: String?,
    val contactEmail: String?,
    val status: String?,
    val note: String?,
    val version: Int? = null
)
