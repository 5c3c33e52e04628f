package io.fenteno.ext.presentation

import android.net.Uri

import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYWebCheckoutProvider
import io.fenteno.views.presentation.models.PLYTransition

/** An action raised by a shown presentation. */
sealed class PLYPresentationAction(val value: String) {
    object Login : PLYPresentationAction("login")
    object OpenPromoCode : PLYPresentationAction("open_promo_code")
    object Restore : PLYPresentationAction("restore")
    object Close : PLYPresentationAction("close")
    object Close2 : PLYPresentationAction("close_all")
    object Unknown : PLYPresentationAction("unknown")
    data class OpenPresentation(val presentationId: String, val transition: PLYTransition?) : PLYPresentationAction("open_presentation")
    data class OpenSecondPresentation(val presentationId: String, val transition: PLYTransition?) : PLYPresentationAction("open_second_presentation")
    data class OpenPlacement(val placementId: String) : PLYPresentationAction("open_placement")
    data class Navigate(val title: String?, val url: Uri) : PLYPresentationAction("navigate")
    data class Purchase(val plan: PLYPlan, val offer: PLYPromoOffer? = null) : PLYPresentationAction("purchase")
    data class WebCheckout(
        val url: Uri,
        val clientReferenceId: String,
        val queryParameterKey: String,
        val provider: PLYWebCheckoutProvider,
    ) : PLYPresentationAction("web_checkout")
    data class NextStep(val actionId: String, val isAutomatic: Boolean?, val transition: PLYTransition?) : PLYPresentationAction("next_step")
}
