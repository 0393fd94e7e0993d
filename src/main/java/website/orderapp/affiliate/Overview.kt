/*
 * Carries an affiliate overview as one serializable value object with no behaviour of its own.
 */
package website.orderapp.affiliate

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when the input leaves any field out.
 */
@Serializable
data class Overview(
    val me: Me = Me(),
    val shareBp: Int = 0,
    val months: Int = 0,
    val claimDays: Int = 0,
    val reclaimDays: Int = 0,
    val restaurants: Int = 0,
    val listedRestaurants: Int = 0,
    val ordersThisMonth: Int = 0,
    val activeLeads: Int = 0,
    val statement: Statement = Statement(),
)
