/*
 * The activity every app of the platform runs on: it readies OrderApp's API on the base URL of the
 * api_base_url setting (unless the process already has one), names the task after the app and
 * shows the app's Home with the shared snackbar provided. The app's name, tagline, logo and account
 * type show on its AccountCard.
 */
package website.orderapp.core.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import website.orderapp.core.AccountType
import website.orderapp.core.Api
import website.orderapp.core.OrderApp
import website.orderapp.core.R

abstract class OrderAppActivity : ComponentActivity() {
    abstract val accountType: AccountType
    abstract val appName: String
    abstract val tagline: String
    abstract val logo: Int

    @Composable
    abstract fun Home()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!OrderApp.ready) OrderApp.api = Api(getString(R.string.api_base_url))
        title = appName
        setContent {
            val snackbar = remember { SnackbarHostState() }
            MaterialTheme {
                CompositionLocalProvider(LocalSnackbar provides snackbar) { Home() }
            }
        }
    }
}
