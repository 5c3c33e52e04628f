package io.fenteno.managers

import android.content.Context

import io.fenteno.common.ExecutableAction
import io.fenteno.common.fentenoScope
import io.fenteno.ext.State
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.PLYPurchaseResult
import io.fenteno.views.presentation.PLYPresentationViewController

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import store.AppStore

object PLYManager {
    /** The application context, set by Fenteno.Builder's build(). */
    var safeContext: Context? = null
        internal set

    val webCheckoutManager = PLYWebCheckoutManager()

    fun requireContext(): Context =
        safeContext ?: throw IllegalStateException("Fenteno is not built: call Fenteno.Builder(context).build() first")
}

class PLYWebCheckoutManager {
    private var pendingAction: ExecutableAction? = null

    fun onWebCheckout(action: ExecutableAction) {
        pendingAction = action
    }

    /** Polls the payments backend for the checkout in the current state, then ends the pending action. */
    fun startPolling() {
        val checkout = PLYStoreManager.state as? State.WebCheckoutStarted ?: return
        fentenoScope.launch {
            var paid = false
            repeat(POLLS) {
                if (!paid) {
                    delay(POLL_INTERVAL_MS)
                    paid = AppStore.isCheckoutPaid(checkout.clientReferenceId)
                }
            }
            if (paid) PLYPresentationViewController.updateOutcome(PLYPresentationOutcome(result = PLYPurchaseResult.PURCHASED))
            pendingAction?.completion?.complete(Unit)
            pendingAction = null
        }
    }

    companion object {
        const val POLLS = 20
        const val POLL_INTERVAL_MS = 3_000L
    }
}
