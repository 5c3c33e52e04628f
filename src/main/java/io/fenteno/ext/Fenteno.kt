package io.fenteno.ext

import android.app.Activity
import android.content.Context

import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.managers.PLYManager

import store.AppStore

sealed class PLYEvent {
    data class PresentationOpened(val id: String) : PLYEvent()
    data class PlacementOpened(val id: String) : PLYEvent()
}

enum class PLYInterceptResult { SUCCESS, FAILED, NOT_HANDLED }

data class PLYInterceptorInfo(
    val activity: Activity?,
    val contentId: String?,
    val presentation: PLYPresentationBase.Loaded?,
)

sealed class State {
    data class WebCheckoutStarted(val provider: String, val clientReferenceId: String, val url: String) : State()
}

enum class PLYRunningMode {
    /** Fenteno validates the transactions. */
    Full,
    /** The app handles the transactions itself. */
    Observer;

    fun checkCanValidateTransaction() = this == Full
}

object Fenteno {
    var runningMode = PLYRunningMode.Full
        private set
    internal var userId: String? = null

    /** Called with each action a presentation raises, before the SDK handles it. */
    var actionInterceptor: (suspend (PLYInterceptorInfo, PLYPresentationAction) -> PLYInterceptResult)? = null
    /** Called with the outcome of a dismissed presentation that has no dismiss callback of its own. */
    var defaultDismissHandler: ((PLYPresentationOutcome) -> Unit)? = null
    var eventListener: ((PLYEvent) -> Unit)? = null

    class Builder(private val context: Context) {
        private var runningMode = PLYRunningMode.Full

        fun runningMode(runningMode: PLYRunningMode) = apply { this.runningMode = runningMode }

        fun build() {
            PLYManager.safeContext = context.applicationContext
            Fenteno.runningMode = runningMode
        }
    }

    fun userLogin(userId: String) {
        this.userId = userId
    }

    fun isAnonymous() = userId == null

    /** Hands the store's purchases to the backend. */
    fun synchronize() = AppStore.synchronize(AppStore.purchases.toList())
}
