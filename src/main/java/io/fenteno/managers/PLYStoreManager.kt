package io.fenteno.managers

import io.fenteno.ext.State
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer

import store.AppStore

object PLYStoreManager {
    /** The store's page where a promo code is redeemed. */
    const val promoCodeUrl = "https://play.google.com/redeem"

    private var currentContentId: String? = null
    val contentId get() = currentContentId

    var state: State? = null
        private set

    fun setContentId(contentId: String?) {
        currentContentId = contentId
    }

    fun updateState(state: State) {
        this.state = state
    }

    /** True when the store bought the plan. */
    fun purchase(plan: PLYPlan, offer: PLYPromoOffer?) = AppStore.purchase(plan.storeProductId, offer?.storeOfferId)

    /** True when the store gave back any purchase. */
    fun restore() = AppStore.restore().isNotEmpty()
}
