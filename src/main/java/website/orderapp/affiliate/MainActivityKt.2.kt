/*
 * Shows the affiliate's referred restaurants as a Compose tab. A rememberLive loader fetches the
 * list from the API and decodes it from JSON. LiveContent then hands the decoded list to its
 * content lambda. That lambda draws a placeholder card when the list is empty, or one row per
 * restaurant with its address, status and monthly revenue.
 */
package website.orderapp.affiliate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.serialization.builtins.ListSerializer
import website.orderapp.core.ui.LiveContent
import website.orderapp.core.ui.rememberLive

@Composable
fun RestaurantsTab(modifier: Modifier) {
    // Both branches of the loader return a List, so an empty body and an empty JSON array both end
    // in the same placeholder card.
    val live = rememberLive<List<MyRestaurant>> {
        val api = getApi()
        val body = api.call("GET", "/api/affiliate/restaurants", null)
        // An empty response body carries no restaurants
        if (body.isNullOrEmpty()) {
            emptyList()
        } else {
            // Decoding uses the api's own Json instance, so its settings apply to MyRestaurant;
            // malformed JSON throws inside the loader.
            api.json.decodeFromString(ListSerializer(MyRestaurant.serializer()), body)
        }
    }
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        LiveContent(live) { list ->
            if (list.isEmpty()) {
                PlainCard("Your restaurants", "When you send restaurants they appear here, with what each one brings in and your share.")
            } else {
                SectionCard("Your restaurants", "You share in the revenue you bring - every month, for as long as the restaurant uses Platewise.") {
                    list.forEach { item ->
                        val app = item.restaurant
                        Box(modifier = Modifier.fillMaxWidth().padding(vertical = Tokens.spaceSm)) {
                            // A status of "active" is shown as "Active"; a null monthNet is passed
                            // to money() as 0f.
                            TitleAndBody(
                                title = app.name,
                                body = "${app.address}\n${item.status.replaceFirstChar { it.uppercase() }} - brings in " + (item.monthNet.monthNet ?: 0f).money() + " a month",
                            )
                        }
                        // The divider follows every row, including the last.
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}
