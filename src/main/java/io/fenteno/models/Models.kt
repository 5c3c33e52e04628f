package io.fenteno.models

import java.io.Serializable

data class PLYPlan(val vendorId: String, val storeProductId: String)

data class PLYPromoOffer(val vendorId: String, val storeOfferId: String)

enum class PLYWebCheckoutProvider(val value: String) {
    STRIPE("stripe"),
    PADDLE("paddle");

    fun isSupported() = this == STRIPE
}

sealed class PLYError {
    data class Unknown(val throwable: Throwable) : PLYError()
}

/** A flow of screens: [steps] maps an action id to the screen it leads to. */
data class PLYFlow(val vendorId: String, val steps: Map<String, String> = emptyMap()) : Serializable
