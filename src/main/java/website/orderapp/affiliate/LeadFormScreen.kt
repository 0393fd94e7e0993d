/*
 * Shows a form for claiming a new restaurant lead or editing one already held, and sends it when
 * the main button is pressed. Each field's state is kept per lead, so passing a different lead
 * starts a fresh form, while the failure, busy, giving and leaving flags outlive that change. On
 * press, the form's state is trimmed into one LeadRequest, which goes to claimLead when there is no
 * lead and to saveLead otherwise. A failure is stored so that field errors and the banner can
 * read it, and it is also shown in a snackbar. Success leaves through onBack.
 */
package website.orderapp.affiliate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import website.orderapp.core.ApiException
import website.orderapp.core.ui.AddressParts
import website.orderapp.core.ui.AddressFields
import website.orderapp.core.ui.ConfirmDialog
import website.orderapp.core.ui.ErrorBanner
import website.orderapp.core.ui.Field
import website.orderapp.core.ui.GhostButton
import website.orderapp.core.ui.PrimaryButton

/**
 * Maps status codes to chip labels. linkedMapOf keeps insertion order, so the chips always appear
 * in this order.
 */
private val LEAD_STATUS = linkedMapOf(
    "CONTACTED" to "Contacted",
    "INTERESTED" to "Interested",
    "SIGNED_UP" to "Signed up",
    "NOT_INTERESTED" to "Not interested",
)

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun LeadFormScreen(lead: Lead?, onBack: () -> Unit) {
    // This scope runs the save request, so the request is tied to this screen's lifetime in the
    // composition.
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // The last failed request, or null. It feeds the banner, the snackbar and err, so every field
    // error comes from this one value.
    var failure by remember { mutableStateOf<ApiException?>(null) }

    // Keyed on lead, so these values are rebuilt from the new lead whenever a different one is
    // passed. A null lead gives empty strings.
    var name by remember(lead) { mutableStateOf(lead?.name ?: "") }
    var address by remember(lead) {
        // Only the address lines and city are filled from the lead; the third part always starts
        // as an empty string.
        mutableStateOf(AddressParts(lead?.addressLine1 ?: "", lead?.addressLine2 ?: "", "", lead?.city ?: ""))
    }
    var contactName by remember(lead) { mutableStateOf(lead?.contactName ?: "") }
    var contactPhone by remember(lead) { mutableStateOf(lead?.contactPhone ?: "") }
    var contactEmail by remember(lead) { mutableStateOf(lead?.contactEmail ?: "") }
    // A new lead starts at "CONTACTED", but status is only sent for an existing lead, so a claim
    // never carries this default.
    var status by remember(lead) { mutableStateOf(lead?.status ?: "CONTACTED") }
    // Notes start empty even for an existing lead and are sent only when something is typed.
    var note by remember(lead) { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var giving by remember { mutableStateOf(false) }
    var leaving by remember { mutableStateOf(false) }

    // Looks up a server error by field name. It gives null when
    // there is no failure or no entry for that field, and then the field shows no error.
    val err: (String) -> String? = { field ->
        failure?.fieldError(field)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (lead == null) "Pick up a lead" else "Your lead") },
                navigationIcon = {
                    IconButton(onClick = {
                        if (name.isNotBlank() || contactPhone.isNotBlank() || note.isNotBlank()) {
                            // Only a typed name, phone or note counts as unsaved work here. A form
                            // with just an email filled in still leaves at once.
                            leaving = true
                        } else {
                            onBack()
                        }
                    }) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = MaterialTheme.colorScheme.surface,
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Gets null when no request has failed yet, or after the button press clears the
            // failure.
            ErrorBanner(failure?.shown)

            // A non-null restaurantId also hides the status chips and the give-up button further
            // down.
            if (lead?.restaurantId != null) {
                Text(
                    "This restaurant signed up with your code.",
                    fontWeight = FontWeight.Bold,
                )
            }

            Field(
                label = "Restaurant name, as on the sign",
                value = name,
                onValueChange = { name = it.take(120) },
                error = err("name"),
            )

            // The address can be set only while claiming; after that it is shown read-only.
            if (lead == null) {
                AddressFields(
                    value = address,
                    onValueChange = { address = it },
                    errorOf = err,
                )
            } else {
                Text(
                    text = listOfNotNull(lead.addressLine1, lead.addressLine2, lead.city)
                        .joinToString(", "),
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Field(
                label = "Who you spoke to (optional)",
                value = contactName,
                onValueChange = { contactName = it.take(120) },
                error = err("contactName"),
            )
            Field(
                label = "Their phone (optional)",
                value = contactPhone,
                onValueChange = { contactPhone = it.take(32) },
                error = err("contactPhone"),
                keyboardType = KeyboardType.Phone,
            )
            Field(
                label = "Their email (optional)",
                value = contactEmail,
                onValueChange = { contactEmail = it.take(254) },
                error = err("contactEmail"),
                keyboardType = KeyboardType.Email,
            )

            // Status can only be picked by hand while the restaurant has not signed up;
            // "Signed up" is never offered as a choice.
            if (lead != null && lead.restaurantId == null) {
                Text("How it is going", fontWeight = FontWeight.SemiBold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The filter leaves three of the four statuses, in map order. Picking one only
                    // changes local state until Save is pressed.
                    LEAD_STATUS.filterKeys { it != "SIGNED_UP" }.forEach { (key, label) ->
                        FilterChip(selected = status == key, onClick = { status = key }, label = { Text(label) })
                    }
                }
            }

            Field(
                label = "Notes (only you see them)",
                value = note,
                onValueChange = { note = it.take(1000) },
                error = err("note"),
                singleLine = false,
            )

            PrimaryButton(
                label = if (lead == null) "Claim it" else "Save",
                icon = Icons.Filled.Save,
                pending = busy,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Clears the old failure first, so field errors from an earlier attempt disappear
                // before the new one runs.
                failure = null
                // Text is trimmed, and blank optional fields become null; ifBlank and takeIf give
                // the same result here. The address goes only with a claim and the status only
                // with an update.
                val a = address.takeIf { lead == null }
                val body = LeadRequest(
                    name = name.trim(),
                    addressLine1 = a?.line1?.orNull(), addressLine2 = a?.line2?.orNull(),
                    city = a?.city?.orNull(), postalCode = a?.postalCode?.orNull(),
                    contactName = contactName.trim().ifBlank { null },
                    contactEmail = contactEmail.trim().ifBlank { null },
                    contactPhone = contactPhone.trim().takeIf { it.isNotBlank() },
                    status = if (lead == null) null else status,
                    note = note.trim().ifBlank { null },
                )
                // Set before the coroutine starts, so the button shows busy at once; it is reset
                // after either outcome.
                busy = true
                scope.launch {
                    runCatching {
                        // The call runs inside runCatching, so any thrown error ends up in
                        // onFailure instead of escaping the coroutine.
                        (if (lead == null) claimLead(body) else saveLead(lead.id, body)).getOrThrow()
                    }.fold(
                        onSuccess = { onBack() },
                        onFailure = {
                            failure = (it as? ApiException) ?: ApiException(0, it.message)
                            scope.launch {
                                // Launched on its own because showSnackbar suspends until the
                                // message is dismissed. Without this, busy would stay true all
                                // that time. When there is no server message, the offline text is
                                // used.
                                snackbar.showSnackbar(failure?.shown ?: "You're offline. Try again.")
                            }
                        },
                    )
                    busy = false
                }
            }

            // Asks before the claim is given up.
            if (lead != null && lead.restaurantId == null) {
                // Sets giving, which opens the give-up dialog below.
                GhostButton(
                    "Give up this claim",
                    Icons.Filled.Delete,
                    Modifier.fillMaxWidth(),
                ) { giving = true }
            }
        }
    }

    // Back with unsaved text asks before the form is left.
    if (leaving) {
        ConfirmDialog(
            title = "Leave without saving?",
            message = "What you typed here is lost.",
            confirmLabel = "Leave",
            onConfirm = { leaving = false; onBack() },
            onDismiss = { leaving = false },
        )
    }
    // Giving up needs the lead's id; a failure shows in the banner.
    if (giving && lead != null) {
        ConfirmDialog(
            title = "Give up " + lead.name + "?",
            message = "Another affiliate may then claim it. You cannot claim it again for a while.",
            confirmLabel = "Give it up",
            onConfirm = {
                giving = false
                scope.launch {
                    givingUpLead(lead.id)
                        .onSuccess { onBack() }
                        .onFailure { failure = (it as? ApiException) ?: ApiException(0, it.message) }
                }
            },
            onDismiss = { giving = false },
        )
    }
}
