/*
 * Deletes the given lead by its id and then navigates back. On an ApiException the screen stays
 * open and the exception is stored in failure.
 */
package website.orderapp.affiliate

import androidx.compose.runtime.MutableState
import website.orderapp.core.ApiException

internal class LeadScreenDeleteAction(
    private val lead: Lead,
    private val onBack: () -> Unit,
    private val failure: MutableState<ApiException?>,
) {
    public suspend fun run() {
        try {
            api.call("DELETE", "/api/affiliate/leads/${lead.id}", null)
            onBack()
        } catch (ex: ApiException) {
            failure.value = ex
        }
    }
}
