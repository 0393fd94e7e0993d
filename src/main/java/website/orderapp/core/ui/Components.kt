/*
 * The building blocks the platform's screens share: the scaffold with its top bar and snackbar,
 * buttons, banners, form fields with their hints and errors, an address form, a choice list, a
 * confirm dialog, the app's account card, and the sizes and colours they use.
 */
package website.orderapp.core.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Spacing steps shared by the screens: S separates an icon from its label, the rows of a
 * FormSection and the Save button from the give-up button, while L separates the blocks of a whole
 * page such as LeadScreen's sections.
 */
object Space {
    val S = 8.dp
    val L = 16.dp
}

object OaDimens {
    /**
     * Padding around a page's content, applied in LeadScreen after the scaffold's own inner
     * padding, so the gutter adds to the bar insets.
     */
    val PageGutter = 16.dp
}

object LedgerColors {
    /**
     * Used as the content colour of LeadScreen's give-up button.
     */
    val Canceled = Color(0xFFB3261E)
}

/** A screen: top bar (kicker above the title, back arrow when [onBack] is given), bottom bar, snackbar. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppScaffold(
    title: String,
    kicker: String? = null,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    // Registered only when onBack is given, so the system back gesture and the top-bar arrow both
    // run the same onBack.
    if (onBack != null) BackHandler(onBack = onBack)
    // Content receives the scaffold's inner padding and must apply it itself, as LeadScreen does
    // with padding(padding); content that ignores it can sit under the top or bottom bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // The kicker is optional and sits above the title in a smaller style; the
                        // title is always drawn.
                        if (kicker != null) Text(kicker, style = MaterialTheme.typography.labelSmall)
                        Text(title)
                    }
                },
                navigationIcon = {
                    if (onBack != null) IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
                actions = actions,
            )
        },
        bottomBar = bottomBar,
        snackbarHost = { SnackbarHost(LocalSnackbar.current) },
        content = content,
    )
}

/**
 * Shared content of PrimaryButton and GhostButton, so both lay out an icon and a label the same
 * way.
 */
@Composable
private fun IconLabel(label: String, icon: ImageVector?) {
    // With no icon, neither the icon nor its spacer is drawn, so the label starts flush.
    if (icon != null) {
        // No content description, because the label text that follows already names the action.
        Icon(icon, null, Modifier.size(18.dp))
        Spacer(Modifier.width(Space.S))
    }
    Text(label)
}

/** The screen's main action; disabled while [pending], when it reads [pendingLabel]. */
@Composable
fun PrimaryButton(
    label: String,
    icon: ImageVector? = null,
    pending: Boolean = false,
    modifier: Modifier = Modifier,
    pendingLabel: String = label,
    onClick: () -> Unit,
) {
    // Clicks are ignored while pending; LeadScreen passes its claim flag here, so a second claim
    // cannot start before the first ends.
    Button(onClick = onClick, enabled = !pending, modifier = modifier) {
        // pendingLabel defaults to label, so a caller that gives none keeps the same text while
        // pending and only the disabled look changes.
        IconLabel(if (pending) pendingLabel else label, icon)
    }
}

@Composable
fun GhostButton(label: String, icon: ImageVector? = null, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // A lighter button with the same icon-and-label layout but no pending state.
    TextButton(onClick = onClick, modifier = modifier) { IconLabel(label, icon) }
}

/** A message in the error colours; nothing when [text] is null. */
@Composable
fun ErrorBanner(text: String?) {
    // Only null hides the banner; an empty string still draws an empty coloured box.
    if (text == null) return
    Surface(
        Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.errorContainer, contentColor = MaterialTheme.colorScheme.onErrorContainer,
    ) {
        Text(text, Modifier.padding(12.dp), style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

@Composable
fun Muted(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
fun EmptyState(title: String, body: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, fontWeight = FontWeight.Bold)
        Muted(body)
    }
}

@Composable
fun FormSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(Space.S)) {
        SectionTitle(title)
        content()
    }
}

/** Under a field: the [error] in the error colour, else the [hint]; nothing when both are empty. */
@Composable
fun FieldHint(error: String?, hint: String) {
    // The error wins over the hint: FieldHint("Required", "Optional.") shows "Required" in the
    // error colour, and FieldHint(null, "") draws nothing.
    val text = error ?: hint
    if (text.isNotEmpty()) {
        Text(
            text, style = MaterialTheme.typography.bodySmall,
            color = if (error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** A labelled text field whose [error] shows under it. */
@Composable
fun Field(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    error: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
) {
    // No supporting text is passed without an error, and a multi-line field starts three lines
    // tall.
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth(), label = { Text(label) },
        isError = error != null, supportingText = error?.let { { Text(it) } },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = singleLine, minLines = if (singleLine) 1 else 3,
    )
}

/** One option of [options] picked from a list; [labelOf] names each. */
@Composable
fun ChoiceBlock(
    label: String,
    options: List<String>,
    selected: String,
    onSelected: (String) -> Unit,
    labelOf: (String) -> String,
    error: String?,
) {
    // selectableGroup makes accessibility services treat the rows as one radio group.
    Column(Modifier.selectableGroup()) {
        Text(label, style = MaterialTheme.typography.labelLarge)
        // Options are matched to selected by string equality, so a selected value that is not
        // among the options leaves every radio unmarked.
        options.forEach { option ->
            Row(
                Modifier.fillMaxWidth().selectable(option == selected, role = Role.RadioButton) { onSelected(option) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The radio has no click handler of its own; the row's selectable modifier takes
                // the tap, so the whole row is the touch target and onSelected runs once per tap.
                RadioButton(selected = option == selected, onClick = null)
                Text(labelOf(option))
            }
        }
        // The group's error, if any, shows once beneath all the options.
        FieldHint(error, "")
    }
}

@Composable
fun ConfirmDialog(title: String, message: String, confirmLabel: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Tapping outside the dialog and pressing Cancel both call onDismiss. Confirming does not
    // close the dialog by itself; the caller must clear its own flag, as LeadScreen does with
    // giving.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) }, text = { Text(message) },
        confirmButton = { TextButton(onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
    )
}

/**
 * Immutable; each edit in AddressFields copies the value with one part changed and hands the whole
 * new value up through onValueChange.
 */
data class AddressParts(val line1: String, val line2: String, val city: String, val postalCode: String)

/**
 * Street, second line, city and postal code; errors are looked up by the API's field names. With
 * [countryRequired] the city and postal code are asked for as required, as the country's
 * addresses need them.
 */
@Composable
fun AddressFields(
    value: AddressParts,
    onValueChange: (AddressParts) -> Unit,
    errorOf: (String) -> String?,
    countryRequired: Boolean = false,
) {
    /**
     * With countryRequired the city and postal labels carry no suffix, giving "City" rather than
     * "City (optional)"; the second line is always marked optional.
     */
    val optional = if (countryRequired) "" else " (optional)"
    /**
     * Error keys are the API's field names, so a server reply with fields.addressLine1 shows under
     * the street field.
     */
    Field("Street address", value.line1, { onValueChange(value.copy(line1 = it)) }, errorOf("addressLine1"))
    Field("Building or suburb (optional)", value.line2, { onValueChange(value.copy(line2 = it)) }, errorOf("addressLine2"))
    Field("City$optional", value.city, { onValueChange(value.copy(city = it)) }, errorOf("city"))
    Field("Postal code$optional", value.postalCode, { onValueChange(value.copy(postalCode = it)) }, errorOf("postalCode"))
}

/** The app this is: its logo, name and tagline, and the kind of account it works with. */
@Composable
fun AccountCard() {
    // The cast needs the composition to be hosted by an OrderAppActivity; under any other context
    // it throws a ClassCastException.
    val app = LocalContext.current as OrderAppActivity
    Surface(
        Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(app.logo), null, Modifier.size(48.dp))
            Column {
                Text(app.appName, fontWeight = FontWeight.Bold)
                Muted(app.tagline)
                // The enum name is lowercased and then capitalised, so AFFILIATE reads "Affiliate
                // account".
                Muted(app.accountType.name.lowercase().replaceFirstChar { it.uppercase() } + " account")
            }
        }
    }
}

@Composable
fun Bell() {
    // Only an icon with a description; it has no click handler, so any action must come from the
    // caller.
    Icon(Icons.Filled.Notifications, "Notifications")
}
