/*
 * Holds the affiliate's own profile as a serializable record; every property has a default, so
 * JSON with missing keys still decodes.
 */
package website.orderapp.affiliate

import kotlinx.serialization.Serializable

@Serializable
data class Me(
    val fullName: String = "",
    val email: String = "",
    val code: String = "",
    val status: String = "PENDING",
    val phone: String? = null,
    val city: String? = null,
    val pitch: String? = null,
    val termsAcceptedAt: String? = null,
    val decisionNote: String? = null,
    val version: Int = 0,
)
