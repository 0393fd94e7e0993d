/*
 * Serializable record where only id is required; fields missing from the input take their
 * defaults.
 */
package website.orderapp.affiliate

import kotlinx.serialization.Serializable

@Serializable
data class Entry(val id: String, val kind: String = "", val amountCents: Int = 0, val note: String? = null, val createdAt: String? = null)
