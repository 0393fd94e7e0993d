/*
 * Suspends on the snackbar host, so one coroutine both sends the request and reports its failure.
 */
package website.orderapp.affiliate

import androidx.compose.material3.SnackbarHostState
import kotlinx.serialization.json.JsonElement
import website.orderapp.core.ApiException
import website.orderapp.core.ui.Live

/** Accepts the affiliate terms; reloads on success, shows the error message otherwise. */
internal suspend fun SnackbarHostState.acceptAffiliateTerms(live: Live<Overview>) = try {
    api.call<JsonElement>("POST", "/api/affiliate/terms")
    // Reached only if the POST did not throw; the JSON response body is ignored.
    live.reload()
} catch (e: ApiException) {
    showSnackbar(e.shown)
}
