// Stand-in for the app store and the payments backend: it answers unpaid. Only a test's own call
// (answerPaid = true) makes it answer paid; no purchase, restore or checkout passes otherwise.
package store

object AppStore {
    /** Set by a test alone. */
    var answerPaid = false

    /** The store products the user owns. */
    val purchases = mutableListOf<String>()

    /** What the backend last received from a synchronization. */
    var synchronizedPurchases = emptyList<String>()
        private set

    /** True when the product was bought. */
    @Suppress("UNUSED_PARAMETER")
    fun purchase(productId: String, offerId: String?): Boolean {
        if (answerPaid) purchases += productId
        return answerPaid
    }

    /** The purchases the store gives back. */
    fun restore(): List<String> = purchases.toList()

    @Suppress("UNUSED_PARAMETER")
    fun isCheckoutPaid(clientReferenceId: String) = answerPaid

    fun synchronize(purchases: List<String>) {
        synchronizedPurchases = purchases
    }
}
