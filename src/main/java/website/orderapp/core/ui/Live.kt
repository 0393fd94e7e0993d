/*
 * Data a screen loads from the API: rememberLive starts the load when the screen first shows,
 * LiveContent shows a spinner until it arrives, then the content, or the error with a retry.
 * reload() loads it again, e.g. after a change was saved.
 */
package website.orderapp.core.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import website.orderapp.core.ApiException

class Live<T>(private val load: suspend () -> T) {
    /** Null until the first load ends; then the value or the failure of the latest load. */
    var result by mutableStateOf<Result<T>?>(null)
        private set

    suspend fun reload() {
        result = try {
            Result.success(load())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}

@Composable
fun <T> rememberLive(load: suspend () -> T): Live<T> {
    val live = remember { Live(load) }
    LaunchedEffect(live) { live.reload() }
    return live
}

@Composable
fun <T> LiveContent(live: Live<T>, content: @Composable (T) -> Unit) {
    val scope = rememberCoroutineScope()
    val result = live.result
    when {
        result == null -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        result.isSuccess -> content(result.getOrThrow())
        else -> Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val e = result.exceptionOrNull()
            ErrorBanner((e as? ApiException)?.shown ?: "Could not load this: ${e?.message}")
            GhostButton("Try again", Icons.Filled.Refresh) { scope.launch { live.reload() } }
        }
    }
}
