/*
 * Keeps the account tab's phone, city, pitch and failure values in Compose MutableState holders
 * and starts the account request from a coroutine. Each function takes its holder as a parameter,
 * so the caller owns the state and must pass the same holders to the accessors and to the submit
 * path, which hands all four to AccountTabSaveAction.
 */
package website.orderapp.affiliate

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import website.orderapp.core.ApiException
import website.orderapp.core.ui.Live

// Read and write access to the account tab's form state held in MutableState delegates.

internal fun accountTabPhone(phoneDelegate: MutableState<String>): String = phoneDelegate.value

private fun setAccountTabPhone(phoneDelegate: MutableState<String>, value: String) {
  // Assigning value notifies Compose snapshot readers, so composables that read this holder
  // recompose.
  phoneDelegate.value = value
}

internal fun accountTabCity(cityDelegate: MutableState<String>): String = cityDelegate.value

private fun setAccountTabCity(cityDelegate: MutableState<String>, value: String) {
  cityDelegate.value = value
}

internal fun accountTabPitch(pitchDelegate: MutableState<String>): String = pitchDelegate.value

private fun setAccountTabPitch(pitchDelegate: MutableState<String>, value: String) {
  pitchDelegate.value = value
}

private fun accountTabFailure(failureDelegate: MutableState<ApiException?>): ApiException? = failureDelegate.value

internal fun setAccountTabFailure(failureDelegate: MutableState<ApiException?>, value: ApiException?) {
  failureDelegate.value = value
}

// Starts the account update in the given scope; the coroutine reports through the snackbar
// and the failure state.
private fun accountTabSubmit(
  scope: CoroutineScope,
  overview: Overview,
  snackbar: SnackbarHostState,
  live: Live<Overview>,
  phoneDelegate: MutableState<String>,
  cityDelegate: MutableState<String>,
  pitchDelegate: MutableState<String>,
  failureDelegate: MutableState<ApiException?>,
) {
  // launch returns at once; the request runs in the scope's context, and cancelling the scope
  // cancels it.
  scope.launch {
    AccountTabSaveAction(
      overview, snackbar, live,
      phoneDelegate, cityDelegate, pitchDelegate, failureDelegate,
    ).run()
  }
}
