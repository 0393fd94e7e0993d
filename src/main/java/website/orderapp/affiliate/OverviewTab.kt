/*
 * Shows an affiliate their overview screen: it fetches their summary from the API, then shows
 * their approval status, the terms to accept, their referral code with a QR code and a share
 * button, their restaurant counts and their earnings statement. The loader given to rememberLive
 * yields one Overview object, and LiveContent hands it to the content lambda, so everything shown
 * comes from that single object. The accept button runs acceptTerms in this composable's coroutine
 * scope and passes it the same live holder and snackbar.
 */
package website.orderapp.affiliate

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlin.math.abs
import website.orderapp.core.ui.ErrorBanner
import website.orderapp.core.ui.Invite
import website.orderapp.core.ui.LiveContent
import website.orderapp.core.ui.LocalSnackbar
import website.orderapp.core.ui.PrimaryButton
import website.orderapp.core.ui.SectionTitle
import website.orderapp.core.ui.dateTime
import website.orderapp.core.ui.money
import website.orderapp.core.ui.rememberLive
import website.orderapp.core.ui.shareText

// ---- Overview tab --------------------------------------------------------

@Composable
internal fun OverviewTab(modifier: Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    // The loader returns the body of a GET to the affiliate endpoint, decoded with the API's own
    // json instance.
    val live = rememberLive {
        val s = api.call("GET", "/api/affiliate", null)
        // An empty body holds no overview, so the load fails with that reason and can be retried
        if (s.isNullOrEmpty()) error("OrderApp sent an empty reply.") else api.json.decodeFromString<Overview>(s)
    }
    Column(modifier) {
        LiveContent(live) { o ->
            val m = remember(o) { fun(c: Int) = money(c, o.statement.currencyCode) }
            // The link is computed from the code on each recomposition and is the key for the
            // remembered QR bitmap.
            val link = referralLink(o.me.code)
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only exact status strings match, so any other status, including an unknown one,
                // gets the "Not approved" banner, with the decision note appended if there is one.
                when (o.me.status) {
                    "APPROVED" -> {}
                    "PENDING" -> ErrorBanner("Waiting for approval. You can claim restaurants and share your link now - you start earning on their orders once you are approved.")
                    else -> ErrorBanner("Not approved" +
                        if (o.me.decisionNote != null) ": ${o.me.decisionNote}" else ".")
                }
                // The terms card appears only while no acceptance time is recorded.
                if (o.me.termsAcceptedAt == null) {
                    Surface(shape = MaterialTheme.shapes.small,
                        border = BorderStroke(2.dp, MaterialTheme.colorScheme.onSurface)) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text("Accept the affiliate terms", fontWeight = FontWeight.Bold)
                            Text("Read them on the website, under Affiliate. Accepting them here means you agree to them.",
                                style = MaterialTheme.typography.bodySmall)
                            PrimaryButton("I accept the terms", icon = Icons.Filled.Save,
                                onClick = { scope.launch { snackbar.acceptAffiliateTerms(live) } })
                        }
                    }
                }
                Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small,
                    border = BorderStroke(2.dp, MaterialTheme.colorScheme.onSurface)) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Your code", style = MaterialTheme.typography.bodySmall)
                        Text(o.me.code, fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.headlineMedium)
                        // If qr throws, runCatching turns that into null and the image is left out
                        // instead of crashing the screen. The bitmap is rebuilt only when the link
                        // changes.
                        val bmp = remember(link) { runCatching { qr(link) }.getOrNull() }
                        if (bmp != null) Image(bmp.asImageBitmap(), "QR code of your sign-up link",
                            Modifier.size(220.dp))
                        // The share value is divided by 100.0 for display, so a shareBp of 1500
                        // reads "15.0%".
                        Text("A restaurant that signs up with this link or code is yours: you earn " +
                            "${o.shareBp / 100.0}% of the commission on its orders for ${o.months} months.",
                            style = MaterialTheme.typography.bodySmall)
                        // The share action sends the invite message built from the code, not the
                        // link used for the QR.
                        PrimaryButton("Share the Restaurant app", Icons.Filled.Share, false,
                            Modifier.fillMaxWidth(),
                            onClick = { shareText(context, "Share the OrderApp Restaurant app",
                                Invite.message(o.me.code)) })
                        Text("WhatsApp, email or any app on your phone. The link opens the OrderApp " +
                            "Restaurant app with your code already in its sign-up, or offers to install it.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
                Text("Restaurants: ${o.restaurants} (${o.listedRestaurants} listed) · orders " +
                    "this month: ${o.ordersThisMonth} · active claims: ${o.activeLeads}",
                    style = MaterialTheme.typography.bodyMedium)
                SectionTitle("Earnings")
                // A balance of zero or more reads "OrderApp owes you", and a negative one reads
                // "You owe OrderApp". Because abs is taken, the amount always shows without a
                // sign: -2500 cents is shown as m(2500) after "You owe OrderApp".
                Text((if (o.statement.balanceCents >= 0) "OrderApp owes you " else "You owe OrderApp ") +
                    m(abs(o.statement.balanceCents)), fontWeight = FontWeight.Bold)
                Text("Payouts and your bank account are on the OrderApp website.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
                // Only the first 20 entries are shown, in the order the statement lists them.
                o.statement.entries.take(20).forEach { e ->
                    Row(verticalAlignment = Alignment.Top) {
                        Column(Modifier.weight(1f)) {
                            // Known kinds are shown with their label from KINDS, and unknown kinds
                            // fall back to the raw kind string.
                            Text(KINDS[e.kind] ?: e.kind)
                            // listOfNotNull drops a null date or note, so an entry with no note
                            // shows just its date, with no trailing separator.
                            Text(listOfNotNull(dateTime(e.createdAt), e.note).joinToString(" · "),
                                style = MaterialTheme.typography.bodySmall)
                        }
                        // Entry amounts keep their sign, unlike the balance line above.
                        Text(m(e.amountCents), fontWeight = FontWeight.Bold)
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}
