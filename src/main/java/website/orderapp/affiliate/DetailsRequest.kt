/*
 * Serializable data holder with four nullable text fields plus a required integer version.
 */
package website.orderapp.affiliate

import kotlinx.serialization.Serializable

@Serializable
data class DetailsRequest(
    val phone: String?,
    val city: String?,
    val pitch: String?,
    val idNumber: String?,
    val version: Int,
)
