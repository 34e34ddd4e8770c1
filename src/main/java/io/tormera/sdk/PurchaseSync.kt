/*
 * Suspending wrapper that hands the repository to PurchaseRepository.sync.
 */
package io.tormera.sdk

internal suspend fun purchaseSync(purchasesRepository: PurchaseRepository) {
    PurchaseRepository.sync(purchasesRepository)
}
