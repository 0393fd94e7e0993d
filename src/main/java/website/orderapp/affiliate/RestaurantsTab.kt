/*
 * Shows the affiliate's referred restaurants as a Compose tab. A rememberLive loader fetches the
 * list from the API and decodes it from JSON. LiveContent then hands the decoded list to
 * ComposableSingletonsMainActivity's restaurants lambda, which shows the empty state when the list
 * is empty, or one entry per restaurant with its city, status and earnings.
 */
package website.orderapp.affiliate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.serialization.builtins.ListSerializer
import website.orderapp.core.ui.LiveContent
import website.orderapp.core.ui.rememberLive

@Composable
fun RestaurantsTab(modifier: Modifier) {
    // Both branches of the loader return a List, so an empty body and an empty JSON array both end
    // in the same empty state.
    val live = rememberLive<List<MyRestaurant>> {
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
        LiveContent(live, ComposableSingletonsMainActivity.restaurantList)
    }
}
