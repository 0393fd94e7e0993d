/*
 * Holds one restaurant's record: listing and suspension flags, earning period, delivered order
 * count and earned cents.
 */
package website.orderapp.affiliate

import kotlinx.serialization.Serializable

/**
 * Only id is required; when decoding, any absent field takes the default shown here.
 */
@Serializable
data class MyRestaurant(
    val id: String,
    val name: String = "",
    val city: String? = null,
    val listed: Boolean = false,
    val suspended: Boolean = false,
    val since: String? = null,
    val earnsUntil: String? = null,
    val earning: Boolean = false,
    val deliveredOrders: Int = 0,
    val earnedCents: Int = 0
)
