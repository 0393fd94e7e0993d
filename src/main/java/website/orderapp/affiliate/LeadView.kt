package website.orderapp.affiliate

import kotlinx.serialization.Serializable

/**
 * Lead payload for the affiliate flow: the tracked [Lead] plus whether a
 * claim on it is currently active ([claimActive]).
 */
@Serializable
data class LeadView(val lead: Lead, val claimActive: Boolean = false)
