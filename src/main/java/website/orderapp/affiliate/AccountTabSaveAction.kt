/*
 * Saves the affiliate's own profile: it trims the phone, city and pitch fields and sends them with
 * the loaded overview's version in a PUT, then shows a confirmation and reloads the live overview.
 * The outcome goes into the shared failure state, which is cleared to null on success or set to
 * the ApiException otherwise, so the screen can show it.
 */
package website.orderapp.affiliate

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement
import website.orderapp.core.ApiException
import website.orderapp.core.ui.Live

internal class AccountTabSaveAction(
    private val overview: Overview,
    private val snackbar: SnackbarHostState,
    private val live: Live<Overview>,
    private val phone: MutableState<String>,
    private val city: MutableState<String>,
    private val pitch: MutableState<String>,
    private val failure: MutableState<ApiException?>,
) {
    public suspend fun run() {
        failure.value = try {
            val response = api.call(
                "PUT",
                "/api/affiliate/profile",
                api.encode(
                    DetailsRequest(
                        phone = phone.value.trim(),
                        city = city.value.trim(),
                        pitch = pitch.value.trim().ifEmpty { null },
                        idNumber = null,
                        version = overview.me.version,
                    ),
                ),
            )
            // The reply is parsed as JSON; its value is not used.
            if (!response.isNullOrEmpty()) {
                api.json.decodeFromString(JsonElement.serializer(), response)
            }
            snackbar.showSnackbar("Saved")
            live.reload()
            null
        } catch (ex: ApiException) {
            ex
        }
    }
}
