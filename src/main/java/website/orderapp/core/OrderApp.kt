/*
 * What every app of the platform shares in its process: the API, once the activity has readied it,
 * and the kinds of account the apps sign in as.
 */
package website.orderapp.core

enum class AccountType { AFFILIATE }

object OrderApp {
    lateinit var api: Api

    val ready: Boolean get() = ::api.isInitialized
}
