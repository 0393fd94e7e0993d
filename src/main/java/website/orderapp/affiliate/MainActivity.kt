/*
 * Sets up the affiliate app on the shared OrderAppActivity base by supplying its account type,
 * branding and home screen, then registers the affiliate body encoder with the shared API when the
 * activity is created.
 */
package website.orderapp.affiliate

import android.os.Bundle
import androidx.compose.runtime.Composable
import website.orderapp.core.AccountType
import website.orderapp.core.OrderApp
import website.orderapp.core.ui.OrderAppActivity

class MainActivity : OrderAppActivity() {
    override val accountType = AccountType.AFFILIATE
    override val appName = "OrderApp Affiliate"
    override val tagline = "Bring restaurants to OrderApp and earn on their orders"
    override val logo = R.drawable.logo

    // The whole affiliate app lives on a single home screen.
    @Composable
    override fun Home() = AffiliateHome()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Register the affiliate body encoder once the API is ready.
        if (OrderApp.ready && OrderApp.api.encoders.isEmpty()) {
            // The empty-list check stops a re-created activity from adding the encoder twice. It
            // also skips registration when any other encoder is already present.
            OrderApp.api.encoders.add(::affiliateBody)
        }
    }
}
