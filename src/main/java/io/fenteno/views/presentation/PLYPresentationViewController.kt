package io.fenteno.views.presentation

import android.app.Activity
import android.content.Intent

import io.fenteno.common.ActionsOrchestrator
import io.fenteno.common.ExecutableAction
import io.fenteno.common.toUri
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYInterceptResult
import io.fenteno.ext.PLYInterceptorInfo
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.managers.presentation.PLYPresentationDisplayController
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.models.presentation.PresentationDisplayMethod
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.presentation.models.PLYTransition

/** Runs what the actions of the shown presentation ask of the screen. */
object PLYPresentationViewController {
    /** The presentation view that is shown now. */
    var current: PLYPresentationView? = null
        internal set
    val currentActivity get() = current?.context as? Activity

    /** The outcome that the presentation reports when it closes. */
    var outcome: PLYPresentationOutcome? = null
        private set

    @Suppress("UNUSED_PARAMETER")
    fun getInterceptor(action: PLYPresentationAction): (suspend (PLYInterceptorInfo, PLYPresentationAction) -> PLYInterceptResult)? =
        Fenteno.actionInterceptor

    fun getDefaultCallbackDismissHandler() = Fenteno.defaultDismissHandler

    fun hideProgress() {
        current?.showProgress(false)
    }

    @Suppress("UNUSED_PARAMETER")
    fun resetToNormalState(properties: PresentationProperties?) = hideProgress()

    fun updateOutcome(outcome: PLYPresentationOutcome) {
        this.outcome = outcome
    }

    fun clearOutcome() {
        outcome = null
    }

    fun refreshScreen() {
        current?.load()
    }

    fun notifyOpenPresentation() {
        current?.showProgress(true)
    }

    fun notifyOpenPlacement() = notifyOpenPresentation()

    fun openPresentation(id: String, properties: PresentationProperties?, transition: PLYTransition?) =
        show(properties?.presentation, transition, presentationId = id)

    fun openPlacement(id: String, properties: PresentationProperties?, transition: PLYTransition?) =
        show(properties?.presentation, transition, placementId = id)

    /** Opens the screen that the current flow maps [actionId] to; closes when there is none. */
    fun onNextFlowStepRequested(actionId: String, isConditional: Boolean, transition: PLYTransition?) {
        val request = current?.request
        val screenId = request?.flow?.steps?.get(actionId) ?: return close()
        show(request, transition, presentationId = screenId, flowActionId = actionId, isConditional = isConditional)
    }

    private fun show(
        from: PLYPresentationRequest?,
        transition: PLYTransition?,
        presentationId: String? = null,
        placementId: String? = null,
        flowActionId: String? = null,
        isConditional: Boolean = false,
    ) {
        val request = PLYPresentationRequest(
            placementId = placementId,
            presentationId = presentationId,
            contentId = from?.contentId,
            flowId = from?.flowId,
            flow = from?.flow,
            previousPresentation = from?.presentationId,
            isConditionalFlowAction = isConditional,
            flowActionId = flowActionId,
        )
        PLYPresentationDisplayController.displayFlow(request.toPublic(), currentActivity, request, transition)
    }

    /** Opens the checkout page outside the app; the web checkout manager ends the action. */
    fun onWebCheckout(action: ExecutableAction) {
        val checkout = action.action as PLYPresentationAction.WebCheckout
        val url = checkout.url.toString().toUri(checkout.queryParameterKey to checkout.clientReferenceId) ?: checkout.url
        ActionsOrchestrator.launchIntent(Intent(Intent.ACTION_VIEW, url), url.toString())
        PLYManager.webCheckoutManager.onWebCheckout(action)
    }

    fun purchase(plan: PLYPlan, offer: PLYPromoOffer?, action: ExecutableAction) {
        if (PLYStoreManager.purchase(plan, offer)) ActionsOrchestrator.recordHandledPurchaseOutcome(action.action)
        endAction(action)
    }

    fun restore(action: ExecutableAction) {
        if (PLYStoreManager.restore()) ActionsOrchestrator.recordHandledPurchaseOutcome(action.action)
        endAction(action)
    }

    private fun endAction(action: ExecutableAction) {
        hideProgress()
        action.completion.complete(Unit)
    }

    /** Closes the shown presentation and hands its outcome to whoever showed it. */
    fun close() {
        val view = current ?: return
        val outcome = this.outcome ?: PLYPresentationOutcome()
        clearOutcome()
        if (view.request.displayMethod == PresentationDisplayMethod.FETCH_DISPLAY) {
            PLYFlowManager.closeCallback?.invoke(outcome)
            currentActivity?.finish()
        } else {
            PLYPresentationManager.callback?.invoke(outcome)
        }
    }
}
