/*
 * Shows the affiliate's editable account form. Data is loaded from GET /api/affiliate through
 * rememberLive, and LiveContent draws the form once that Overview is available. Phone, city and
 * pitch are held as Compose state seeded from the loaded record. Save hands those state holders to
 * saveAccount, which sends them with the record's version inside a coroutine. On success the error
 * is cleared and the live data reloaded; on ApiException the error is kept so the banner and
 * per-field messages can show it.
 */
package website.orderapp.affiliate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import website.orderapp.core.ApiException
import website.orderapp.core.ui.AccountCard
import website.orderapp.core.ui.ErrorBanner
import website.orderapp.core.ui.Field
import website.orderapp.core.ui.Live
import website.orderapp.core.ui.LiveContent
import website.orderapp.core.ui.LocalSnackbar
import website.orderapp.core.ui.PrimaryButton
import website.orderapp.core.ui.SectionTitle
import website.orderapp.core.ui.rememberLive

/**
 * Upper bound on pitch length, enforced by take, so pasting 520 characters keeps only the first
 * 500.
 */
private const val MAX_PITCH = 500

/** The affiliate's editable account details. */
@Composable
internal fun AccountTab(modifier: Modifier) {
    // This scope belongs to the composition, so a save launched from it is cancelled if the tab
    // leaves the screen.
    val scope = rememberCoroutineScope()
    val snack = LocalSnackbar.current
    val live = rememberLive {
        val body = api.call("GET", "/api/affiliate", null)
        // An empty reply holds no overview, so the load fails with that reason and can be retried.
        if (!body.isNullOrEmpty()) api.json.decodeFromString(Overview.serializer(), body)
        else error("OrderApp sent an empty reply.")
    }
    Column(
        modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        AccountCard()
        LiveContent(live) { o ->
            val me = o.me
            // Keyed on the version, so the fields reset when the server copy changes.
            val phone = remember(me.version) { mutableStateOf(me.phone ?: "") }
            val city = remember(me.version) { mutableStateOf(me.city ?: "") }
            val pitch = remember(me.version) { mutableStateOf(me.pitch ?: "") }
            // Unlike the fields, this is not keyed on the version, so only a successful save or a
            // new error replaces it.
            val failure = remember { mutableStateOf<ApiException?>(null) }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionTitle("Your details")
                ErrorBanner(failure.value?.shown)
                // Phone input is cut to 32 characters, and city to 80 below.
                Field(
                    "Phone", phone.value, onValueChange = { phone.value = it.take(32) },
                    keyboardType = KeyboardType.Phone,
                    error = failure.value?.fieldError("phone"),
                )
                Field(
                    "City you work in", city.value, onValueChange = { city.value = it.take(80) },
                    error = failure.value?.fieldError("city"),
                )
                Field(
                    "How you find restaurants", pitch.value, onValueChange = { pitch.value = it.take(MAX_PITCH) },
                    error = failure.value?.fieldError("pitch"),
                    singleLine = false,
                )
                // The state holders themselves are passed rather than their values, so the save
                // sends whatever is in the fields when the coroutine reads them.
                PrimaryButton("Save", Icons.Filled.Save, onClick = {
                    saveAccount(scope, o, snack, live, phone, city, pitch, failure)
                })
            }
        }
    }
}

private fun saveAccount(
    scope: CoroutineScope,
    overview: Overview,
    snack: SnackbarHostState,
    live: Live<Overview>,
    phone: MutableState<String>,
    city: MutableState<String>,
    pitch: MutableState<String>,
    failure: MutableState<ApiException?>,
) {
    // The version comes from the Overview this form was built from.
    scope.launch {
        AccountTabSaveAction(overview, snack, live, phone, city, pitch, failure).run()
    }
}
