/*
 * Shows the affiliate home screen: a four-tab bottom-navigation scaffold whose selected index
 * picks which tab fills the content area. Adding or editing a lead replaces the whole scaffold
 * until that screen's back callback clears both flags. Label maps for lead statuses and ledger
 * kinds sit beside it, along with JSON encoding of typed request bodies through the shared Api's
 * json instance and a QR bitmap renderer.
 */
package website.orderapp.affiliate

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PinDrop
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import website.orderapp.core.Api
import website.orderapp.core.OrderApp
import website.orderapp.core.ui.AppScaffold
import website.orderapp.core.ui.Invite

/**
 * linkedMapOf keeps insertion order, so iterating yields the statuses in the order written here.
 */
private val LEAD_STATUS = linkedMapOf(
    "CONTACTED" to "Contacted",
    "INTERESTED" to "Interested",
    "SIGNED_UP" to "Signed up",
    "NOT_INTERESTED" to "Not interested",
)

internal val KINDS = mapOf(
    "AFFILIATE_EARNING" to "Commission share",
    "PAYOUT" to "Paid to you",
    "PAYOUT_REVERSED" to "Payout returned",
    "COLLECTION" to "You paid in",
    "ADJUSTMENT" to "Adjustment",
)

/**
 * A getter rather than a stored value, so every access reads OrderApp.api afresh.
 */
internal val api: Api get() = OrderApp.api

/** Typed body → JSON against the live Api. Null for anything unknown. */
fun affiliateBody(body: Any): String? = when (body) {
    is LeadRequest -> api.json.encodeToString(LeadRequest.serializer(), body)
    is DetailsRequest -> api.json.encodeToString(DetailsRequest.serializer(), body)
    is UpdateLead -> api.json.encodeToString(UpdateLead.serializer(), body)
    else -> null
}

internal fun referralLink(code: String) = Invite.link(code)

@Composable
fun AffiliateHome() {
    // Only the tab index is saveable; editing and adding use plain remember, so they are lost if
    // the activity is recreated.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Editing/adding a lead is its own screen that replaces the tabs.
    var editing by remember { mutableStateOf<Lead?>(null) }
    var adding by remember { mutableStateOf(false) }
    val tabs = listOf(
        "Overview" to Icons.Filled.Dashboard,
        "Claims" to Icons.Filled.PinDrop,
        "Restaurants" to Icons.Filled.Storefront,
        "Account" to Icons.Filled.Person,
    )

    // Either flag opens LeadScreen, with a null lead when adding; onBack resets both so the tabs
    // return.
    if (adding || editing != null) {
        LeadScreen(editing, onBack = { adding = false; editing = null })
        return
    }

    AppScaffold(
        title = tabs[tab].first, kicker = "OrderApp Affiliate",
        actions = {},
        bottomBar = {
            NavigationBar {
                // The index i is both the selection state and the key matched in the when below.
                tabs.forEachIndexed { i, (label, icon) ->
                    NavigationBarItem(
                        selected = tab == i, onClick = { tab = i },
                        icon = { Icon(icon, null) }, label = { Text(label) },
                    )
                }
            }
        },
    ) { padding ->
        val mod = Modifier.padding(padding)
        // Any index other than 0, 1 or 2 falls through to AccountTab.
        when (tab) {
            0 -> OverviewTab(mod)
            1 -> ClaimsTab(mod, onAdd = { adding = true }, onOpen = { editing = it })
            2 -> RestaurantsTab(mod)
            else -> AccountTab(mod)
        }
    }
}

/**
 * Renders text as a square QR bitmap, size by size pixels, for example 600 × 600 = 360,000
 * setPixel calls.
 */
internal fun qr(text: String, size: Int = 600): Bitmap {
    // The MARGIN hint asks for a quiet zone of 2 modules around the code.
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 2))
    // RGB_565 stores no alpha, so every pixel is opaque.
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
    for (x in 0 until size) for (y in 0 until size) bmp.setPixel(x, y, if (m[x, y]) 0xFF18181B.toInt() else Color.WHITE)
    return bmp
}
