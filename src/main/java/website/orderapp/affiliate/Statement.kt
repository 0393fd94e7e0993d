/*
 * Holds a serializable balance in cents with entries and a currency code; defaults let decoding
 * omit any field.
 */
package website.orderapp.affiliate

import kotlinx.serialization.Serializable

@Serializable
data class Statement(val balanceCents: Int = 0, val entries: List<Entry> = emptyList(), val currencyCode: String = "ZAR")
