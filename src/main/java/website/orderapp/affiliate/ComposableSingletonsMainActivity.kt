/*
 * Holds two shared composable lambdas: one only draws Bell, and the other renders the affiliate's
 * restaurants as a scrollable, padded column. Each restaurant gets a name line, a city-and-status
 * line and an earnings line, followed by a divider. The list lambda takes the restaurants as its
 * argument and keeps no state of its own beyond the scroll position it remembers.
 */
package website.orderapp.affiliate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import website.orderapp.core.ui.Bell
import website.orderapp.core.ui.EmptyState
import website.orderapp.core.ui.dateTime
import website.orderapp.core.ui.money

object ComposableSingletonsMainActivity {
    @JvmField
    val bell: @Composable () -> Unit = {
        Bell()
    }

    @JvmField
    val restaurantList: @Composable (List<MyRestaurant>) -> Unit = { restaurants ->
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // An empty list shows only the empty-state message, and the loop below then draws
            // nothing.
            if (restaurants.isEmpty()) {
                EmptyState("No restaurants yet.", "Restaurants that sign up with your link or code show here.")
            }
            for (r in restaurants) {
                Column(verticalArrangement = Arrangement.Top) {
                    Text(r.name, fontWeight = FontWeight.Bold)
                    // Suspended is checked first, so a restaurant that is both suspended and
                    // listed reads "suspended".
                    val status = if (r.suspended) "suspended" else if (r.listed) "listed" else "not listed yet"
                    // listOfNotNull drops a null city, so the line reads just "listed" rather than
                    // "null · listed".
                    Text(listOfNotNull(r.city, status).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                    Text(
                        "${r.deliveredOrders} orders · you earned ${money(r.earnedCents, "ZAR")}" +
                            (if (r.earning) " · earning until ${dateTime(r.earnsUntil)}" else " · no longer earning"),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Every entry gets a divider after it, including the last one.
                HorizontalDivider()
            }
        }
    }
}
