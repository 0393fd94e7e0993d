/*
 * Creates or updates a sales lead from the edit screen's form state. A null lead means a new one,
 * which is sent by POST and confirmed as claimed. An existing lead is sent by PUT to its own id,
 * with its version and current status. On success it confirms, navigates back and clears failure;
 * an ApiException is stored in failure instead.
 */
package website.orderapp.affiliate

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement
import website.orderapp.core.ApiException
import website.orderapp.core.ui.AddressParts

internal class LeadScreenSaveAction(
    private val lead: Lead?,
    private val snackbar: SnackbarHostState,
    private val onBack: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val address: MutableState<AddressParts>,
    private val contactName: MutableState<String>,
    private val contactPhone: MutableState<String>,
    private val contactEmail: MutableState<String>,
    private val status: MutableState<String>,
    private val note: MutableState<String>,
    private val failure: MutableState<ApiException?>,
) {
    public suspend fun run() {
        // Busy is set before the request and cleared at the end, after both a success and an
        // ApiException.
        busy.value = true
        failure.value = try {
            val body = LeadRequest(
                name = name.value.trim(),
                addressLine1 = address.value.line1.orNull(),
                addressLine2 = address.value.line2.orNull(),
                city = address.value.city.orNull(),
                postalCode = address.value.postalCode.orNull(),
                contactName = contactName.value.orNull(),
                contactPhone = contactPhone.value.orNull(),
                contactEmail = contactEmail.value.orNull(),
                status = if (lead == null) null else status.value,
                note = note.value.orNull(),
                version = lead?.version,
            )
            // The reply is parsed as JSON; its value is not used.
            if (lead == null) {
                val response = api.call("POST", "/api/affiliate/leads", api.encode(body))
                if (!response.isNullOrEmpty()) {
                    api.json.decodeFromString(JsonElement.serializer(), response)
                }
            } else {
                val response = api.call("PUT", "/api/affiliate/leads/${lead.id}", api.encode(body))
                if (!response.isNullOrEmpty()) {
                    api.json.decodeFromString(JsonElement.serializer(), response)
                }
            }
            snackbar.showSnackbar(if (lead == null) "Claimed - it is yours for now" else "Saved")
            // Navigation back happens only after the save and the snackbar; a failed request skips
            // it.
            onBack()
            null
        } catch (ex: ApiException) {
            ex
        }
        busy.value = false
    }
}
