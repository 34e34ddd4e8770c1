package io.tormera.sdk

/**
 * The outcome of an ad click: the web shop opened, or the purchase it started and how that ended.
 */
sealed class ShowResult(val success: Boolean) {
    object REDIRECTED : ShowResult(true)

    class PurchaseDone(val orderId: String?, val purchaseToken: String, val quantity: Int) : ShowResult(true)

    object NotCompleted : ShowResult(false)

    object Canceled : ShowResult(false)

    class Failed(val reason: String, val message: String) : ShowResult(false)
}
