/*
 * Shows the affiliate's restaurant claims as a scrollable list of tappable cards, loaded from the
 * affiliate leads endpoint. The screen's caller supplies two callbacks: one to start a new claim,
 * and one to open a tapped lead. Each card shows the lead's name, address and a status line. The
 * status line combines a readable label from LEAD_STATUS with the lead's ownership state.
 */
package website.orderapp.affiliate

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import website.orderapp.core.ui.EmptyState
import website.orderapp.core.ui.LiveContent
import website.orderapp.core.ui.PrimaryButton
import website.orderapp.core.ui.dateTime
import website.orderapp.core.ui.rememberLive

/**
 * Fetches leads once through rememberLive and lays out the loaded rows inside the caller's
 * modifier.
 */
@Composable
internal fun ClaimsTab(modifier: Modifier, onAdd: () -> Unit, onOpen: (Lead) -> Unit) {
    // The query always asks for the first 100 leads at offset zero, and there is no paging, so any
    // leads past that are never shown.
    val page = rememberLive { api.call<LeadPage>("GET", "/api/affiliate/leads?limit=100&offset=0") }
    Column(modifier) {
        LiveContent(page) { data ->
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                PrimaryButton("Claim a restaurant", Icons.Filled.Add, false, Modifier.fillMaxWidth(), onClick = onAdd)
                Text(
                    "Claim a restaurant before you approach it. A claim holds it for you for a few days.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The empty state appears below the button and hint, so the user can still start a
                // claim when the list is empty.
                if (data.rows.isEmpty()) EmptyState("No claims yet.", "Claim the restaurants you are working on.")
                // Each row destructures into the lead and a flag for whether this affiliate still
                // holds the claim.
                data.rows.forEach { (lead, mine) ->
                    // Leads still claimed by this affiliate get a stronger border
                    Surface(
                        onClick = { onOpen(lead) }, modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small,
                        border = BorderStroke(
                            if (mine) 2.dp else 1.dp,
                            MaterialTheme.colorScheme.onSurface.copy(if (mine) 1f else 0.3f),
                        ),
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            Text(lead.name, fontWeight = FontWeight.Bold)
                            // Missing parts are dropped, so a lead with no city shows only its
                            // address line. A lead missing both shows a blank line.
                            Text(
                                listOfNotNull(lead.addressLine1, lead.city).joinToString(", "),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // Status codes not in LEAD_STATUS show as the raw code, so "DECLINED"
                            // would appear unchanged.
                            val status = LEAD_STATUS[lead.status] ?: lead.status
                            // A linked restaurant takes precedence over the claim flag, so a
                            // signed-up lead reads "signed up" even while mine is true.
                            val owner = when {
                                lead.restaurantId != null -> "signed up"
                                mine -> "yours until ${dateTime(lead.claimedUntil)}"
                                else -> "claim ended"
                            }
                            Text(
                                "$status · $owner",
                                style = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Maps server status codes to display labels; only lookups use it here.
 */
private val LEAD_STATUS = linkedMapOf(
    "CONTACTED" to "Contacted",
    "INTERESTED" to "Interested",
    "SIGNED_UP" to "Signed up",
    "NOT_INTERESTED" to "Not interested",
)

/** A status code's label from LEAD_STATUS, as the claims list shows it; an unknown code as it is. */
internal fun String.leadStatusLabel() = LEAD_STATUS[this] ?: this
