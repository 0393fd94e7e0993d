/*
 * Formats and messages the platform's screens share: dates and money from the API's values, the
 * snackbar every screen reports to, and the invite an affiliate shares.
 */
package website.orderapp.core.ui

import android.content.Context
import android.content.Intent
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.staticCompositionLocalOf
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch

val LocalSnackbar = staticCompositionLocalOf { SnackbarHostState() }

/** Shows [message] without waiting for it to go, so the caller can move on, e.g. leave the screen. */
suspend fun SnackbarHostState.showResult(message: String) {
    CoroutineScope(currentCoroutineContext().minusKey(Job)).launch { showSnackbar(message) }
}

private val dateTimeFormat = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm")
private val dateFormat = DateTimeFormatter.ofPattern("d MMM yyyy")

private fun local(iso: String): ZonedDateTime? =
    runCatching { OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()) }.getOrNull()

/** An API time stamp as local date and time; text that is no time stamp is shown as it is. */
fun dateTime(iso: String?): String? = iso?.let { local(it)?.format(dateTimeFormat) ?: it }

fun shortDate(iso: String?): String = iso?.let { local(it)?.format(dateFormat) ?: it } ?: ""

fun money(cents: Int, currencyCode: String): String = "%s %,.2f".format(currencyCode, cents / 100.0)

fun shareText(context: Context, title: String, text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    context.startActivity(Intent.createChooser(send, title))
}

/** An affiliate's invite: the sign-up link that carries the code, and the message that shares it. */
object Invite {
    fun link(code: String) = "https://orderapp.website/restaurant/join?code=$code"

    fun message(code: String) =
        "Sell your food on OrderApp. Sign up in the OrderApp Restaurant app with my code $code: ${link(code)}"
}
