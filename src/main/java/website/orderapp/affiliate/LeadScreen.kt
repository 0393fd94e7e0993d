/*
 * A Compose form for one lead that works in two modes. With no lead it collects a restaurant's
 * name, address and contact details and claims it. With an existing lead it sends only status and
 * note edits, or gives the lead up after a confirmation dialog. Field values live in remembered
 * state seeded from the lead, and each network call runs in the screen's coroutine scope. A failed
 * call stores an ApiException that the fields read through err, while success shows a snackbar or
 * leaves through onBack.
 */
package website.orderapp.affiliate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import website.orderapp.core.ApiException
import website.orderapp.core.ui.AddressFields
import website.orderapp.core.ui.AddressParts
import website.orderapp.core.ui.AppScaffold
import website.orderapp.core.ui.ChoiceBlock
import website.orderapp.core.ui.ConfirmDialog
import website.orderapp.core.ui.FieldHint
import website.orderapp.core.ui.FormSection
import website.orderapp.core.ui.LedgerColors
import website.orderapp.core.ui.LocalSnackbar
import website.orderapp.core.ui.Muted
import website.orderapp.core.ui.OaDimens
import website.orderapp.core.ui.PrimaryButton
import website.orderapp.core.ui.Space
import website.orderapp.core.ui.shortDate
import website.orderapp.core.ui.showResult

// Trimmed text, or null when nothing is left.
internal fun String.orNull(): String? = trim().ifEmpty { null }

/**
 * A lead: with no [lead] the form claims a new restaurant, otherwise it saves or gives up the
 * lead already claimed.
 */
@Composable
internal fun LeadScreen(lead: Lead?, onBack: () -> Unit) {
    // Coroutines launched here belong to the composition, so a claim, save or give-up still
    // running is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    // remember has no key, so these fields take their starting text from lead only on first
    // composition; passing a different lead to a screen still in composition keeps the old text.
    var name by remember { mutableStateOf(lead?.name ?: "") }
    var address by remember { mutableStateOf(AddressParts(lead?.addressLine1 ?: "", lead?.addressLine2 ?: "", lead?.city ?: "", lead?.postalCode ?: "")) }
    var contactName by remember { mutableStateOf(lead?.contactName ?: "") }
    var contactPhone by remember { mutableStateOf(lead?.contactPhone ?: "") }
    var contactEmail by remember { mutableStateOf(lead?.contactEmail ?: "") }
    // A new claim starts at "CONTACTED", but status reaches the server only through the save call,
    // not through the claim.
    var status by remember { mutableStateOf(lead?.status ?: "CONTACTED") }
    var note by remember { mutableStateOf(lead?.note ?: "") }
    // Holds the last failed call; it is cleared before each claim or save but not before giving
    // up, so an old error can stay on screen during that call.
    var failure by remember { mutableStateOf<ApiException?>(null) }
    // busy covers saving, pending covers claiming and giving controls the confirm dialog; the
    // three are independent flags.
    var busy by remember { mutableStateOf(false) }
    var pending by remember { mutableStateOf(false) }
    var giving by remember { mutableStateOf(false) }
    // Returns null whenever there is no failure, so every field shows no error text until a call
    // fails.
    val err: (String) -> String? = { f -> failure?.fieldError(f) }

    AppScaffold(title = lead?.name ?: "Claim a restaurant", kicker = "OrderApp Affiliate", onBack = onBack) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(padding).padding(OaDimens.PageGutter),
            verticalArrangement = Arrangement.spacedBy(Space.L),
        ) {
            // The activity line appears only for an existing lead, and the "last worked" part is
            // added only when lastActivityAt is non-null.
            if (lead != null) {
                Muted(
                    "You have worked this lead since " + shortDate(lead.claimedAt) +
                        (lead.lastActivityAt?.let { " · last worked " + shortDate(it) } ?: ""),
                )
            }
            FormSection(title = "The restaurant") {
                // The hint text is empty, so the supporting area shows only a server error for
                // "name".
                TextField(
                    value = name, onValueChange = { name = it }, label = { Text("Name") },
                    isError = err("name") != null, supportingText = { FieldHint(err("name"), "") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                // Address errors are looked up with the same err function, so they appear only
                // after a failed call.
                AddressFields(
                    value = address, onValueChange = { address = it },
                    errorOf = err, countryRequired = true,
                )
            }
            FormSection(title = "Who to talk to") {
                TextField(
                    value = contactName, onValueChange = { contactName = it },
                    label = { Text("Contact name") }, isError = err("contactName") != null,
                    supportingText = { FieldHint(err("contactName"), "") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                // With no error the supporting area shows the accepted-characters hint; a server
                // error for "contactPhone" replaces it.
                TextField(
                    value = contactPhone, onValueChange = { contactPhone = it },
                    label = { Text("Phone") }, leadingIcon = { Icon(Icons.Filled.Phone, null) },
                    isError = err("contactPhone") != null,
                    supportingText = { FieldHint(err("contactPhone"), "Digits, spaces, and + ( ) . - only. Optional.") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                TextField(
                    value = contactEmail, onValueChange = { contactEmail = it },
                    label = { Text("Email") }, leadingIcon = { Icon(Icons.Filled.Email, null) },
                    isError = err("contactEmail") != null, supportingText = { FieldHint(err("contactEmail"), "") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
            }
            FormSection(title = "Progress") {
                // Options are the enum constant names, so status always holds a name string such
                // as "CONTACTED", and labelOf turns it into display text.
                ChoiceBlock(
                    label = "Status",
                    options = LeadStatus.entries.map { it.name },
                    selected = status,
                    onSelected = { status = it },
                    labelOf = { it.leadStatusLabel() },
                    error = err("status"),
                )
                TextField(
                    value = note, onValueChange = { note = it },
                    label = { Text("Notes") }, isError = err("note") != null,
                    supportingText = { FieldHint(err("note"), "Anything useful for whoever takes this lead on next.") },
                    minLines = 3, modifier = Modifier.fillMaxWidth(),
                )
            }
            // Shows the failure's general message below the form, in addition to any per-field
            // errors above.
            if (failure != null) FieldHint(failure?.message, "")
            // Stacked: Save fills the width, so a row beside it would leave the give-up button no room.
            Column(horizontalAlignment = Alignment.End, modifier = Modifier.fillMaxWidth()) {
                // Only the claim button is offered for a new restaurant; save and give-up need an
                // existing lead id.
                if (lead == null) {
                    PrimaryButton(
                        label = "Claim this restaurant", pendingLabel = "Claiming…",
                        icon = Icons.Filled.Check, pending = pending,
                        onClick = {
                            val a = address
                            failure = null
                            pending = true
                            scope.launch {
                                // The address is read into a at click time. Required fields are
                                // sent trimmed and may be empty, while optional ones go through
                                // orNull, so a phone of "  " is sent as null and " 555 " as "555".
                                claimLead(
                                    LeadRequest(
                                        name = name.trim(), addressLine1 = a.line1.trim(), addressLine2 = a.line2.orNull(),
                                        city = a.city.trim(), postalCode = a.postalCode.trim(),
                                        contactName = contactName.orNull(),
                                        contactPhone = contactPhone.orNull(),
                                        contactEmail = contactEmail.orNull(), status = null, note = note.orNull(),
                                    ),
                                ).onSuccess {
                                    // On success the snackbar names the restaurant from the
                                    // returned lead, and the screen then leaves through onBack.
                                    snackbar.showResult("Claimed " + it.name + ".")
                                    onBack()
                                }.onFailure { e -> failure = (e as? ApiException) ?: ApiException(0, e.message) }
                                // pending is reset after success or failure alike, so the claim
                                // button works again after an error.
                                pending = false
                            }
                        },
                    )
                } else {
                    // Saving sends only status and note; edits to the name, address or contact
                    // fields of an existing lead are not sent by this call.
                    OutlinedButton(
                        onClick = {
                            failure = null
                            busy = true
                            scope.launch {
                                // Any non-ApiException failure is wrapped as ApiException(0,
                                // message), so its message still shows through the failure hint.
                                saveLead(lead.id, UpdateLead(status = status, note = note.orNull()))
                                    .onSuccess { snackbar.showResult("Lead saved.") }
                                    .onFailure { failure = (it as? ApiException) ?: ApiException(0, it.message) }
                                // Runs after either outcome, so the Save and give-up buttons are
                                // enabled again.
                                busy = false
                            }
                        },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth().padding(bottom = Space.S),
                    ) {
                        // The label follows busy, so it reads "Saving…" for exactly as long as the
                        // buttons are disabled.
                        Text(if (busy) "Saving…" else "Save")
                    }
                    // Disabled while a save runs, so a give-up cannot start during a save.
                    TextButton(
                        onClick = { giving = true },
                        enabled = !busy,
                        colors = ButtonDefaults.textButtonColors(contentColor = LedgerColors.Canceled),
                    ) {
                        // contentDescription is null, so screen readers rely on the text that
                        // follows.
                        Icon(Icons.Filled.Close, contentDescription = null)
                        Text("Give up this lead")
                    }
                }
            }
        }
    }

    // The dialog needs both the flag and a lead, because give-up requires the lead's id.
    if (giving && lead != null) {
        ConfirmDialog(
            title = "Give up " + lead.name + "?",
            message = "Another affiliate may then claim it. You cannot claim it again for a while.",
            confirmLabel = "Give it up",
            onConfirm = {
                giving = false
                scope.launch {
                    // giving is cleared before this call, so the dialog closes at once. No busy
                    // flag is set, so the buttons stay enabled while the call runs, and a failure
                    // appears through the failure hint.
                    givingUpLead(lead.id)
                        .onSuccess { onBack() }
                        .onFailure { failure = (it as? ApiException) ?: ApiException(0, it.message) }
                }
            },
            onDismiss = { giving = false },
        )
    }
}
